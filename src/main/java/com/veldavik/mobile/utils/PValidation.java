/*
 * Keeps the validated amount from a validation object as text, or null when the key is absent.
 */
package com.veldavik.mobile.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PValidation {
	private String validatedAmountInCents;
	
	public PValidation(JSONObject validationJson) throws JSONException{
		validatedAmountInCents = validationJson.has("validatedamountincents") ? validationJson.getString("validatedamountincents"): null;
	}
	
	public String getValidatedAmountInCents(){
		return validatedAmountInCents;
	}
}
