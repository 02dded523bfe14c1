package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.R;
import com.veldavik.mobile.fragments.PaymentMethodFragment;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for setting up payment methods -- either using CC, FA, ZC or PayPal.
 * <p/>
 * Note that the transition from this activity is a bit tricky as in the regular flow
 * we make the startParking request and validate the request based on the user's
 * new payment selection -- but for the zone cash purchase, a separate API request is
 * used.
 */
public class PaymentMethodActivity extends PFragmentActivity {

    private static final String TAG = "PaymentMethodActivity";
    /**
     * Values for paymentMethod. They record which picker was opened last, so a result from request
     * 112 can reopen the same picker.
     */
    private static final int ZONE_CASH = 1;
    private static final int CARD = 2;
    private static final int PAYPAL = 3;
    private boolean zcPurchaseFlow = false;
    private boolean zcFundingSourceFlow = false;
    private boolean gatedFlow = false;
    private boolean skipZoneCashList = false;
    private String currentOfferId;
    private int paymentMethod;
    private PZone currentlySelectedZone;
    private SessionHelper sessionHelper;
    private PParkerZoneCash zoneCashAccount;
    private boolean declinedCardTransaction = false;
    private boolean walletFundingCCEnabled = false;
    private boolean walletFundingPaypalEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PLog.i(TAG, "onCreate Called");
        setContentView(R.layout.activity_payment_method);
        setupUI(findViewById(R.id.parent));
        getIntentData();
        sessionHelper = new SessionHelper(this, this);
        currentlySelectedZone = Session.getZone();
        // Zone type "1" is a gated zone
        gatedFlow = currentlySelectedZone != null && currentlySelectedZone.getZoneTypeId() != null && currentlySelectedZone.getZoneTypeId().equals("1");
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        sessionHelper.setParams(this, this);
    }

    @Override
    public void navigateBack() {
        // In the purchase, funding and gated modes the caller started this screen for a result, so
        // going back only returns a canceled result.
        if (zcPurchaseFlow || zcFundingSourceFlow || gatedFlow) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // After a declined card, the screen stack is rebuilt from the landing screen instead
            // of returning to the previous screen.
            if (declinedCardTransaction) {
                Router.goFromRoot(ViewUtils.getLandingScreenIntent(this));
            } else {
                if (Session.isRenewParkingAttempt()) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    // Going back in the regular flow, when it is not a renewal, ends the whole
                    // parking transaction.
                    ParkingSessionUtils.cancelTransaction(null);
                }
            }
        }
    }

    /**
     * Obtain the intent data -- checking for purchaseFlow and setting up the Zone Cash
     * account if available.
     */
    private void getIntentData() {
        // The purchase and funding modes exclude each other; if both keys are present,
        // zcPurchaseFlow wins.
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras.containsKey("zcPurchaseFlow")) {
                zcPurchaseFlow = true;
                currentOfferId = extras.getString("offerId");
            } else if (extras.containsKey("zcFundingSourceFlow")) {
                zcFundingSourceFlow = true;
                currentOfferId = extras.getString("offerId");
                if (extras.containsKey("skipZoneCashList")) {
                    skipZoneCashList = extras.getBoolean("skipZoneCashList");
                }
            }

            // If the zone cash JSON is malformed, zoneCashAccount stays null. initComponents then
            // falls back to the operator settings.
            if (extras.containsKey("zoneCashData")) {
                try {
                    String zoneCashDataString = extras.getString("zoneCashData");
                    JSONObject zoneCashData = new JSONObject(zoneCashDataString);
                    zoneCashAccount = new PParkerZoneCash(zoneCashData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (extras.containsKey("declinedCardTransaction")) {
                declinedCardTransaction = extras.getBoolean("declinedCardTransaction");
            }
        }
    }

    /**
     * Initializes the activity's components.
     */
    private void initComponents() {
        int offerCount = 0;

        if (currentlySelectedZone != null) {
            // With no selected zone the offer count stays 0.
            offerCount = currentlySelectedZone.getZoneCashOffers().size();
        }

        // In the funding mode, the offer's own flags decide the wallet funding options when an
        // account is present; otherwise the operator settings decide.
        if (zcFundingSourceFlow && zoneCashAccount != null) {
            walletFundingCCEnabled = zoneCashAccount.isOfferWalletFundingCCEnabled();
        } else {
            walletFundingCCEnabled = ParkingSessionUtils.getOperatorSettings().isWalletFundingCCEnabled();
        }

        if (zcFundingSourceFlow && zoneCashAccount != null) {
            walletFundingPaypalEnabled = zoneCashAccount.isOfferWalletFundingPaypalEnabled();
        } else {
            walletFundingPaypalEnabled = ParkingSessionUtils.getOperatorSettings().isWalletFundingPaypalEnabled();
        }
        // Fast pass options are shown in the purchase mode, or when the caller passed
        // fastPassFlow.
        boolean fastpassEnabled = zcPurchaseFlow || activityParams.getBoolean("fastPassFlow", false);
        final PaymentMethodFragment paymentMethodFragment = (PaymentMethodFragment) getSupportFragmentManager().findFragmentById(R.id.paymentMethodFragment);
        paymentMethodFragment.showPaymentMethods(
                ParkingSessionUtils.getOperatorSettings(),
                fastpassEnabled,
                zcFundingSourceFlow,
                walletFundingCCEnabled,
                walletFundingPaypalEnabled,
                offerCount,
                Session.getCurrentMemberFamilyCount());
    }

    /**
     * The button click listener for the selection of Zone Cash.
     *
     * @param view the button that was clicked (the currently selected button)
     */
    public void onZoneCashButtonClick(View view) {
        paymentMethod = ZONE_CASH;
        // Any earlier validation code is cleared so that it is not applied together with the newly
        // chosen payment method.
        Session.setValidationCode(null);
        Intent intent = new Intent(this, ZoneCashAccountListActivity.class);
        intent.putExtra("paymentFlow", true);
        startActivityForResult(intent, 115);
    }

    /**
     * The button click listener for the selection of paying with a credit card.
     *
     * @param view the button that was clicked (the currently selected button)
     */
    public void onCCButtonClick(View view) {
        launchCardPickActivity();
    }

    private void launchCardPickActivity() {
        paymentMethod = CARD;
        Intent intent = new Intent(this, CardListActivity.class);

        if (zcPurchaseFlow) {
            intent.putExtra("zcPurchaseFlow", true);
            intent.putExtra("paymentFlow", false);
            startActivityForResult(intent, 114);
        } else if (zcFundingSourceFlow) {
            intent.putExtra("zcFundingSourceFlow", true);
            intent.putExtra("fastPassFundingFlow", activityParams.getBoolean("fastPassFundingFlow", false));
            // zoneCashAccount must be set in this mode, because its string form is passed on to
            // the card list.
            intent.putExtra("zoneCashData", zoneCashAccount.toString());
            intent.putExtra("newOfferCardFlow", true);
            if (skipZoneCashList) {
                intent.putExtra("skipZoneCashList", true);
            }
            startActivityForResult(intent, 112);
        } else {
            boolean zoneCashSignup = activityParams.getBoolean("whitelabelsignupzonecash", false);
            if (activityParams.getBoolean("fastPassFlow", false) || zoneCashSignup) {
                // In the fast pass flow and the zone cash signup, the next screen is opened through
                // Router and not for a result. A parker without a saved card, or signing up, goes
                // straight to adding one.
                Router.go(Session.parkerHasSetCard() && !zoneCashSignup ? CardListActivity.class : CardUpdateActivity.class, new HashMap<String, Object>(){
                    {
                        put("whitelabelsignupzonecash", zoneCashSignup);
                        put("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
                        put("offerid", activityParams.getString("offerid"));
                        put("buyamountincents", activityParams.getString("buyamountincents"));
                        put("rechargeamountincents", activityParams.getString("rechargeamountincents"));
                    }
                });
            } else {
                intent.putExtra("paymentFlow", true);
                if (!Session.parkerHasSetCard()) {
                    intent.putExtra("missingCardOnFile", true);
                }
                startActivityForResult(intent, 114);
            }
        }
    }

    /**
     * The button click listener for the selection of Family Account Balance.
     *
     * @param view the button that was clicked (the currently selected button)
     */
    public void onFAButtonClick(View view) {
        // Family account payment reuses the ZONE_CASH marker and the same result handling as zone
        // cash, under its own request code 129.
        paymentMethod = ZONE_CASH;
        Session.setValidationCode(null);
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        intent.putExtra("paymentFlow", true);
        startActivityForResult(intent, 129);
    }

    /**
     * The button click listener for Paypal;
     * In this app, this is triggered when PayPal button is touched.
     *
     * @param view the button that was clicked (the currently selected button)
     */
    public void onPayUsingPaypalButtonClick(View view) {
        // A stored approval skips the PayPal login. Without it, addPaypal runs first, and the
        // login result comes back through onActivityResult, which sets the flag and calls this
        // method again.
        if (AppData.getBoolean("PAYPAL_APPROVED")) {
            if (zcPurchaseFlow) {
                // "5" is the PayPal payment type, as also used in purchaseZoneCashOffer when no
                // card is given.
                confirmSelection("5", null);
            } else if (zcFundingSourceFlow) {
                setWalletFundingSourceToPayPal();
            } else if (activityParams.getBoolean("fastPassFlow", false)) {
                purchaseZoneCashOffer(null);
            } else {
                paymentMethod = PAYPAL;
                Session.setBillingTypeId("5");
                sessionHelper.startParking();
            }
        } else {
            addPaypal();
        }
    }

    /**
     * Carry out request to add paypal
     */
    private void addPaypal() {
        showSpinner(Strings.get(R.string.loading));

        new Thread(() -> parseAddPaypalResponse(PRestService.addPaypal())).start();
    }

    /**
     * Parse response of paypal addition to get token and redirect user to paypal login
     */
    private void parseAddPaypalResponse(PResponse response) {
        // The spinner is hidden before the status is checked, so it is cleared on every path,
        // including a failure.
        hideSpinner();

        JSONObject result = response.response;

        try {
            // A null response and a non-200 status are both shown through the API error message.
            if (result == null || result.getInt("status") != PRestService.StatusCodes.SUCCESS) {
                ViewUtils.showApiErrorMessage(result);
                return;
            }

            String tok = result
                    .getJSONObject("data")
                    .getString("token");

            Intent intent = new Intent(this, PaypalLoginActivity.class);
            intent.putExtra("token", tok);
            startActivityForResult(intent, 123);
        } catch (JSONException e) {
            e.printStackTrace();
            ViewUtils.showApiErrorMessage();
        }
    }

    /**
     * The button click listener for validation.
     * This will forward the user to the validation payment Activity.
     *
     * @param view the button that was clicked (the currently selected button)
     */
    public void onValidationButtonClick(View view) {
        Session.setBillingTypeId("3");
        startActivity(new Intent(this, ValidationPaymentActivity.class));
        finish();
    }

    /**
     * Activity life cycle callback when launching other activities starting for a result (calling back)
     * from those activities.  This will get called in the case of returning from the card list view,
     * the zone cash account list view, the family account balance view or the PayPal login.  Note that
     * in each of these cases, the action taken is different based on whether it's a traditional flow or the
     * Zone Cash purchase flow (we make a separate API call in the purchase flow vs. the startParking
     * API call in the traditional flow).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PLog.i(TAG, "REQUEST CODE " + requestCode);
        PLog.i(TAG, "RESULT CODE " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled result is handled first, whatever the request code. The screen goes back only
        // when there is no other payment method to choose.
        if (resultCode == RESULT_CANCELED) {
            PLog.i(TAG, "Cancelled!");
            // If only one valid payment method is available, navigate back
            if (currentlySelectedZone != null && ParkingSessionUtils.getOperatorSettings().isOnlyOneValidPaymentMethod(currentlySelectedZone.getZoneCashOffers().size(), zcPurchaseFlow, zcFundingSourceFlow, walletFundingCCEnabled, walletFundingPaypalEnabled)) {
                navigateBack();
            } else if ((zcPurchaseFlow || zcFundingSourceFlow) && ParkingSessionUtils.getOperatorSettings().isOnlyOneValidPaymentMethod(0, zcPurchaseFlow, zcFundingSourceFlow, walletFundingCCEnabled, walletFundingPaypalEnabled)) {
                navigateBack();
            }
        } else if (requestCode == 112) {
            if (resultCode == RESULT_OK) {
                // After the funding-related result, the picker that the user opened last is opened
                // again.
                switch (paymentMethod) {
                    case ZONE_CASH:
                        onZoneCashButtonClick(null);
                        break;
                    case CARD:
                        launchCardPickActivity();
                        break;
                }
            } else if (resultCode == 114) {
                launchCardPickActivity();
            }
        } else if (requestCode == 123) {
            // Result codes 124 and 126 come from the PayPal login screen opened with request 123.
            if (resultCode == 124) {
                // Pass signal to paypal button to charge paypal - now approved by user
                AppData.setBoolean("PAYPAL_APPROVED", true);
                onPayUsingPaypalButtonClick(null);
            } else if (resultCode == 126 && data != null) {
                String error = data.getStringExtra("error");
                // When the login screen gives no error text, a generic access-denied message is
                // shown.
                if (data.getStringExtra("error") == null) {
                    error = Strings.get(R.string.paypal_add_access_denied);
                }
                ViewUtils.alert(this, Strings.get(R.string.paypal_add_error), error);
            }

        } else if (requestCode == 114) {
            PCard card = data.getParcelableExtra("card");

            // In the purchase mode, a chosen card leads to a purchase confirmation instead of
            // starting parking.
            if (zcPurchaseFlow) {
                confirmSelection("1", card);
            } else {
                // A card with an empty id is ignored, and parking is not started.
                if ("".equals(card.getId())) {
                    return;
                }
                Session.setBillingTypeId("1");
                Session.setValidationCode(null);
                sessionHelper.setCardId(card.getId());
                sessionHelper.startParking();
            }
        } else if (requestCode == 115 || requestCode == 129) {
            // Without a zone cash id nothing is started. The chosen offer is optional.
            String zoneCashAccountId = data.getExtras().getString("zoneCashId");
            if (zoneCashAccountId == null) {
                return;
            }
            // An offer may have been selected along with the account
            String offerId = data.getExtras().getString("offerId");
            if (offerId != null) {
                sessionHelper.setOfferId(offerId);
            }
            Session.setBillingTypeId("2");
            Session.setValidationCode(null);
            sessionHelper.setZoneCashId(zoneCashAccountId);
            // Only the family account picker sends a family id, so it is read only for request
            // 129.
            if (requestCode == 129) {
                Session.setCurrentFamilyId(data.getExtras().getString("currentFamilyId"));
            }
            sessionHelper.startParking();
        }
    }

    /**
     * Changes wallet funding source to paypal
     */
    private void setWalletFundingSourceToPayPal() {
        showSpinner(Strings.get(R.string.loading));
        // Sets PayPal ("5") as the funding source of the current zone cash account, then opens
        // that account's detail screen.
        PRestService.changeZoneCashFundingSource(new HashMap<String, String>() {{
            put("zoneCashId", zoneCashAccount.getId());
            put("billingTypeId", "5");
        }}, jsonObject -> {
            hideSpinner();
            // Success -- then return to detail screen
            Intent intent = new Intent(this, ZoneCashDetailActivity.class);
            intent.putExtra("zoneCashAccountId", zoneCashAccount.getId());
            intent.putExtra("fastPassFlow", activityParams.getBoolean("fastPassFundingFlow", false));
            if (skipZoneCashList) {
                intent.putExtra("skipZoneCashList", true);
            }

            startActivity(intent);
            finish();
        }, response -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response);
        });
    }

    /**
     * Asks the parker to confirm the offer purchase. "Yes" buys the offer with the given card, or
     * with PayPal when the card is null; "No" cancels the transaction.
     */
    private void confirmSelection(final String paymentType, final PCard card) {
        String title;

        // PayPal purchases use their own title and message text. Both texts show the buy amount
        // and the offer value in dollars.
        if ("5".equals(paymentType)) {
            title = Strings.get(R.string.zcp_zone_cash_paypal_confirmation_title);
        } else {
            title = Strings.get(R.string.zcp_zone_cash_confirmation_title);
        }

        String ticket;

        if ("5".equals(paymentType)) {
            ticket = Strings.get(R.string.zco_paypal_buy_confirm,
                    ViewUtils.getDollarsFromCents(activityParams.getString("offerBuyAmount")),
                    ViewUtils.getDollarsFromCents(activityParams.getString("offerValue")));

        } else {
            ticket = Strings.get(R.string.zco_buy_confirm,
                    ViewUtils.getDollarsFromCents(activityParams.getString("offerBuyAmount")),
                    ViewUtils.getDollarsFromCents(activityParams.getString("offerValue")));
        }

        PDialog dialog = new PDialog(this, title, ticket, () -> purchaseZoneCashOffer(card), () -> ParkingSessionUtils.cancelTransaction(null));

        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    // Purchases the zone cash offer with the given card, or with PayPal when no card is given
    private void purchaseZoneCashOffer(PCard card) {
        final String paymentType = card != null ? "1" : "5";
        final String cardId = card != null ? card.getId() : null;
        // The fast pass flow takes the offer id from the launch parameters; the other flows use
        // the id read from the intent extras.
        String offerId = activityParams.getBoolean("fastPassFlow", false) ? activityParams.getString("offerid") : currentOfferId;

        Utils.purchaseZoneCashOffer(
                offerId,
                paymentType,
                cardId,
                activityParams.getString("buyamountincents"),
                activityParams.getString("rechargeamountincents"),
                jsonObject -> {
                    // In the fast pass flow, the purchase counts as confirmed only when the bought
                    // offer id appears among the returned zone cash methods. If it is not found,
                    // no message is shown.
                    if (activityParams.getBoolean("fastPassFlow", false)) {
                        try {
                            JSONArray availableOffers = jsonObject.getJSONObject("data")
                                    .getJSONObject("paymentmethods")
                                    .getJSONArray("zonecash");

                            for (int i = 0; i < availableOffers.length(); i++) {
                                if (availableOffers.getJSONObject(i)
                                        .getJSONObject("offer")
                                        .getString("id")
                                        .equals(activityParams.getString("offerid"))) {

                                    ViewUtils.alert(this, Strings.get(R.string.zcp_zone_cash_purchased_title),
                                            Strings.get(R.string.zcp_zone_cash_purchased_message,
                                                    ViewUtils.getDollarsFromCents(activityParams.getString("buyamountincents"))),
                                            () -> Router.goFromRoot(FastPassActivity.class));

                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ViewUtils.showApiErrorMessage();
                        }

                    } else {
                        // In the other flows, the caller is told of the success through the
                        // result, and this screen closes.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
    }

}
