/*
 * Sets the shared Whitelabel id to a fixed value and the messaging sender id from resources when
 * the splash flow calls initWhitelabel.
 */
package com.veldavik.mobile;

import com.veldavik.mobile.activity.SplashActivity;
import com.veldavik.mobile.utils.Whitelabel;

public class SplashActivityChicago extends SplashActivity {

	@Override
	protected void initWhitelabel() {
		Whitelabel.setId(64);
		Whitelabel.setCloudMessagingSenderId(getString(R.string.gcm_defaultSenderId));
	}

}
