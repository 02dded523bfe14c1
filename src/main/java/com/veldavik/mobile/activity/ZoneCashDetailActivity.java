/*
 * Shows one Zone Cash account's balance, description, funding source and recharge settings, and
 * lets the user change auto-recharge, run a manual recharge, or open the funding, history and back
 * screens. onCreate settles which account id to show and whether the family-wallet path is on.
 * loadZoneCashAccount then fetches the parker status and stores the matching entry in
 * zoneCashAccount, and configureOfferView and displayFundingSource draw the screen from it. A
 * spinner pick goes through onAutoRechargeUpdate, which saves the setting on a background thread,
 * and parseUpdateResponse writes the saved values back into zoneCashAccount. The click handlers
 * read zoneCashAccount, so they rely on a load having found the account.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.PRechargeOption;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneCashDetailActivity extends PActivity {

    /**
     * Account being shown; it stays null until loadZoneCashAccount finds an entry whose id matches
     * activityParams' zoneCashAccountId, and each later match replaces it.
     */
    private PParkerZoneCash zoneCashAccount;

    /**
     * Backing list handed to the recharge spinner's adapter; setupRechargeDropdown clears and
     * refills it each time it builds the spinner.
     */
    private final List<PRechargeOption> rechargeOptions = new ArrayList<>();

    /**
     * Spinner position preselected when the dropdown is built, set from the saved refill state in
     * setupRechargeDropdown or setupRechargeOptions.
     */
    private int rechargeDefaultIndex = 0;

    /**
     * True when the account list screen is bypassed; it picks menu versus back button, is
     * forwarded to the funding screens, and decides the back destination.
     */
    private boolean skipZoneCashList;

    /**
     * Set only when the extras carry walletId; the three strings below are then forwarded to the
     * history screen and back to the family manage screen.
     */
    private boolean navigateToFamilyDetails = false;
    private String walletId, invites, members;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash_detail);
        setupUI(findViewById(R.id.parent));

        // For whitelabel-only operators the session's whitelabel account id is put into
        // activityParams for loadZoneCashAccount to match, and intent extras are not read, so the
        // family path stays off.
        if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) {
            activityParams.putString("zoneCashAccountId", Session.getWhitelabelZoneCashAccount().getId());
            skipZoneCashList = true;
        } else {
            getJsonDataFromBundle();
        }

        // Must run after the branch above, because it passes skipZoneCashList to setMenuEnabled.
        initComponents();
    }

    private void getJsonDataFromBundle() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("skipZoneCashList")) {
                skipZoneCashList = bundle.getBoolean("skipZoneCashList");
            }
            // The presence of walletId alone turns on the family path; invites and members are
            // taken as they are and are null if absent.
            if (bundle.containsKey("walletId")) {
                walletId = bundle.getString("walletId");
                invites = bundle.getString("invites");
                members = bundle.getString("members");
                navigateToFamilyDetails = true;
            }
        }
    }

    private void initComponents() {
        // The two views below get opposite visibility from menuEnabled, so exactly one of the menu
        // icon and the back button is shown.
        setMenuEnabled(skipZoneCashList);
        // show menu or back button
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        loadZoneCashAccount();
    }

    private void loadZoneCashAccount() {
        // Both callbacks hide this spinner before doing anything else.
        showSpinner(Strings.get(R.string.loading));

        PRestService.getParkerStatus(
                (JSONObject response) -> {
                    hideSpinner();

                    try {
                        JSONObject data = response.getJSONObject("data");
                        JSONObject paymentMethods = data.getJSONObject("paymentmethods");
                        JSONArray zoneCashAccounts = paymentMethods.getJSONArray("zonecash");

                        // Linear search for the id in data.paymentmethods.zonecash; mainContainer
                        // is made visible only on a match, and the first match ends the loop.
                        for (int i = 0; i < zoneCashAccounts.length(); i++) {
                            JSONObject zcObject = zoneCashAccounts.getJSONObject(i);

                            if (zcObject.getString("id").equals(activityParams.getString("zoneCashAccountId"))) {
                                zoneCashAccount = new PParkerZoneCash(zcObject);
                                // Texts are filled first, then the funding source drawing is
                                // posted to the UI thread.
                                configureOfferView();

                                runOnUiThread(this::displayFundingSource);

                                setViewVisibility(findViewById(R.id.mainContainer), true);

                                break;
                            }
                        }
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                }, (JSONObject response) -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(response);
                }
        );
    }

    private void displayFundingSource() {
        ImageView fundingImgView = findViewById(R.id.fundingSourceImage);
        TextView fundingSourceText = findViewById(R.id.zcdFundingSource);

        // Priority is offer card first, then a PayPal id, then the no-card placeholder.
        if (zoneCashAccount.getOfferCard() != null) {
            fundingImgView.setImageResource(PCard.getResourceForCardType(zoneCashAccount.getOfferCard()));

            fundingSourceText.setText(Strings.get(R.string.ph_card_info, zoneCashAccount.getOfferCard().getCardType(), zoneCashAccount.getOfferCard().getCardTail()));
        } else if (zoneCashAccount.getPaypalId() != null) {
            fundingImgView.setImageResource(R.drawable.paypal_logo);

            // The cast assumes the image's parent gives it margin layout params; the PayPal logo
            // gets top and bottom margins of the form spacing.
            ViewGroup.MarginLayoutParams vp =
                    (ViewGroup.MarginLayoutParams) fundingImgView.getLayoutParams();
            vp.topMargin = vp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.form_vertical_spacing);

            fundingSourceText.setText(Strings.get(R.string.payment_method_paypal));
        } else {
            // no funding sources
            fundingImgView.setImageResource(R.drawable.nocard);
            fundingSourceText.setText(Strings.get(R.string.zonecash_nocard_label));
        }

    }

    // Update funding source screen
    public void onFundingSourceBtnClick(View view) {
        // Whitelabel-only operators go straight to card entry, while others go through
        // launchCardListActivity.
        if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) {
            launchCardUpdateActivity();
        } else {
            launchCardListActivity();
        }
    }

    private void launchCardListActivity() {
        // Without PayPal funding only cards apply: a parker with no saved card goes to card entry,
        // otherwise to the card list. With PayPal enabled, the payment method screen opens whether
        // or not a card is saved.
        if (!zoneCashAccount.isOfferWalletFundingPaypalEnabled()) {
            if (!Session.parkerHasSetCard()) {
                launchCardUpdateActivity();
            } else {
                Intent intent = new Intent(this, CardListActivity.class);
                // The account travels as its toString form, and fastPassFlow defaults to false
                // when activityParams lacks it.
                intent.putExtra("zoneCashData", zoneCashAccount.toString());
                intent.putExtra("zcFundingSourceFlow", true);
                intent.putExtra("fastPassFundingFlow", activityParams.getBoolean("fastPassFlow", false));
                if (skipZoneCashList) {
                    intent.putExtra("skipZoneCashList", true);
                }
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(this, PaymentMethodActivity.class);
            intent.putExtra("zoneCashData", zoneCashAccount.toString());
            intent.putExtra("zcFundingSourceFlow", true);
            intent.putExtra("fastPassFundingFlow", activityParams.getBoolean("fastPassFlow", false));
            if (skipZoneCashList) {
                intent.putExtra("skipZoneCashList", true);
            }
            startActivity(intent);
        }
    }

    // View Recharge History screen
    public void onRechargeHistoryBtnClick(View view) {
        Intent intent = new Intent(this, ZoneCashHistoryActivity.class);
        intent.putExtra("offerName", zoneCashAccount.getName());
        intent.putExtra("offerCurrentBalance", zoneCashAccount.getFormattedBalance());
        intent.putExtra("zoneCashId", zoneCashAccount.getId());

        // Family extras are forwarded so that back on the history screen returns to the family
        // manage screen.
        if (navigateToFamilyDetails) {
            intent.putExtra("walletId", walletId);
            intent.putExtra("invites", invites);
            intent.putExtra("members", members);
        }
        startActivity(intent);

        // The reload is issued as soon as the history screen is started, not when it returns.
        loadZoneCashAccount();
    }

    /**
     * Runs after each successful load and again after a manual recharge succeeds, drawing from the
     * current zoneCashAccount.
     */
    private void configureOfferView() {

        // set the Zone Cash account name and current balance
        setViewText(findViewById(R.id.zcdWalletTitle), zoneCashAccount.getName());
        setViewText(findViewById(R.id.zcdWalletBalance), zoneCashAccount.getFormattedBalance());

        // set the description
        String descript = zoneCashAccount.getDescription().trim();
        // Trimming first makes a blank description count as empty, and the comparison ignores
        // case, so "NULL" also stays hidden.
        if (!"".equals(descript) && !"null".equals(descript.toLowerCase())) {
            setViewText(findViewById(R.id.offer_description), descript);
            setViewVisibility(findViewById(R.id.offer_description), true);
        }

        // This only turns the manual recharge button on; nothing here hides it.
        if (zoneCashAccount.isManualRecharge()){
            setViewVisibility(findViewById(R.id.id_zonecash_manual_wallet_recharge_button),true);
        }

        // Recharge controls are set up only for upgrade accounts.
        if (zoneCashAccount.isUpgrade()) {
            // offer type 1 is simple, 2 is complex; other types show no recharge options
            switch (zoneCashAccount.getOffertTypeId()) {
                case 2:
                    setupComplexOffer();

                    break;

                case 1:
                    setupSimpleOffer();

                    break;
            }
        }

    }

    /**
     * Simple offers list the server-provided amounts in the dropdown and show the threshold in the
     * load description.
     */
    private void setupSimpleOffer() {
        setupRechargeDropdown(false);

        setViewText(findViewById(R.id.auto_recharge),
                Strings.get(
                        R.string.zcp_load_description,
                        zoneCashAccount.getFormattedRechargeThreshold()
                )
        );

        setViewVisibility(findViewById(R.id.autorefill_layout_simple), true);
    }

    /**
     * Complex offers always show the threshold message; with forced auto-recharge they get no
     * dropdown, and the layout is not made visible here.
     */
    private void setupComplexOffer() {
        setViewText(findViewById(R.id.auto_recharge),
                Strings.get(R.string.zcp_offer_recharge_message) + " " + zoneCashAccount.getFormattedRechargeThreshold());

        if (!zoneCashAccount.isForcedAutoRecharge()) {
            setupRechargeDropdown(true);
            setViewVisibility(findViewById(R.id.autorefill_layout_simple), true);
        }
    }

    private void setupRechargeDropdown(boolean useListOfAmounts) {
        // Cleared first so that a rebuild after a reload does not duplicate entries.
        rechargeOptions.clear();

        if (!useListOfAmounts) {
            setupRechargeOptions();
        } else {
            // Two entries, "off" worth 0 and the account's refill amount; with auto refill on, the
            // saved amount at index 1 is preselected, otherwise "off" at index 0.
            rechargeDefaultIndex = zoneCashAccount.getAutoRefill() ? 1 : 0;
            rechargeOptions.add(new PRechargeOption(Strings.get(R.string.off), 0));
            rechargeOptions.add(new PRechargeOption(
                    zoneCashAccount.getFormattedRefillAmount(),
                    zoneCashAccount.getRefillAmtInCents()
            ));
        }

        final Spinner rechargeSpinner = findViewById(R.id.zcdRechargeSpinner);
        rechargeSpinner.setAdapter(
                new CustomArrayAdapter(
                        this,
                        R.layout.spinner_drop_down_row,
                        R.layout.spinner_row,
                        R.id.spinnerRow,
                        rechargeOptions
                )
        );

        // The account is stored as the spinner's tag, and the listener reads it back from
        // parent.getTag().
        findViewById(R.id.zcdRechargeSpinner).setTag(zoneCashAccount);
        // The selection is applied without animation and before the listener is attached.
        rechargeSpinner.setSelection(rechargeDefaultIndex, false);
        rechargeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PRechargeOption option = (PRechargeOption) parent.getItemAtPosition(position);
                PParkerZoneCash offer = (PParkerZoneCash) parent.getTag();
                // Every pick hands its amount in cents to onAutoRechargeUpdate, where unchanged
                // values send nothing.
                onAutoRechargeUpdate(offer, option.getValueInCents());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.v("ZoneCashDetailActivity", "No recharge amount selected");
            }
        });

    }

    private void setupRechargeOptions() {
        boolean isForcedAutoRecharge = zoneCashAccount.isForcedAutoRecharge();

        // With forced auto-recharge there is no "off" entry, so the list starts at the first
        // server amount.
        if (!isForcedAutoRecharge) {
            // add the "off" option if not forced
            PRechargeOption rechargeOption = new PRechargeOption(Strings.get(R.string.off), 0);
            rechargeOptions.add(rechargeOption);
        }

        // This local shadows the field; this.rechargeOptions below is the spinner list. Each entry
        // needs "incents" and "formatted", and an entry missing either is skipped by the empty
        // catch.
        JSONArray rechargeOptions = zoneCashAccount.getOfferOptions();
        for (int i = 0; i < rechargeOptions.length(); i++) {
            try {
                JSONObject jsonObject = rechargeOptions.getJSONObject(i);

                int incents = jsonObject.getInt("incents");
                String formatted = jsonObject.getString("formatted");

                PRechargeOption rechargeOption = new PRechargeOption(formatted, incents);
                this.rechargeOptions.add(rechargeOption);

                System.out.println("Zonecash Auto Refill " + zoneCashAccount.getAutoRefill());

                // Preselects the last added option equal to the saved amount, and only when auto
                // refill is on; with off, 1000 and 2500 and a saved 2500, the index becomes 2.
                if (zoneCashAccount.getAutoRefill() && incents == zoneCashAccount.getRefillAmtInCents()) {
                    rechargeDefaultIndex = this.rechargeOptions.size() - 1;
                }
            } catch (JSONException ignored) { }
        }
    }

    // update the auto recharge settings of a Zone Cash account
    private void onAutoRechargeUpdate(PParkerZoneCash offer, final int amountInCents) {
        // Picking the amount already saved, with the same on/off state, sends nothing. An amount
        // of 0 sends enabled flag "0".
        final boolean isEnabled = (amountInCents != 0);
        if (offer.getRefillAmtInCents() != amountInCents || offer.getAutoRefill() != isEnabled) {
            // The flag is sent as "1" or "0", and the amount as decimal cents, so 2500 becomes
            // "2500".
            final String enabledFlag = (isEnabled ? "1" : "0");
            final String offerId = offer.getId();

            showSpinner(Strings.get(R.string.saving));
            // The REST call returns a PResponse directly, so it runs on a new thread, and
            // parseUpdateResponse moves UI work onto the UI thread.
            new Thread(() -> parseUpdateResponse(
                    PRestService.updateZoneCashSettings(
                            offerId,
                            enabledFlag,
                            Integer.toString(amountInCents)
                    ), true, amountInCents
            )).start();
        }
    }

    // parse the update response
    private void parseUpdateResponse(final PResponse response, final boolean isEnabled, final int amountInCents) {
        hideSpinner();

        runOnUiThread(() -> {
            JSONObject result = response.response;

            // A null body shows the generic API error, and a non-SUCCESS or unreadable status
            // shows the failure toast. Only on success is the local account updated, so later
            // comparisons in onAutoRechargeUpdate use the new values.
            if (result != null) {
                try {
                    if (result.getInt("status") == PRestService.StatusCodes.SUCCESS) {
                        zoneCashAccount.setAutoRefill(isEnabled);
                        zoneCashAccount.setRefillAmtInCents(amountInCents);

                        ViewUtils.toast(this, Strings.get(R.string.zcl_update_success), Toast.LENGTH_SHORT);
                    } else {
                        ViewUtils.toast(this, Strings.get(R.string.zcl_update_failed), Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ViewUtils.toast(this, Strings.get(R.string.zcl_update_failed), Toast.LENGTH_SHORT);
                }
            } else {
                ViewUtils.showApiErrorMessage();
            }
        });

    }

    @Override
    public void navigateBack() {
        // Back checks, in this order: fast pass flow, family path, account list, then the base
        // behaviour.
        if (activityParams.getBoolean("fastPassFlow", false)) {
            Router.goFromRoot(FastPassActivity.class);
        } else if (navigateToFamilyDetails) {
            // A fresh family manage screen is started with the stored extras, and this one is
            // finished.
            Intent intent = new Intent(this, FamilyAccountManageActivity.class);
            intent.putExtra("walletId", walletId);
            intent.putExtra("invites", invites);
            intent.putExtra("members", members);
            startActivity(intent);
            finish();
        } else if (!skipZoneCashList) {
            Router.goFromRoot(ZoneCashAccountListActivity.class);
        } else {
            super.navigateBack();
        }
    }

    private void launchCardUpdateActivity() {
        Intent intent = new Intent(this, CardUpdateActivity.class);
        intent.putExtra("newOfferCardFlow", true);
        intent.putExtra("zcFundingSourceFlow", true);
        intent.putExtra("fastPassFundingFlow", activityParams.getBoolean("fastPassFlow", false));
        intent.putExtra("zoneCashData", zoneCashAccount.toString());
        // This extra is added only when the parker has no saved card.
        if (!Session.parkerHasSetCard()) {
            intent.putExtra("fromZoneCashDetailActivity", true);
        }

        if (skipZoneCashList) {
            intent.putExtra("skipZoneCashList", true);
        }
        startActivity(intent);
    }

    public void manualWalletRechargeBtnClick(View view) {
        showManualRechargeConfirmation();
    }

    /**
     * Yes runs purchaseZoneCashOffer, and no has no action.
     */
    private void showManualRechargeConfirmation(){
        String title = Strings.get(R.string.zcp_zone_cash_confirmation_title);
        String message = Strings.get(R.string.zonecash_manual_recharge_confirmation_confirmation_message);
        PDialog dialog = new PDialog(
                this, title, message, this::purchaseZoneCashOffer, null
        );
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    private void purchaseZoneCashOffer(){
        showSpinner(Strings.get(R.string.loading));
        // The request carries the refill amount in cents, offerId and zonecashId, plus
        // manualRecharge "1" only for manual-recharge accounts.
        PRestService.acceptZoneCashOffer(new HashMap<String,String>(){{
            put("rechargeamount",Integer.toString(zoneCashAccount.getRefillAmtInCents()));
            put("offerId",zoneCashAccount.getOfferId());
            put("zonecashId",zoneCashAccount.getZoneCashId());
            if (zoneCashAccount.isManualRecharge()){
                put("manualRecharge","1");
            }
        }},(JSONObject response) -> {
            hideSpinner();

            // The reload is asynchronous, so configureOfferView first redraws from the current
            // zoneCashAccount, and the reload redraws again once it matches the account.
            loadZoneCashAccount();

            configureOfferView();
            ViewUtils.toast(this,Strings.get(R.string.zcd_recharge_success),Toast.LENGTH_SHORT);
        }, (JSONObject response) -> {
            hideSpinner();
            ViewUtils.toast(this,Strings.get(R.string.zcd_recharge_failed),Toast.LENGTH_SHORT);
        });
    }
}
