/*
 * Shows the Facebook sites held in AppState as a list and closes when the back button is pressed.
 * onCreate inflates the layout, then loadSites reads the sites, attaches the item click listener
 * and binds a SiteListAdapter that uses the facebook_site_detail row layout. proceed and
 * clearDialogs do nothing on this screen.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veldavik.mobile.adapter.SiteListAdapter;
import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.util.AppLog;
import com.veldavik.mobile.util.AppState;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.FacebookSite;

import java.util.ArrayList;

public class AskToValidateActivity extends BaseActivity {
	ProgressDialog progressDialog;
	ArrayList<FacebookSite> sites;
	ListView sitesListView;
	
	SiteListAdapter siteAdapter;

	/**
	 * Built during field initialisation with this activity, so the listener already exists when
	 * loadSites attaches it.
	 */
	AdapterView.OnItemClickListener itemClickListener = new SiteClickListener(this);


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_ask_to_validate);

		setupUI(findViewById(R.id.parent));
	    analyticsEvent = AnalyticsEvent.OTHER;
		loadSites();
	}
	
	@Override
	public void proceed() {  	  	
	}
	
	@Override
	public void clearDialogs() {  	  	
	}
	
	@Override
	public void close() { 
		finish();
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
	public void onDestroy() {
		super.onDestroy();
        AppLog.debug("asktovalidate activity destroyed");
	}


	private void loadSites() {


        progressDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.vw_fb_gathering_data));

 		// setupAdapter hands this list to the adapter, so it must run after this assignment;
 		// before it, sites is still null.
 		sites = AppState.getFacebookSites();

		sitesListView = (ListView) findViewById(R.id.facebook_sites_list);
		sitesListView.setOnItemClickListener(itemClickListener);

		setupAdapter();
	}
	
	private void setupAdapter() {
		
		siteAdapter = new SiteListAdapter(this, R.layout.facebook_site_detail, sites);
		sitesListView.setAdapter(siteAdapter);
	}
	
	public void onBackButtonClick(View view) {
		close();
	}
	
}
