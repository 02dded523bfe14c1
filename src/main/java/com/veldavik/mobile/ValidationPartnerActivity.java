/*
 * Shows a list of partner businesses taken from AppState.A() and hands taps to
 * PartnerItemClickListener. onCreate sets the layout, marks the screen as ScreenId.OTHER and calls
 * loadPartners. That method shows a progress dialog and attaches the click listener, then builds a
 * PartnerAdapter over the list and hides the dialog.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veldavik.mobile.a.PartnerAdapter;
import com.veldavik.mobile.g.AppLog;
import com.veldavik.mobile.g.AppState;
import com.veldavik.mobile.g.DialogUtils;
import com.veldavik.mobile.g.Partner;
import com.veldavik.mobile.i18n.Strings;

import java.util.ArrayList;

public class ValidationPartnerActivity extends BaseActivity {

    ListView partnerList;

    PartnerAdapter partnerAdapter;
    ArrayList<Partner> partners;

    ProgressDialog progressDialog;

    AdapterView.OnItemClickListener itemClickListener = new PartnerItemClickListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.a("ValidationPartner Activity");
        setContentView(R.layout.activity_validation_partner);
        setupUI(findViewById(R.id.parent));

        currentScreen = ScreenId.OTHER;

        loadPartners();
    }

    @Override
    public void navigateBack() {
        finish();
    }

    // intentionally does nothing on this screen
    public void onHelpClick(View v) {

    }

    @Override
    public void onSetupComplete() {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void loadPartners() {
        progressDialog = DialogUtils.a(this, Strings.a(StringRes.atvw_displaying_businesses));
        progressDialog.show();

        partners = AppState.A();

        partnerList = (ListView)findViewById(R.id.validation_partners_list);

        // The listener is attached before the adapter is set, so it is in place by the time any
        // row can be tapped.
        partnerList.setOnItemClickListener(itemClickListener);

        showPartners();
    }

    private void showPartners() {
        AppLog.a("partner sites array = " + partners.toString());
        partnerAdapter = new PartnerAdapter(this, partners);
        partnerList.setAdapter(partnerAdapter);
        // Hidden rather than dismissed once the list is set; clearProgressDialog later just drops
        // the reference.
        progressDialog.hide();
    }

    //click button back
    public void onBackButtonClick(View view) {
        // Same as navigateBack: finishes this screen and returns to whichever activity started it.
        navigateBack();
    }

    @Override
    public void clearProgressDialog() {
        progressDialog = null;
    }
}
