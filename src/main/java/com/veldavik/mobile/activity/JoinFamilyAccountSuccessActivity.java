/*
 * Confirmation screen shown after joining a family account. It fills a help label with the app
 * name and sends both back and Continue to family account selection, finishing itself so it does
 * not stay in the back stack.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.utils.Strings;

public class JoinFamilyAccountSuccessActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_family_success);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    /**
     * The app name is formatted into the localized secondary help text.
     */
    private void initComponents() {
        ((PPTextView) findViewById(R.id.familyJoinSuccessBottomLabel)).setText(Strings.get(R.string.fajs_secondary_help_label, getResources().getString(R.string.app_name)));
    }

    @Override
    public void navigateBack() {
        startActivity(new Intent(this, FamilyAccountSelectActivity.class));
        finish();
    }

    public void onContinue(View view) {
        startActivity(new Intent(this, FamilyAccountSelectActivity.class));
        finish();
    }
}
