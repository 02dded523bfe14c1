/*
 * Joins the user to a family account with an invite code. The code is checked locally, then sent
 * to the server on a background thread. On success the session's family counters are set and the
 * success screen replaces this one. Back leads to family account selection.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinFamilyAccountActivity extends PActivity {

    private EditText code;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_family);
        setupUI(findViewById(R.id.parent));
        init();
    }

    private void init() {
        code = findViewById(R.id.joinFamilyTextBox);
    }

    public void onJoinFamily(View view) {
        if (verifyInviteCode(code.getText().toString())) {
            joinFamilyAccount();
        } else {
            ViewUtils.alert(this, Strings.get(R.string.faj_error_title), Strings.get(R.string.faj_invite_error_invalid_message));
        }
    }

    /**
     * A valid code has exactly ten characters, each a letter or digit. For example, "AB12CD34EF"
     * passes, while "AB12-CD34E" fails on the dash and an empty string fails on length.
     */
    private boolean verifyInviteCode(String code) {
        if (code.length() != 10) {
            return false;
        }

        if (!StringUtils.isAlphanumeric(code)) {
            return false;
        }
        return true;
    }

    private void joinFamilyAccount() {
        // PRestService.joinFamilyAccount returns its response directly, so the call runs on a new
        // thread and parseResponse runs on that same thread. The field text is read again here
        // rather than passed in from onJoinFamily.
        new Thread(() -> parseResponse(PRestService.joinFamilyAccount(code.getText().toString()))).start();
    }

    private void parseResponse(PResponse response) {
        JSONObject r = response.response;

        try {
            // Any status other than SUCCESS shows the API error with the invite-error message. A
            // response without "status" throws JSONException, which is only printed.
            if (r.getInt("status") == PRestService.StatusCodes.SUCCESS) {
                // Both the family count and the member family count are set to 1 after a
                // successful join.
                Session.setCurrentFamilyCount(1);
                Session.setCurrentMemberFamilyCount(1);
                startActivity(new Intent(this, JoinFamilyAccountSuccessActivity.class));
                finish();
            } else {
                ViewUtils.showApiErrorMessage(r, Strings.get(R.string.faj_error_title), Strings.get(R.string.faj_invite_error_message));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void navigateBack() {
        startActivity(new Intent(this, FamilyAccountSelectActivity.class));
        finish();
    }

}
