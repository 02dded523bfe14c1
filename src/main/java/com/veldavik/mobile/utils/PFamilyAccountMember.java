/*
 * Holds one family-account member read from JSON, with fixed id, name, email and phone values.
 */
package com.veldavik.mobile.utils;

import org.json.JSONObject;

public class PFamilyAccountMember {
    private final String id;
    private final String name;
    private final String emailAddress;
    private final String phoneNumber;

    public PFamilyAccountMember(JSONObject jsonMember) {
        id = jsonMember.optString("id");
        name = jsonMember.optString("name");
        emailAddress = jsonMember.optString("emailaddress");
        phoneNumber = jsonMember.optString("phonenumber");
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Prefers the email unless it is null, blank or the text "null", which optString gives for a
     * JSON null; otherwise the phone number is used. An email of "  " returns the phone, and a
     * valid email is returned untrimmed.
     */
    public String getContactInfo() {
        return (emailAddress != null) && !emailAddress.trim().equals("") && !emailAddress.trim().equals("null") ?
                    emailAddress :
                    phoneNumber;
    }
}
