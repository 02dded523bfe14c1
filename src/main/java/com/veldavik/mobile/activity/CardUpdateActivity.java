/*
 * Collects a new payment card, checks it on the device, and saves it through a three-call server
 * chain, then sends the user on according to the flow flags in activityParams. A save click runs
 * cardIsValid and then getPCITokens, which passes the first returned token to storeCard;
 * storeCard's card hash and type go to saveCard. saveCard's success handler picks the next step:
 * buying a zone cash offer, resetting the PIN, linking a wallet funding source, or returning the
 * card to the caller. Which fields show and which card brands are accepted come from the zone cash
 * offer when zoneCashData was supplied, and otherwise from the operator settings.
 */
package com.veldavik.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.i18n.ToggleSwitch;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.CardType;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.POperatorSettings;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that gathers card details; its result is RESULT_CANCELED unless a later step sets another
 * code.
 */
public class CardUpdateActivity extends PActivity {

    private EditText cardNameField;
    private EditText cardNumberTextBox;
    private EditText billingZipTextBox;
    private EditText cardHolderNameField;
    private EditText cardHolderEmailField;
    private EditText cvvTextBox;
    private Spinner monthSpinner;
    private Spinner yearSpinner;
    private ToggleSwitch saveCardToggleSwitch;
    private ToggleSwitch makeDefaultToggleSwitch;
    private CustomArrayAdapter<Integer> monthsAdapter;
    private CustomArrayAdapter<Integer> yearsAdapter;
    /**
     * Taken from the current zone when it has operator settings, otherwise from the app-wide ones;
     * set in onCreate before initComponents reads it.
     */
    private POperatorSettings operatorSettings;
    /**
     * Parsed from the zoneCashData parameter; when non-null, its offer flags replace
     * operatorSettings in every is*Enabled check and in getAcceptedCardTypes.
     */
    private PParkerZoneCash zoneCashAccount;
    /**
     * Set by the saveCard success handler to the saved card found in the server's response;
     * purchaseZoneCashOffer, setWalletFundingSource and returnCard read its id or pass it on.
     */
    private PCard newCard;

    private Button saveCardButton;

    private static final int MONTH_COUNT = 12;
    /**
     * With MONTH_COUNT this fixes the spinner ranges: months 1 to 12, and years from the current
     * year Y to Y+20 inclusive, 21 entries.
     */
    private static final int YEARS_AHEAD = 20;

    /**
     * Cleared while the watcher rewrites the card number, so the afterTextChanged call caused by
     * that setText does nothing.
     */
    private boolean textChangeGuard = true;

    /**
     * Reformats the card number as it is typed and fills in a friendly card name once the number
     * is a complete valid card.
     */
    private final TextWatcher onCardTextChangeListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0 && textChangeGuard) {
                // The type is detected from the leading digits, so formatting can start before the
                // number is complete.
                CardType cardType = CardType.fromBin(cardNumberTextBox.getText().toString());

                if (cardType.isValid()) {
                    // setText calls this watcher again; the flag stops that nested call from
                    // formatting a second time.
                    textChangeGuard = false;
                    cardNumberTextBox.setText(cardType.format());
                    textChangeGuard = true;
                    // Puts the cursor after the formatted text, because setText would otherwise
                    // leave it somewhere other than the end.
                    cardNumberTextBox.setSelection(cardType.format().length());
                }

                // A second lookup on the whole number decides whether the card is complete enough
                // to name.
                CardType validCardType = CardType.fromNumber(cardNumberTextBox.getText().toString());

                if (validCardType.isValid()) {
                    // The name is built from the card type and the last four digits, e.g. a number
                    // ending in 1111 gives a name carrying "1111".
                    cardNameField.setText(Strings.getCardFriendlyName(validCardType.getType(),
                            validCardType.getCardNumber().substring(validCardType.getCardNumber().length() - 4)));
                } else {
                    // Once the number stops being a valid card, any earlier friendly name is
                    // cleared so it can't describe the wrong card.
                    cardNameField.getText().clear();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_update);

        View parent = findViewById(R.id.parent);
        setupUI(parent);

        // Must run before initComponents, whose visibility checks read operatorSettings whenever
        // no zone cash account was given.
        getOperatorSettings();
        initComponents();
        // Default result; saveCard replaces it with RESULT_OK, and returnCard and
        // openPaymentMethodActivity with their own codes.
        setResult(Activity.RESULT_CANCELED);
    }

    private void getOperatorSettings() {
            if(Session.getZone() != null && Session.getZone().getOperatorSettings() != null) {
                operatorSettings = Session.getZone().getOperatorSettings();
            } else {
                // General OperatorSettings from the current operator config
                operatorSettings = MobileApp.getOperatorSettings();
            }
    }

    /**
     * Starts the card scanner with request code 117, which onActivityResult checks for; only the
     * expiry is required from the scan, not CVV or postal code.
     */
    private void initiateCardScan() {
        Intent scanIntent = new Intent(this, CardIOActivity.class);

        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);

        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);

        startActivityForResult(scanIntent, 117);
    }

    @Override
    public void navigateBack() {
        // A user sent here because no card was on file goes back through openPaymentMethodActivity
        // rather than simply closing.
        boolean isMissingCardOnFile = activityParams.getBoolean("missingCardOnFile", false);
       
        if (isMissingCardOnFile) {
            openPaymentMethodActivity();
        }
        else {
            finish();
        }
    }

    /**
     * Hands the saved card to the calling activity under the "card" extra with result code 112 and
     * closes.
     */
    private void returnCard(PCard newCard) {
        Intent returnIntent = new Intent();

        returnIntent.putExtra("card", newCard);
        setResult(112, returnIntent);
        
        finish();
    }

    public void onSaveButtonClick(View view) {
        // The button is disabled at once so a second tap can't start a duplicate save; each
        // validation or request failure path below turns it back on.
        runOnUiThread(() -> {
            saveCardButton.setEnabled(false);
        });

        if (cardIsValid()) {
            // In the zone cash signup flow the user first confirms the purchase amount, given in
            // cents and shown in dollars; "yes" starts the save chain and "no" re-enables the
            // button.
            if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
                String message = Strings.get(R.string.zcp_zone_cash_confirmation_message, ViewUtils.getDollarsFromCents(activityParams.getString("buyamountincents")), ViewUtils.getDollarsFromCents(activityParams.getString("buyamountincents")));

                PDialog pd = new PDialog(
                        this,
                        Strings.get(R.string.zcp_zone_cash_confirmation_title),
                        message,
                        this::getPCITokens,
                        ()-> {
                            runOnUiThread(() -> {
                                saveCardButton.setEnabled(true);
                            });
                        }
                );

                pd.setPositiveButtonText(Strings.get(R.string.yes));
                pd.setNegativeButtonText(Strings.get(R.string.no));
                pd.show();
            } else {
                getPCITokens();
            }
        } else {
            runOnUiThread(() -> {
                saveCardButton.setEnabled(true);
            });
        }
    }

    /**
     * Builds the form from the flow flags and settings; zoneCashAccount must be parsed first
     * because every is*Enabled call below depends on it.
     */
    private void initComponents() {
        // The side menu shows only when the screen was reached from a gated activity; otherwise a
        // back arrow shows instead.
        setMenuEnabled(activityParams.getBoolean("fromGatedActivity", false));
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backImageView), !menuEnabled);

        if (activityParams.getString("zoneCashData", null) != null) {
            try {
                // If zoneCashData is not valid JSON, zoneCashAccount stays null and operator
                // settings decide every field.
                zoneCashAccount = new PParkerZoneCash(new JSONObject(activityParams.getString("zoneCashData")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        cardNumberTextBox = findViewById(R.id.cardNumberTextBox);
        cardNumberTextBox.addTextChangedListener(onCardTextChangeListener);
        findViewById(R.id.scanButtonLayout).setOnClickListener((View view) -> {
            initiateCardScan();
        });
        setViewVisibility(findViewById(R.id.scanButtonLayout), isCardScanEnabled());

        monthSpinner = findViewById(R.id.monthSpinner);
        populateMonthSpinner();

        yearSpinner = findViewById(R.id.yearSpinner);
        populateYearSpinner();

        billingZipTextBox = findViewById(R.id.zipCodeTextBox);
        setViewVisibility(billingZipTextBox, isZipEnabled());
        setViewVisibility(findViewById(R.id.zipCodeTextView), isZipEnabled());

        cardHolderNameField = findViewById(R.id.cardHolderNameTextBox);
        setViewVisibility(cardHolderNameField, isCardHolderNameEnabled());
        setViewVisibility(findViewById(R.id.cardHolderNameLabel), isCardHolderNameEnabled());

        cardHolderEmailField = findViewById(R.id.cardHolderEmailTextBox);
        setViewVisibility(cardHolderEmailField, isCardHolderEmailEnabled());
        setViewVisibility(findViewById(R.id.cardHolderEmailLabel), isCardHolderEmailEnabled());

        cvvTextBox = findViewById(R.id.cvvTextBox);
        setViewVisibility(cvvTextBox, isCvvEnabled());
        setViewVisibility(findViewById(R.id.cvvTextLabel), isCvvEnabled());

        // When only one of zip and CVV is shown, that field gets weight 1 so it fills the shared
        // row alone.
        if (isZipEnabled() && !isCvvEnabled()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) billingZipTextBox.getLayoutParams();
            params.weight = 1.0f;
            billingZipTextBox.setLayoutParams(params);
        } else if (isCvvEnabled() && !isZipEnabled()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cvvTextBox.getLayoutParams();
            params.weight = 1.0f;
            cvvTextBox.setLayoutParams(params);
        }

        // Spacers are needed between the zip and CVV fields only when both are visible.
        setViewVisibility(findViewById(R.id.spacer), isZipEnabled() && isCvvEnabled());
        setViewVisibility(findViewById(R.id.label_spacer), isZipEnabled() && isCvvEnabled());

        ToggleSetting saveCardToggleSetting = findViewById(R.id.saveCardToggleSetting);
        // The save-card option is hidden in the PIN reset flow even when settings enable it.
        setViewVisibility(saveCardToggleSetting, isSaveCardEnabled() && !activityParams.getBoolean("isPinResetFlow", false));

        saveCardToggleSwitch = saveCardToggleSetting.getField();
        saveCardToggleSwitch.setEnabled(true);

        cardNameField = findViewById(R.id.cardNameTextBox);
        setViewVisibility(findViewById(R.id.friendlyCardNameView), isCardNameEnabled());


        ToggleSetting makeDefaultToggleSetting = findViewById(R.id.makeDefaultToggleSetting);
        // This visibility reads the whitelabel operator settings, not operatorSettings or the zone
        // cash offer.
        setViewVisibility(makeDefaultToggleSetting, Whitelabel.getOperatorSettings().isEnabled("use_default_card"));
        makeDefaultToggleSwitch = makeDefaultToggleSetting.getField();

        try {
            // Reads the cached payment methods to decide the default-card switch.
            JSONObject paymentMethods = new JSONObject(AppData.getString("PAYMENT_METHODS"));
            JSONArray cards = paymentMethods.getJSONArray("cards");

            // With no saved cards the new card is forced to be the default and the switch is
            // locked; otherwise it starts off and can be changed. If the cached JSON can't be
            // parsed, the switch keeps its layout state.
            if (cards.length() == 0) {
                makeDefaultToggleSwitch.toggle(true);
                makeDefaultToggleSwitch.setInputEnabled(false);
            } else {
                makeDefaultToggleSwitch.toggle(false);
                makeDefaultToggleSwitch.setInputEnabled(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        saveCardButton = findViewById(R.id.saveCardButton);

        // Header and button text depend on the flow: PIN reset without newCardOK asks the user to
        // confirm the card ending in confirmCardTail, and the zone-cash-only funding flow uses its
        // own title.
        if (activityParams.getBoolean("isPinResetFlow", false) && !activityParams.getBoolean("newCardOK", false)) {
            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.cau_confirm_window_title));
            ((TextView) findViewById(R.id.pinResetText)).setText(Strings.get(R.string.cau_pinreset_text, activityParams.getString("confirmCardTail", "")));
            findViewById(R.id.pinResetText).setVisibility(View.VISIBLE);
            findViewById(R.id.cardNumberTextView).setVisibility(View.GONE);
            saveCardButton.setText(Strings.get(R.string.cau_review_and_continue));
        } else if (activityParams.getBoolean("zcFundingSourceFlow", false) && operatorSettings.getWhitelabelZonecashOnlyPaymentMethod() == 1) {
            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.cau_window_title));
        } else {
            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.cau_add_window_title));
        }

        if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
            saveCardButton.setText(Strings.get(R.string.cau_review_and_continue));
        }

        ((LinearLayout) findViewById(R.id.ccIcons)).removeAllViews();

        // Adds one square icon per accepted card type, each one eighth of the screen width wide;
        // for example on a 1080-pixel-wide screen each icon is 135 by 135.
        for (int x = 0; x < getAcceptedCardTypes().length; x++) {
            int imgSize;

            ImageView img = new ImageView(getApplicationContext());
            LinearLayout.LayoutParams lp;

            imgSize = getApplicationContext().getResources().getDisplayMetrics().widthPixels/8;
            lp = new LinearLayout.LayoutParams(imgSize, imgSize);

            // Every icon except the last gets a right margin, so the row has no trailing gap.
            if (x < (getAcceptedCardTypes().length - 1)) {
                lp.rightMargin = (int) getResources().getDimension(R.dimen.accepted_card_type_images_margin_right);
            }

            img.setLayoutParams(lp);

            // Names are matched ignoring case; a type not listed here still adds an ImageView, but
            // with no image.
            if (getAcceptedCardTypes()[x].equalsIgnoreCase("Visa")) {
                img.setImageResource(R.drawable.card_visa);
            } else if (getAcceptedCardTypes()[x].equalsIgnoreCase("Discover")) {
                img.setImageResource(R.drawable.card_discover);
            } else if (getAcceptedCardTypes()[x].equalsIgnoreCase("Mastercard")) {
                img.setImageResource(R.drawable.card_mastercard);
            } else if (getAcceptedCardTypes()[x].equalsIgnoreCase("AmericanExpress")) {
                img.setImageResource(R.drawable.card_amex);
            }

            ((LinearLayout) findViewById(R.id.ccIcons)).addView(img);
        }
    }

    private void populateMonthSpinner() {
        List<Integer> monthList = buildNumberList(1, MONTH_COUNT);
        monthsAdapter = new CustomArrayAdapter<Integer>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, monthList);
        monthSpinner.setAdapter(monthsAdapter);
    }

    private void populateYearSpinner() {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        List<Integer> yearList = buildNumberList(currentYear, currentYear + YEARS_AHEAD);
        yearsAdapter = new CustomArrayAdapter<Integer>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, yearList);
        yearSpinner.setAdapter(yearsAdapter);
    }

    /**
     * Returns the integers from rangeStart to rangeEnd inclusive, e.g. (1, 12) gives 12 values; if
     * rangeStart is greater than rangeEnd the list is empty.
     */
    private List<Integer> buildNumberList(int rangeStart, int rangeEnd) {
        List<Integer> numList = new ArrayList<Integer>();
        for(int n = rangeStart; n <= rangeEnd; ++n) {
            numList.add(n);
        }
        return numList;
    }

    /**
     * Checks run in a fixed order and only the first failure is reported, with an alert; optional
     * fields are checked only when their setting shows them.
     */
    private boolean cardIsValid() {
        String cardNumber = cardNumberTextBox.getText().toString();
        String expMonth = monthSpinner.getSelectedItem().toString();
        String expYear = yearSpinner.getSelectedItem().toString();
        String zipCode = billingZipTextBox.getText().toString();
        String cardCvv = cvvTextBox.getText().toString();

        if (!CardType.fromNumber(cardNumber).isValid()) {
            ViewUtils.alert(this, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_invalid_card_message));
            return false;
        } else if (!Arrays.asList(getAcceptedCardTypes()).contains(CardType.fromNumber(cardNumber).getOperatorSetting())) {
            ViewUtils.alert(this, Strings.get(R.string.cpa_card_not_accepted_title), Strings.get(R.string.cpa_card_not_accepted, StringUtils.join(getAcceptedCardTypes(), ", ")));

            return false;
        } else if (Integer.parseInt(expYear) <= Calendar.getInstance().get(Calendar.YEAR) && Integer.parseInt(expMonth) < Calendar.getInstance().get(Calendar.MONTH) + 1) {
            ViewUtils.alert(this, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_expiration_off));

            return false;
        } else if (isZipEnabled() && (zipCode.length() < 2 || zipCode.length() > 16)) {
            ViewUtils.alert(this, Strings.get(R.string.pa_invalid_zip_title), Strings.get(R.string.pa_invalid_zip));

            return false;
        } else if (isCvvEnabled() && !validateCvv(cardNumber, cardCvv)) {
            ViewUtils.alert(this, Strings.get(R.string.pa_invalid_cvv_title), Strings.get(R.string.pa_invalid_cvv));

            return false;
        } else if (isCardHolderNameEnabled() && !isCardHolderNameValid(cardHolderNameField)) {
            ViewUtils.alert(this, Strings.get(R.string.pa_invalid_name_title), Strings.get(R.string.pa_invalid_name));

            return false;
        } else if (isCardHolderEmailEnabled() && !isCardHolderEmailValid(cardHolderEmailField)) {
            ViewUtils.alert(this, Strings.get(R.string.pa_invalid_email_title), Strings.get(R.string.pa_invalid_email));

            return false;
        } else {
            return true;
        }
    }

    /**
     * The CVV pattern depends on the detected card type; find() passes when the pattern matches
     * anywhere in the input unless the pattern itself is anchored.
     */
    private boolean validateCvv(String cardNumber, String cvv) {
        String cvvRegex = CardType.fromNumber(cardNumber).getCvvRegex();
        return Pattern.compile(cvvRegex).matcher(cvv).find();
    }

    /**
     * Only non-emptiness is required for the holder name; isCardHolderEmailValid below does the
     * same for the email.
     */
    private boolean isCardHolderNameValid(EditText cardHolderNameField) {
        return cardHolderNameField.length() > 0;
    }

    private boolean isCardHolderEmailValid(EditText cardHolderEmailField) {
        return cardHolderEmailField.length() > 0;
    }

    /**
     * First step of the save chain: the spinner shows a charging message in the signup flow and a
     * saving message otherwise; the first token returned is handed to storeCard.
     */
    private void getPCITokens() {
        if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
            showSpinner(Strings.get(R.string.cau_charging_card));
        } else {
            showSpinner(Strings.get(R.string.saving));
        }

        PRestService.getPCITokens(response1 -> {
            try {
                String tokens = response1.getJSONObject("data").getJSONArray("tokens").get(0).toString();

                storeCard(tokens);
            } catch (JSONException e) {
                e.printStackTrace();
                hideSpinner();
                ViewUtils.showApiErrorMessage();
            }
        }, error -> {
            // On request failure the button is re-enabled so the user can retry.
            hideSpinner();
            runOnUiThread(() -> {
                saveCardButton.setEnabled(true);
            });
            ViewUtils.showApiErrorMessage(error);
        });
    }

    /**
     * Second step: sends the raw card data with the token and takes back a card hash and type,
     * which saveCard needs.
     */
    private void storeCard(String token) {
        HashMap<String, String> pciTokens = new HashMap<String, String>() {{
            put("accessToken", token);
            // Spaces and formatting from the watcher are removed before the number is sent.
            put("cardNumber", CardType.deformat(cardNumberTextBox.getText().toString()));
            put("customerId", AppData.getString("PARKER_ID"));

            // CVV and zip are sent only when their fields are shown.
            if (isCvvEnabled()) {
                put("cvv", cvvTextBox.getText().toString());
            }

            put("expMonth", monthSpinner.getSelectedItem().toString());
            put("expYear", yearSpinner.getSelectedItem().toString());

            if (isZipEnabled()) {
                put("zipCode", billingZipTextBox.getText().toString());
            }
        }};

        PRestService.storeCard(pciTokens, response2 -> {
            try {
                // The response's data field holds a JSON string here, so it is parsed again before
                // reading cardhash and cardtype.
                JSONObject data = new JSONObject(response2.getString("data"));

                String cardHash = data.getString("cardhash");
                String cardType = data.getString("cardtype");

                saveCard(cardHash, cardType);
            } catch (JSONException e) {
                e.printStackTrace();
                hideSpinner();
                ViewUtils.showApiErrorMessage();
            }
        }, error -> {
            hideSpinner();
            runOnUiThread(() -> {
                saveCardButton.setEnabled(true);
            });
            ViewUtils.showApiErrorMessage(error, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_invalid_card_error));
        }, error -> {
            hideSpinner();
            runOnUiThread(() -> {
                saveCardButton.setEnabled(true);
            });
            ViewUtils.showApiErrorMessage(error);
        });
    }

    /**
     * Last step: registers the card with the server under the hash from storeCard, plus display
     * and policy fields, then routes on success.
     */
    private void saveCard(String cardHash, String cardType) {
        String cardNumber = CardType.deformat(cardNumberTextBox.getText().toString());

        HashMap<String, String> cardData = new HashMap<String, String>() {{
            put("cardHash", cardHash);
            put("cardName", cardNameField.getText().toString());
            // For a deformatted number "4111111111111111", bin is "411111" and cardTail is "1111";
            // this needs at least six digits, which cardIsValid enforced.
            put("bin", cardNumber.substring(0, 6));
            put("cardTail", cardNumber.substring(cardNumber.length() - 4));
            put("cardType", cardType);
            put("cvv", cvvTextBox.getText().toString());
            put("expMonth", monthSpinner.getSelectedItem().toString());
            put("expYear", yearSpinner.getSelectedItem().toString());
            // Multiple cards are allowed unless the operator uses zone cash as its only payment
            // method.
            put("multipleCardSupport", (operatorSettings.getWhitelabelZonecashOnlyPaymentMethod() != 1) ? "1" : "0");
            put("resetPin", activityParams.getBoolean("isPinResetFlow", false) ? "1" : "0");
            put("useOnce", saveCardToggleSwitch.isEnabled() ? "0" : "1");
            put("makeDefault", makeDefaultToggleSwitch.isEnabled() ? "1" : "0");
            // Unlike storeCard, CVV and zip are sent here whether or not their fields are shown,
            // so hidden fields send their current text, which may be empty.
            put("zipCode", billingZipTextBox.getText().toString());

            if (isCardHolderNameEnabled()) {
                put("cardHolderName", cardHolderNameField.getText().toString());
            }

            if (isCardHolderEmailEnabled()) {
                put("cardHolderEmail", cardHolderEmailField.getText().toString());
            }
        }};

        PRestService.saveCard(cardData, response -> {
            hideSpinner();

            try {
                JSONObject data = response.getJSONObject("data");
                JSONArray cards = data.getJSONObject("paymentmethods").getJSONArray("cards");
                // The saved card is found by matching cardid in the returned card list; if nothing
                // matches, newCard keeps its previous value.
                for (int x = 0; x < cards.length(); x++) {
                    if (cards.getJSONObject(x).getString("cardid").equals(data.getString("cardid"))) {
                        newCard = new PCard(cards.getJSONObject(x));
                    }
                }

                // The first matching flag wins: offer purchase, PIN reset, missing card on file, a
                // redirect back to payment, funding a wallet, returning the card, and otherwise
                // going back.
                setResult(Activity.RESULT_OK);
                Session.setParkerHasSetCard(true);

                if (activityParams.getBoolean("whitelabelsignupzonecash", false) || activityParams.getBoolean("fastPassFlow", false)) {
                    purchaseZoneCashOffer();
                } else if (activityParams.getBoolean("isPinResetFlow", false)) {
                    ViewUtils.alert(
                            this, Strings.get(R.string.success),
                            Strings.get(R.string.pa_success_message),
                            () -> {
                                Router.goFromRoot(CreatePinActivity.class, new HashMap<String, Object>() {{
                                    put("isPinResetFlow", true);
                                }});
                            }
                    );
                } else if (activityParams.getBoolean("missingCardOnFile", false)) {
                    openPaymentMethodActivity();
                } else if (Session.getRedirectBackTo() != null &&
                        Session.getRedirectBackTo().equals("PaymentActivity")) {
                    // The redirect is cleared before leaving so later saves don't follow it again.
                    Session.setRedirectBackTo(null);
                    openPaymentMethodActivity();
                } else if (activityParams.getBoolean("newOfferCardFlow", false)) {
                    setWalletFundingSource();
                } else if (activityParams.getBoolean("paymentFlow", false)) {
                    returnCard(newCard);
                } else {
                    navigateBack();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, error -> {
            hideSpinner();
            runOnUiThread(() -> {
                saveCardButton.setEnabled(true);
            });
            try {
                // Known error codes get specific messages (invalid card, code 205 with the
                // active-session message, declined); any other error shows the server's message. A
                // missing errorcode skips straight to that fallback.
                if (!error.isNull("errorcode") && error.getInt("errorcode") == PRestService.StatusCodes.INVALID_CARD) {
                    ViewUtils.alert(this, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_invalid_card_error));
                } else if (!error.isNull("errorcode") && error.getInt("errorcode") == 205) {
                    ViewUtils.alert(this, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_active_session_error));
                } else if (!error.isNull("errorcode") && error.getInt("errorcode") == PRestService.StatusCodes.DECLINED) {
                    ViewUtils.alert(this, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_amex_error_message));
                } else  {
                    ViewUtils.showApiErrorMessage(error);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, error -> {
            hideSpinner();
            runOnUiThread(() -> {
                saveCardButton.setEnabled(true);
            });
            ViewUtils.showApiErrorMessage(error);
        });
    }

    /**
     * Buys the selected offer with the new card, billing type "1", using the buy and recharge
     * amounts in cents from activityParams.
     */
    private void purchaseZoneCashOffer() {
        Utils.purchaseZoneCashOffer(
                activityParams.getString("offerid"),
                "1",
                newCard.getId(),
                activityParams.getString("buyamountincents"),
                activityParams.getString("rechargeamountincents"),
                response -> {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray zcAccounts = data.getJSONObject("paymentmethods").getJSONArray("zonecash");

                        for (int x = 0; x < zcAccounts.length(); x++) {
                            // Only the zone cash account whose offer id equals the purchased
                            // offerid is stored in the session; the loop stops at the first match.
                            if (zcAccounts.getJSONObject(x).getJSONObject("offer").getString("id").equals(activityParams.getString("offerid"))) {
                                Session.setWhitelabelZoneCashAccount(new PParkerZoneCash(zcAccounts.getJSONObject(x)));

                                ViewUtils.alert(this, Strings.get(R.string.zcp_zone_cash_purchased_title), Strings.get(R.string.zcp_zone_cash_purchased_message, ViewUtils.getDollarsFromCents(activityParams.getString("buyamountincents"))), () -> {
                                    // After the purchase alert, signup marks the user logged in
                                    // and enters the zone, while the fast pass flow restarts from
                                    // FastPassActivity.
                                    if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
                                        AppData.setBoolean("USER_IS_LOGGED_IN", true);
                                        Utils.goToZoneEntry();
                                    } else if (activityParams.getBoolean("fastPassFlow", false)) {
                                        Router.goFromRoot(FastPassActivity.class);
                                    }
                                });

                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
        });
    }

    /**
     * Needs zoneCashAccount to be set, so it is reached only from setWalletFundingSource;
     * fastPassFundingFlow is passed on as fastPassFlow.
     */
    private void openZoneCashDetailActivity() {
        Intent intent = new Intent(this, ZoneCashDetailActivity.class);

        intent.putExtra("zoneCashAccountId", zoneCashAccount.getId());
        intent.putExtra("fastPassFlow", activityParams.getBoolean("fastPassFundingFlow", false));

        if (activityParams.getBoolean("skipZoneCashList", false)) {
            intent.putExtra("skipZoneCashList", true);
        }

        startActivity(intent);
        finish();
    }

    /**
     * Makes the new card, billing type "1", the funding source of the given zone cash account,
     * then opens that account's detail screen.
     */
    private void setWalletFundingSource() {
        showSpinner(Strings.get(R.string.loading));

        PRestService.changeZoneCashFundingSource(
                new HashMap<String, String>() {{
                    put("zoneCashId", zoneCashAccount.getId());
                    put("billingTypeId", "1");
                    put("cardId", newCard.getId());
                }},
                response -> { // success
                    hideSpinner();

                    // With zone cash as the only payment method, the session's whitelabel account
                    // is updated to this account before leaving.
                    if (operatorSettings.getWhitelabelZonecashOnlyPaymentMethod() == 1) {
                        Session.setWhitelabelZoneCashAccount(zoneCashAccount);
                    }

                    openZoneCashDetailActivity();
                },
                error -> { // failure
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(error);
                }
        );
    }

    /**
     * After a declined transaction the payment method screen is opened again; otherwise the caller
     * gets result code 114. Both paths close this screen.
     */
    private void openPaymentMethodActivity() {
        if (activityParams.getBoolean("declinedCardTransaction", false)) {
            startActivity(new Intent(this, PaymentMethodActivity.class).putExtra("declinedCardTransaction", true));
        } else {
            setResult(114, new Intent());
        }

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only scan results for request 117 that carry scan data are applied; a cancelled scan
        // leaves the form unchanged.
        if (requestCode == 117 && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

            String resultStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";
            // Setting the number runs the text watcher, which formats it and may set a name; the
            // friendly name is set again below from the scanner's own card type.
            cardNumberTextBox.setText(scanResult.getFormattedCardNumber());

            if (scanResult.isExpiryValid()) {
                resultStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
                // Spinner positions come from the adapters, so the scanned month and year select
                // the matching list entries.
                monthSpinner.setSelection(monthsAdapter.getPosition(scanResult.expiryMonth));
                yearSpinner.setSelection(yearsAdapter.getPosition(scanResult.expiryYear));
            }

            if (scanResult.cvv != null) {
                // Never log or display a CVV
                resultStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
            }

            if (scanResult.postalCode != null) {
                resultStr += "Postal Code: " + scanResult.postalCode + "\n";
                billingZipTextBox.setText(scanResult.postalCode);
            }

            cardNameField.setText(Strings.getCardFriendlyName(scanResult.getCardType().name, scanResult.getLastFourDigitsOfCardNumber()));

            // Only the redacted number, expiry, CVV length and postal code go into the log line.
            PLog.i("SCAN RESULT " + resultStr);
            PLog.i("CARD TYPE " + scanResult.getCardType());
        }
    }

    public void onPrivacyClick(View view) {
        Router.go(PrivacyActivity.class);
    }

    /**
     * Offer settings win whenever a zone cash account was given; each is*Enabled method below
     * picks its source the same way.
     */
    private String[] getAcceptedCardTypes() {
        if (zoneCashAccount != null)
            return zoneCashAccount.getOfferAcceptedCardTypes();
        else
            return operatorSettings.getAcceptedCardTypes();
    }

    private boolean isZipEnabled() {
        if (zoneCashAccount != null)
            return zoneCashAccount.isOfferZipEnabled();
        else
            return operatorSettings.isZipEnabled() == 1;
    }

    private boolean isCvvEnabled() {
        if (zoneCashAccount != null)
            return zoneCashAccount.isOfferCvvEnabled();
        else
            return operatorSettings.getCvvEnabled() == 1;
    }

    private boolean isSaveCardEnabled() {
        if (zoneCashAccount != null)
            return zoneCashAccount.isOfferSaveCardEnabled();
        else
            return operatorSettings.getSaveCardEnabled() == 1;
    }

    private boolean isCardNameEnabled() {
        if (zoneCashAccount != null)
            return zoneCashAccount.isOfferCardNameEnabled();
        else
            return operatorSettings.getWhitelabelDisableCardFriendlyName() != 1;
    }

    private boolean isCardScanEnabled() {
        if (zoneCashAccount != null)
            return zoneCashAccount.isOfferCardScaneEnabled();
        else
            return operatorSettings.getCardScanEnabled() == 1;
    }

    private boolean isCardHolderNameEnabled() {
        if (zoneCashAccount != null)
            return zoneCashAccount.isOfferCardHolderNameEnabled();
        else
            return operatorSettings.isCardHolderNameEnabled() == 1;
    }

    private boolean isCardHolderEmailEnabled() {
        if (zoneCashAccount != null)
            return zoneCashAccount.isOfferCardHolderEmailEnabled();
        else
            return operatorSettings.isCardHolderEmailEnabled() == 1;
    }
}
