/*
 * Reads the stored account info, then fetches card data on a background thread while a progress
 * dialog shows. handleResponse reads the reply. On status 200, each entry of the data array is
 * posted to the UI thread for display and its cardid is kept. On 404, and also on the update
 * button, the user goes to PaymentActivity with that cardId. Any other status, a JSON error or an
 * empty body shows a technical error. Each branch dismisses the dialog through hideProgress.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.api.ApiResponse;
import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.util.AccountInfo;
import com.veldavik.mobile.util.AppLog;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.AppState;
import com.veldavik.mobile.util.DialogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardPreviewActivity extends BaseActivity {
	ProgressDialog progressDialog;
	private AccountInfo card;
	/**
	 * Overwritten for each data entry, so after a reply with several entries it holds the last
	 * entry's id; it is set to null when that entry's cardid is JSON null.
	 */
	String cardId=null;

	ImageView cardTypeImage;
	TextView cardDescription;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	     	     
        setContentView(R.layout.activity_payment_preview);
        initHeader();
        setupUI(findViewById(R.id.parent));
        
        loadCard();
        // loadCard must run first, because fetchCard shows the progressDialog that loadCard
        // creates.
        fetchCard();
        slidingMenuEnabled = true;

        getSlidingMenu().setTouchModeAbove(1);
        
	}
	

	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override 
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Any exception from isShowing or dismiss is ignored, and a dialog nulled by clearDialogs is
	 * skipped.
	 */
	private void hideProgress() { 
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}
	
	private void loadCard() { 
		try {
			// A missing or malformed stored JSON throws here, and the catch falls back to an empty
			// AccountInfo so the screen still builds.
			JSONObject jcard = new JSONObject(AppPrefs.getAccountInfoJson(this));
			card = new AccountInfo(jcard);
		} catch (Exception e) {
			e.printStackTrace();
			card = new AccountInfo();
		}
		
		cardTypeImage = (ImageView) findViewById(R.id.cardTypeImageView);
		cardDescription = (TextView) findViewById(R.id.cardDescriptionTextView);
		progressDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.loading) + "...");
		
		((Button)findViewById(R.id.update_btn)).setText(Strings.get(R.string.update));
	}
	
	private void fetchCard() { 
		progressDialog.show();
		
		new Thread(new CardFetchRunnable(this)).start();
	}
	
	void handleResponse(ApiResponse response) {
		JSONObject json = response.body;
		
		if (json != null) {
			
			int status;
			try {
				status = json.getInt("status");
				
				if (status == 200) {
					
					JSONArray data = json.getJSONArray("data");
					
					for (int i = 0; i < data.length(); i++) {
						final JSONObject cardData = data.getJSONObject(i);
						
						// The isNull check keeps a JSON null from being read as the text "null";
						// optString and optInt fall back to "" and 0 for absent fields.
						cardId = cardData.isNull("cardid") ? null : cardData.getString("cardid");
						final String cardTail = cardData.optString("cardtail");
						final String cardTypeName = cardData.optString("cardtype");
						final Integer expMonth = cardData.optInt("expmonth");
						final Integer expYear = cardData.optInt("expyear");
						runOnUiThread(new CardDisplayRunnable(this, cardTypeName, cardTail, expMonth, expYear));
					}
					
					hideProgress();
					
				}else if(status == 404){

					hideProgress();
					
					proceed();
					
				}else{
					
					hideProgress();

                    DialogUtils.showTechnicalError(this);
                }
			} catch (JSONException e) {
				hideProgress();
				
				DialogUtils.showTechnicalError(this);
			}

		} else {
			hideProgress();
			
			DialogUtils.showTechnicalError(this);
			
		}
	}
	
	public void onPrivacyClick(View view) {
		startActivity(new Intent(this, PrivacyActivity.class));
	}
	
	@Override
	public void close() { 
		finish();
	}
	
	@Override
	public void clearDialogs() { 
		// Only drops the reference and does not dismiss a showing dialog; hideProgress then skips
		// it through its null check.
		progressDialog = null;
	}
	
	@Override
	public void proceed() {
		
		Intent myIntent = new Intent(this, PaymentActivity.class);
        AppLog.debug("cardId passed to payment activity");
		myIntent.putExtra("cardId", cardId);
		startActivity(myIntent);
		finish();
	}
	
	public void onUpdateButtonClick(View view) {
        AppLog.debug("onUpdateButtonClick");
		proceed();
	}
    public boolean isSessionValid() {
        boolean isValid = true;
        if (!AppState.isSessionValid()) {
            isValid = false;
            this.proceed();
        }

        return isValid;
    }

}
