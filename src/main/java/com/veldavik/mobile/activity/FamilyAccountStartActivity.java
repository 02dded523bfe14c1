/*
 * Entry screen that offers to join or create a family account; each choice replaces this screen,
 * and going back opens the family account list.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.R;

public class FamilyAccountStartActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_start);
        setupUI(findViewById(R.id.parent));
    }

    public void onJoinFamilyClick(View view) {
        startActivity(new Intent(this, JoinFamilyAccountActivity.class));
        finish();
    }

    public void onCreateFamilyClick(View view) {
        startActivity(new Intent(this, FamilyAccountCreateActivity.class));
        finish();
    }


    @Override
    public void navigateBack() {
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(intent);
        finish();
    }
}
