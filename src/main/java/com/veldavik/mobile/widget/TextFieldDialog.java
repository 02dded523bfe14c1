/*
 * Shows a PDialog whose content holds a text field and passes the entered text to a
 * SubmitValueCallback when the OK action runs. The cancel callback goes straight to PDialog.
 */
package com.veldavik.mobile.widget;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PDialog;

public class TextFieldDialog extends PDialog {

    public interface SubmitValueCallback {
        void submitValue(String value);
    }

    public TextFieldDialog(String title, String text, SubmitValueCallback submitValueCallback,
                           Runnable cancelCallback) {
        super(MobileApp.getActivityContext(), title, text, null, cancelCallback);

        // Set after super because the super() arguments cannot use a lambda that refers to this
        // instance; getInput reads the field only when OK fires.
        okCallback = () -> {
            submitValueCallback.submitValue(getInput());
        };

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.text_field_dialog);
        // allow the text field to take focus and show the keyboard
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        // Stretches the window to full width while the content sets the height.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        initComponents();
    }

    private String getInput() {
        return ((EditText) findViewById(R.id.textField)).getText().toString();
    }

}
