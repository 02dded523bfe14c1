// Stand-in for the Facebook SDK's LoginButton (a sign-in service that is not rebuilt): a plain
// button. A click runs the app's own click handler, then attempts a login that never succeeds: the
// registered callback hears onCancel, and the activity is sent to the login screen stand-in
// (com.facebook.FacebookActivity), which returns RESULT_CANCELED to its onActivityResult.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    private List<String> readPermissions = new ArrayList<>();
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<>(permissions);
    }

    public List<String> getReadPermissions() {
        return readPermissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        callbackManager.registerCallback(CallbackManager.LOGIN_REQUEST_CODE, callback);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // onCancel is heard here at once, and again if the app passes the login screen's result to
        // CallbackManager; the SDK reports only once.
        if (callback != null) {
            callback.onCancel();
        }
        Activity activity = findActivity(getContext());
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, FacebookActivity.class), CallbackManager.LOGIN_REQUEST_CODE);
        }
        return true;
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }
}
