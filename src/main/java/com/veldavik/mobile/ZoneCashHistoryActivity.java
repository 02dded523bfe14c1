/*
 * Shows the history of one zone cash offer, whose id, name and current balance arrive as intent
 * extras. onCreate calls loadHistory, which binds the views and the item click listener, shows a
 * loading dialog and starts a worker thread. onHistoryResponse posts the result back to the UI
 * thread. The system back path first collapses the entry at selectedPosition if it is expanded,
 * and only then returns to ZoneCashListActivity.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.mobile.api.ApiResponse;
import com.veldavik.mobile.common.DialogUtils;
import com.veldavik.mobile.common.ZoneCashHistoryEntry;
import com.veldavik.mobile.i18n.Strings;

import java.util.ArrayList;

public class ZoneCashHistoryActivity extends BaseActivity {

	ListView historyList;
	ArrayList<ZoneCashHistoryEntry> historyEntries = new ArrayList<ZoneCashHistoryEntry>();
	ZoneCashHistoryEntry selectedEntry;
	int selectedPosition;
	ArrayAdapter<ZoneCashHistoryEntry> historyAdapter;
	ProgressDialog loadingDialog;
	TextView noHistoryText;
	TextView currentBalanceText;
	String offerId;
	private TextView zoneCashNameText;
	private String offerName;
	String offerCurrentBalance;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        
        setContentView(R.layout.activity_zone_cash_history);
        

		Intent intent = getIntent();
		// Without extras, the id, name and balance stay null, and the name view is set to null
		// text.
		if (intent.getExtras() != null) {
			offerId = intent.getExtras().getString("offerId");
			offerName = intent.getExtras().getString("offerName");
			offerCurrentBalance = intent.getExtras().getString("offerCurrentBalance");
		}		
        
        screenId = ScreenId.OTHER;
        
        loadHistory();	
	}	

    AdapterView.OnItemClickListener itemClickListener = new HistoryItemClickListener(this);

	@Override
	public void onStart() {
	    super.onStart();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	}
	
	@Override
	public void goBack() {
		
		// selectedPosition starts at 0, so with entries present it indexes the first entry until
		// something else sets it.
		if (historyEntries.size() > 0) {
			ZoneCashHistoryEntry entry = historyEntries.get(this.selectedPosition);
			
			if (entry.expanded) {
				
				entry.expanded = false;
				historyAdapter.notifyDataSetChanged();
				
			} else {
				returnToZoneCashList();				
			}
		} else {
			returnToZoneCashList();
		}		
	}

	@Override
	public void onSessionEnd() {
		
	}	

	/**
	 * Unlike goBack, the on-screen back button leaves at once without collapsing an expanded
	 * entry.
	 */
	public void onBackButtonClick(View v) {
		returnToZoneCashList();
	}
	
	public void returnToZoneCashList() {
		// Starts a fresh list activity and finishes this one, instead of only popping back.
		Intent returnIntent = new Intent(this, ZoneCashListActivity.class);
		startActivity(returnIntent);
		this.finish();
	}
	
	public void loadHistory() {		
		
		this.noHistoryText = (TextView) findViewById(R.id.no_history);

		historyList = (ListView) findViewById(R.id.zone_cash_history_list);		
		historyList.setOnItemClickListener(itemClickListener);

		this.currentBalanceText = (TextView) findViewById(R.id.currentBalText);
		this.zoneCashNameText = (TextView) findViewById(R.id.zoneCashNameText);
		this.zoneCashNameText.setText(offerName);
		
		loadingDialog = DialogUtils.createProgressDialog(this, Strings.get(StringRes.zch_loading));
		
		// Shown before the load thread starts.
		loadingDialog.show();

		Thread t = new Thread(new HistoryLoadRunnable(this)); 
        t.start(); 
		
	}

	
	private void onHistoryResponse(ApiResponse response) {
		// Moves the history result onto the UI thread.
		runOnUiThread(new HistoryResponseRunnable(this, response));
	}	

	@Override
	public void clearDialogs() {
		loadingDialog = null;
	}
	
}
