/*
 * Home screen with the side menu enabled, offering the map, pay-to-park, a tutorial, favorite
 * zones and an FAQ screen. Pay-to-park opens ZoneActivity directly when logged in. Otherwise it
 * stores that intent in Session and opens a login or welcome screen first.
 */
package com.veldavik.mobile.activity.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.FAQActivity;
import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.NearbyZoneListActivity;
import com.veldavik.mobile.activity.PActivity;
import com.veldavik.mobile.activity.ParkingMapActivity;
import com.veldavik.mobile.activity.WelcomeActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.tutorials.ParkRightTutorial;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;

import java.util.HashMap;

public class ParkRightHomeActivity extends PActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_park_right_home);
		setupUI(findViewById(R.id.parent));
		
		initComponents();
	}
	
	private void initComponents() {
		setMenuEnabled(true);
		
		ImageView menuIcon = findViewById(R.id.menuButton);
        // measure(0,0) passes UNSPECIFIED specs, so the icon reports its natural height before any
        // layout pass has run.
        menuIcon.measure(0,0);

        View mainContainer = findViewById(R.id.mainContainer);

        // The top padding is the icon height plus form_padding, and the other sides get
        // form_padding alone. For example, with 16px padding and a 48px icon, the top is 64px and
        // the sides are 16px.
        int padding = getResources().getDimensionPixelSize(R.dimen.form_padding);

        // Push the content below the menu button
        mainContainer.setPadding(
                padding, menuIcon.getMeasuredHeightAndState()+padding, padding, padding

        );
        
	}
	
	public void onGoToMapClick(View v) {
		Router.go(ParkingMapActivity.class, new HashMap<String, Object>() {{
            put("fromHomeActivity", true);
        }});
	}
	
	public void onPayToParkClick(View v) {
		
		// The fromHomeActivity extra is set on the intent itself, so it is the same whether the
		// intent is opened now or stored for after login.
		final Intent nextIntent = Router.newIntent(ZoneActivity.class, new HashMap<String, Object>() {
            {
                put("fromHomeActivity", true);
            }
        });

        if (!AppData.getBoolean("USER_IS_LOGGED_IN")) {
            Session.setAfterLoginIntent(nextIntent);
            // Unlike the other home screen, this one falls back to WelcomeActivity when the
            // LoginUtils account check fails.
            Router.go(LoginUtils.isNonFacebookAccountValid() ? LoginActivity.class : WelcomeActivity.class);
        } else {
            Router.go(nextIntent);
        }
	}
	
	public void onHelpClick(View v) {
		// When the tutorial ends, its onFinish goes back to this home screen through
		// Router.goFromRoot.
		ParkRightTutorial tutorial = new ParkRightTutorial() {
			
			@Override
			public void onFinish() {
				
				Router.goFromRoot(ParkRightHomeActivity.class);
			}
		};
		
		tutorial.begin();
		
	}
	
	
	public void onFavoritesClick(View v) {
		// Opens the nearby-zone list with the favoritesMode extra set to true.
		Router.go(NearbyZoneListActivity.class, new HashMap<String, Object>() {{
    		put("favoritesMode", true);
    	}});
	}
	

    public void onAboutClick(View v) {
        Router.go(FAQActivity.class);
    }
}
