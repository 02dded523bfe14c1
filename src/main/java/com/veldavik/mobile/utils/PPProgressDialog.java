package com.veldavik.mobile.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's busy dialog; callers set the message, style and cancelable flag.
 */
public class PPProgressDialog extends ProgressDialog {

    /**
     * Same as ProgressDialog with the given context's theme.
     */
    public PPProgressDialog(Context context) {
        super(context);
    }
}
