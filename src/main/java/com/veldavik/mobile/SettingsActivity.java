/*
 * A settings menu screen whose four click handlers each start another activity (card preview,
 * profile, other, FAQ) without finishing this one, so returning from any of them lands back here.
 * Back navigation just finishes the screen, and the base-class hooks for setup completion and
 * progress dialogs are left empty.
 */
package com.veldavik.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class SettingsActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setupUI(findViewById(R.id.parent));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void navigateBack() {
		finish();
	}

	@Override
	public void onSetupComplete() {

	}

	public void onPaymentButtonClick(View view) {
		Intent i = new Intent(this, CardPreviewActivity.class);
		startActivity(i);
	}

	public void onProfileButtonClick(View view) {
		Intent i = new Intent(this, ProfileActivity.class);
		startActivity(i);
	}

	public void onOtherButtonClick(View view) {
		Intent i = new Intent(this, OtherActivity.class);
		startActivity(i);
	}

	public void onFaqButtonClick(View view) {
		Intent i = new Intent(this, FAQActivity.class);
		startActivity(i);
	}

	@Override
	public void clearProgressDialog() {

	}
}
