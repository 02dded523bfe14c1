// Stand-in for the Facebook SDK's login screen (a sign-in service that is not rebuilt): it closes at
// once with RESULT_CANCELED, as a login the user gives up would.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
