package com.veldavik.mobile.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Formats a phone number field while the user types, for the selected phone country (see
 * PhoneNumberUtils.formatPhoneNumber).
 */
public class FormattedPhoneNumberTextWatcher implements TextWatcher {

    private boolean formatting = false;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Replacing the text calls this watcher again; that nested call changes nothing.
        if (formatting) {
            return;
        }
        String formatted = PhoneNumberUtils.formatPhoneNumber(s.toString());
        // Replacing only when the text differs keeps an already formatted number from being edited
        // again on every keystroke.
        if (!formatted.equals(s.toString())) {
            formatting = true;
            // The flag stays set only around replace, so the nested call it triggers returns at
            // once.
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
    }
}
