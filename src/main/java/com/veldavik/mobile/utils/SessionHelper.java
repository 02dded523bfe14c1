/*
 * Runs the start and extend flows for a parking session. Each flow asks the server for a rate
 * quote on a background thread, then moves to the UI thread to show confirmation dialogs. After
 * the user confirms, the start flow opens SessionActivity and the extend flow sends the extension
 * request. startParking takes a snapshot of zone, exit time and billing type from Session and
 * chooses a gated quote, a duration quote or a date-time quote. The quoted total feeds
 * createPaymentJSON, which stores the payment options in Session. An extension runs through one of
 * the calculateExtensionRate methods, then parseCalculateRateResponse, confirmExtension and
 * extendParkingConfirmed; the last of these branches on the extendSecs value stored earlier. Card,
 * zone cash and offer ids must be set through the setters before a quote, because the request or
 * the payment JSON reads them.
 */
package com.veldavik.mobile.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.PaymentMethodActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionHelper {

	/**
	 * Static, so every SessionHelper instance shares this value; it is set to null after an
	 * extension succeeds.
	 */
	private static String transactionUuid;
	public static final int ADD_PAYMENT_CARD = 112;
	public static final int PICK_CARD = 114;
	public static final int PICK_ZONE_CASH = 115;
	public static final int SCAN_CARD = 117;
	public static final int UPDATE_VEHICLE = 121;
	public static final int ADD_PAYPAL = 123;
	public static final int ADD_PAYPAL_SUCCESS = 124;
	public static final int ADD_PAYPAL_CANCELED = 125;
	public static final int ADD_PAYPAL_ERROR = 126;
	public static final int PICK_FAMILY = 129;

	private Context context;
	private Activity activity;
	private PSession currentSession;
	private ProgressDialog calculateFeeDialog;
	private ProgressDialog extendParkingDialog;
	/**
	 * A positive value means extendParkingConfirmed extends by this many seconds. Zero, as set by
	 * calculateExtensionRateByDateTime, means it extends to exitTime.
	 */
	private int extendSecs;
	private String billingtypeid;
	private String zoneIdToCalculateRate;
	private int logOffSeconds;
	/**
	 * startParking fills this from Session, and calculateExtensionRateByDateTime overwrites it;
	 * extendParkingConfirmed formats it in the date-time case.
	 */
	private Date exitTime;
	private PZone zone;

	/**
	 * startParking resets this array, and createPaymentJSON appends to it. extendParkingConfirmed
	 * sends whatever it holds when extending by exit time.
	 */
	private JSONArray paymentOptionsArray = new JSONArray();
	private String cardId = null;
	private String zoneCashId = null;
	private String offerId = null;
	/**
	 * Static and shared between instances. startParking sets the zone cash billing type to "5"
	 * when this offer has a PayPal id, and to "1" otherwise.
	 */
	private static PParkerZoneCash pickedOffer;
	/**
	 * When true, the start confirmation gets a neutral change-payment-method button and stacked
	 * buttons, and its yes/no buttons are not swapped.
	 */
	private boolean usingDefaultCard = false;

	/**
	 * init builds both progress dialogs from the given context, so each instance starts with ready
	 * dialogs.
	 */
	public SessionHelper(Context context, Activity activity) {
		super();

		this.context = context;
		this.activity = activity;

		init();
	}

	public static String getTransactionUuid() {
		return transactionUuid;
	}

	public static void setTransactionUuid(String uuidIn) {
		transactionUuid = uuidIn;
	}

	public static PParkerZoneCash getPickedOffer() {
		return pickedOffer;
	}

	public static void setPickedOffer(PParkerZoneCash offer) {
		pickedOffer = offer;
	}

	/**
	 * Rebinds the helper to a new screen and rebuilds the progress dialogs so that they belong to
	 * the new context.
	 */
	public void setParams(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
		init();
	}

	private void init() {
		calculateFeeDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.dpa_retrieve_rate));
		extendParkingDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.sa_extending_session));
	}

	/**
	 * Starts the start-parking flow. Values are read from Session once per call. The request
	 * threads, however, read the plate, space, entry time and family fields from Session when they
	 * run.
	 */
	public void startParking() {
		paymentOptionsArray = new JSONArray();

		logOffSeconds = Session.getLogOffTimeInSeconds();
		exitTime = Session.getExitTime();
		zone = Session.getZone();
		billingtypeid = Session.getBillingTypeId();
		String validationCode = Session.getValidationCode();
		// With no zone, an empty zone id is sent to the rate request.
		zoneIdToCalculateRate = zone != null ? zone.getZoneId() : "";

		if (getPickedOffer() != null && getPickedOffer().getPaypalId() != null) {
			Session.setZCBillingType("5");
		} else {
			Session.setZCBillingType("1");
		}
		// A gated zone skips the rate request, so the payment options carry a total of "0". The
		// confirmation text then comes from GatedSessionController's items, and no zone cash
		// recharge is asked for.
		if (zone != null && zone.getZoneTypeId().equals("1")) {
			//if zone is a gate, just by-pass the normal flow and request quote.
			createPaymentJSON("0");
			ParkingSessionUtils.quoteGatedParking(() -> {
				showConfirmationMessage(Strings.get(R.string.gated_session_confirmation_dialog_title), PConfirmationItem.messageBuilder(GatedSessionController.getInstance().getConfirmationItems()), false);
			});
		} else if (logOffSeconds != 0) {
			Log.v("Weber", "logoffseconds");
			calculateRate(logOffSeconds, validationCode);
		} else {
			Log.v("Weber", "datetime");
			calculateRateByDateTime(exitTime, validationCode);
		}
	}

	private void calculateRate(int seconds, String validationCode) {
		// A fresh dialog is made on each call, including retries, and is stored in the field so
		// that dismissDialogue closes the one showing now.
		calculateFeeDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.dpa_retrieve_rate));
		calculateFeeDialog.show();

		// The network call runs off the UI thread; parseResponse moves its work back onto the UI
		// thread through the activity.
		new Thread(() -> {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("zoneid", zoneIdToCalculateRate);
			params.put("durationinsecs", Integer.toString(seconds));
			params.put("licenseplatenumber", Session.getLicensePlateNumber());
			params.put("stateabbreviation", Session.getLicensePlateState());
			params.put("spacenumber", Session.getSpaceNumber());
			// A new SimpleDateFormat is created inside the thread, since that class is not
			// thread-safe. The pattern sends local wall-clock time with US-locale digits.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			params.put("entrytime", fmt.format(Session.getEntryTime()));
			params.put("billingtype_id", billingtypeid);

			// An empty or null validation code is left out of the request entirely.
			if (validationCode != null && !"".equals(validationCode)) {
				params.put("validationcode", validationCode);
			}
			if (cardId != null) {
				params.put("cardid", cardId);
			}
			if (zoneCashId != null) {
				params.put("zonecashid", zoneCashId);
			}
			if (Session.isPayingWithFamily()) {
				params.put("familyAccountId", Session.getCurrentFamilyId());
			}

			PResponse response = PRestService.calculateRate(params);

			// A retry is offered only when the white label enables it and the response has an
			// "error" key. A retry calls this method again with the same arguments on a new
			// thread. Any other response, including a null body, goes to parseResponse.
			if (Whitelabel.getShowRetryButton() && isApiFailure(response.response)) {
				dismissDialogue();
				ViewUtils.showRetryDialogue(context, () -> calculateRate(seconds, validationCode), ViewUtils::resetRetryButtonClickCount);
			} else {
				parseResponse(response);
			}
		}).start();
	}

	/**
	 * Works like calculateRate, but sends an exit time in place of a duration.
	 */
	private void calculateRateByDateTime(final Date exitDateTime, String validationCode) {
		calculateFeeDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.dpa_retrieve_rate));
		calculateFeeDialog.show();

		new Thread(() -> {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("zoneid", zoneIdToCalculateRate);
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			params.put("exittime", fmt.format(exitDateTime));
			params.put("entrytime", fmt.format(Session.getEntryTime()));
			params.put("licenseplatenumber", Session.getLicensePlateNumber());
			params.put("stateabbreviation", Session.getLicensePlateState());
			params.put("spacenumber", Session.getSpaceNumber());
			params.put("billingtype_id", billingtypeid);
			if (cardId != null) {
				params.put("cardid", cardId);
			}
			if (zoneCashId != null) {
				params.put("zonecashid", zoneCashId);
			}
			if (validationCode != null && !"".equals(validationCode)) {
				params.put("validationcode", validationCode);
			}
			if (Session.isPayingWithFamily()) {
				params.put("familyAccountId", Session.getCurrentFamilyId());
			}

			PResponse response = PRestService.calculateRateByDateTime(params);

			if (Whitelabel.getShowRetryButton() && isApiFailure(response.response)) {
				dismissDialogue();
				ViewUtils.showRetryDialogue(context, () -> calculateRateByDateTime(exitDateTime, validationCode), ViewUtils::resetRetryButtonClickCount);
			} else {
				parseResponse(response);
			}
		}).start();
	}

	/**
	 * If there are additional data items to display, the app will use this in showConfirmationMessage.
	 */
	private void parseResponse(PResponse response) {
		// When data is missing or its text is "null", the progress dialog is still dismissed but
		// nothing else is shown.
		activity.runOnUiThread(() -> {
			try {
				dismissDialogue();
			} catch (Exception e) {
				e.printStackTrace();
			}

			JSONObject res = response.response;
			if (res != null && res.has("data") && !res.optString("data").equals("null")) {
				String message;
				// Assumes "data" holds a JSON object once the guard above has passed.
				JSONObject data = (JSONObject) res.opt("data");
				int totalCents = 0, amountincents = 0;
				boolean zoneCashRechargeRequired = false;

				// A "1" flag stops here, before any payment options are built or any confirmation
				// is shown.
				if (data.has("insufficientvalidationfunds") && "1".equals(data.optString("insufficientvalidationfunds"))) {
					showInsufficientFundsMessage();
					return;
				}

				try {
					// The server's entry time replaces the value in Session; if parsing fails, the
					// old value stays.
					Session.setEntryTime(Utils.parseDateTime(data.optString("entrytime")));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				JSONArray additionalInfo = data.optJSONArray("confirmationitems");
				if (Whitelabel.isFleetApp()) {
					additionalInfo = PConfirmationItem.mergePendingSessionAdditionalInfo(additionalInfo);
				}

				message = PConfirmationItem.messageBuilder(additionalInfo);
				message = Strings.isPresent(R.string.csa_confirm_header) ? Strings.get(R.string.csa_confirm_header) + "\n\n" + message : message;

				// The total stays 0 unless a zone exists and the rate is positive. Example: a rate
				// of 250 plus a conveniencefeeincents of 35 gives 285. If that key is absent, the
				// zone's mobile use fee is added instead.
				if (zone != null && data.optInt("rateincents") > 0 ) {
					
					int providerFee = zone.getMobileUseFeeInCents();
					if (data.has("conveniencefeeincents")) {
						providerFee = data.optInt("conveniencefeeincents"); //merchant fee.
					}
					amountincents = providerFee + data.optInt("rateincents");
					totalCents = amountincents;// this is total parking session fees in cents.
				}
				
				// Payment options are built even when the total is 0, so Session always holds
				// options after a quote that returned data.
				createPaymentJSON("" +  totalCents);

				if (data.optInt("zonecashrechargerequired") > 0) {
					zoneCashRechargeRequired = true;
				}

				showConfirmationMessage(Strings.get(R.string.csa_please_confirm), message, zoneCashRechargeRequired);
			}
		});
	}

	private void dismissDialogue() {
		if (calculateFeeDialog != null && calculateFeeDialog.isShowing()) {
			calculateFeeDialog.dismiss();
		}
	}

	private void showInsufficientFundsMessage() {
		if (!activity.isFinishing()) {
			ViewUtils.alert(activity,
					Strings.get(R.string.vw_code_insufficient_funds_title),
					Strings.get(R.string.vw_code_insufficient_funds_message));
		}
	}

	/**
	 * Returns without showing anything when Session has no zone. The default-card variant sends
	 * decline to onRateDialogDismiss and adds a button that opens the payment method screen. The
	 * other variant cancels the transaction directly on decline.
	 */
	private void showConfirmationMessage(String title, String message, final boolean zoneCashRechargeRequired) {
		PZone zoneInfoIn = Session.getZone();
		if (zoneInfoIn == null) {
			return;
		}
		boolean isGated = zoneInfoIn.getZoneTypeId().equals("1");

		final PDialog dialog;
		if (usingDefaultCard) {
			dialog = new PDialog(
					activity, title, message,
					() -> confirmRecharge(zoneCashRechargeRequired, isGated),
					this::onRateDialogDismiss,
					() -> {
						usingDefaultCard = false;
						Router.go(PaymentMethodActivity.class);
					}
			);
			dialog.setNeutralButtonText(Strings.get(R.string.csa_change_payment_method));
		} else {
			dialog = new PDialog(
					activity, title, message,
					() -> confirmRecharge(zoneCashRechargeRequired, isGated),
					() -> ParkingSessionUtils.cancelTransaction(currentSession)
			);
		}
		// Closing the dialog without a button also runs onRateDialogDismiss.
		dialog.setDismissListener(this::onRateDialogDismiss);

		// Gated zones use their own button labels; yes/no are swapped only for non-gated zones
		// without the default card.
		dialog.setShouldStackButtons(isGated || usingDefaultCard);
		if (isGated) {
			dialog.setPositiveButtonText(Strings.get(R.string.gated_session_confirmation_dialog_button_positive));
			dialog.setNegativeButtonText(Strings.get(R.string.gated_session_confirmation_dialog_button_negative));
		} else {
			dialog.setPositiveButtonText(Strings.get(R.string.yes));
			dialog.setNegativeButtonText(Strings.get(R.string.no));
			if (!usingDefaultCard) {
				dialog.setShouldSwapYesNoButtons();
			}
		}

		// For nonstandard zones, the category name is added to the title and the message, and the
		// title is recolored when an override color is nonzero.
		if (zoneInfoIn.getNonstandardAttributes() != null) {
			dialog.setTitle(Strings.get(R.string.nonstandard_zone_confirmation_title, zoneInfoIn.getNonstandardAttributes().getCategoryName()));
			dialog.setMessage(dialog.getMessage() + "\n\n" + Strings.get(R.string.nonstandard_zone_confirmation_message, zoneInfoIn.getNonstandardAttributes().getCategoryName()));
			if (zoneInfoIn.getNonstandardAttributes().getOverrideColor() != 0) {
				dialog.setTitleTextColor(zoneInfoIn.getNonstandardAttributes().getOverrideColor());
			}
		}

		dialog.show();
	}

	/**
	 * If a recharge is needed, a second confirmation is shown before the session starts; otherwise
	 * the session starts at once. A null zone cash billing type counts as "1", and any other type
	 * keeps the default zone cash texts.
	 */
	private void confirmRecharge(boolean zoneCashRechargeRequired, boolean isGated) {
		if (zoneCashRechargeRequired) {
			String message = Strings.get(R.string.zcp_zone_cash_confirmation_message);
			String title = Strings.get(R.string.zcp_zone_cash_confirmation_title);
			String zcBillingType = Session.getZCBillingType() != null ? Session.getZCBillingType() : "1";
			switch (zcBillingType){
				case "1":
					title = Strings.get(R.string.zcp_zone_cash_confirmation_title);
					message = Strings.get(R.string.zcp_zone_cash_parking_confirmation_message);
					break;
				case "5":
					title = Strings.get(R.string.zcp_confirm_paypal_charge_title);
					message = Strings.get(R.string.zcp_confirm_paypal_charge_message);
					break;
			}

			final PDialog dialog = new PDialog(
					activity, title, message,
					() -> {
						// Session is updated before openSessionActivity, which also finishes the
						// current activity.
						Session.setDurationInSeconds(logOffSeconds);
						Session.setStartParking(true);
						openSessionActivity();
					},
					this::onRateDialogDismiss);
			dialog.setPositiveButtonText(Strings.get(R.string.yes));
			dialog.setNegativeButtonText(Strings.get(R.string.no));
			if (!isGated && !usingDefaultCard) {
				dialog.setShouldSwapYesNoButtons();
			}
			dialog.setDismissListener(this::onRateDialogDismiss);
			dialog.show();
		} else {
			Session.setDurationInSeconds(logOffSeconds);
			Session.setStartParking(true);
			openSessionActivity();
		}
	}

	/**
	 * During a renew attempt, dismissing a dialog leaves the transaction in place; otherwise it is
	 * cancelled.
	 */
	private void onRateDialogDismiss() {
		if (!Session.isRenewParkingAttempt()) {
			ParkingSessionUtils.cancelTransaction(currentSession);
		}
	}

	/**
	 * Billing types "1" to "5" each append exactly one payment object. Any other type appends
	 * nothing, but the array is still logged and stored.
	 */
	private void createPaymentJSON(String itemTotalString) {
		switch (Session.getBillingTypeId()) {
			case "1" :
				// send the card.
				getPaymentJSON(Session.getBillingTypeId(), itemTotalString, "0", null, null, getCardId());
				break;

			case "2":
				// family wallet payments carry the family account id and a family wallet flag.
				if (Session.isPayingWithFamily()) {
					getPaymentJSONFamily(Session.getBillingTypeId(), itemTotalString, getZoneCashId());
				} else {
					// A non-family type "2" payment carries the chosen offer and zone cash ids.
					// The card, validation, PayPal-style and "4" types send offer "0".
					getPaymentJSON(Session.getBillingTypeId(), itemTotalString, getOfferId(), null, getZoneCashId(), null);
				}
			break;
			case "3":
				getPaymentJSON(Session.getBillingTypeId(), itemTotalString, "0", Session.getValidationCode(), null, null);
			break;
			case "4":
				getPaymentJSON(Session.getBillingTypeId(), itemTotalString, "0", null, null, null);
			break;
			case "5":
				getPaymentJSON(Session.getBillingTypeId(), itemTotalString, "0", null, null, null);
				break;

		}
		PLog.i("payment options = " + paymentOptionsArray.toString());

		// The options are stored in Session as a JSON string.
		Session.setPaymentOptions(paymentOptionsArray.toString());
	}

	/**
	 * A family wallet payment carries the family account id and the text "true" as its wallet
	 * flag. org.json's put with a null zone cash id leaves that key out.
	 */
	private void getPaymentJSONFamily(String billingtypeid, String itemTotal, String zoneCashId) {

		JSONObject paymentJson = new JSONObject();
		try {
			paymentJson.put("amountincents", itemTotal);
			paymentJson.put("billingtypeid", billingtypeid);
			paymentJson.put("familyaccountid", Session.getCurrentFamilyId());
			paymentJson.put("familywallet", "true");
			paymentJson.put("zonecashid", zoneCashId);
			paymentOptionsArray.put(paymentJson);
		} catch (Exception ex) {
			//ignore
		}
	}

	/**
	 * Optional keys are added only when their argument is non-null. For the validation code, only
	 * the argument's presence matters, because the value written is read from Session.
	 */
	private void getPaymentJSON(String billingtypeid, String itemTotal, String offerid, String validationCode,
						 String zonecashid, String cardId) {
		JSONObject paymentJson = new JSONObject();
		try {
			paymentJson.put("billingtypeid", billingtypeid);
			paymentJson.put("amountincents", itemTotal);
			paymentJson.put("offerid", offerid);
			if (validationCode != null) {
				paymentJson.put("validationcode", Session.getValidationCode());
			}
			if (zonecashid != null){
				paymentJson.put("zonecashid", zonecashid);
			}
			if (cardId != null) {
				paymentJson.put("cardid", cardId);
			}
			paymentOptionsArray.put(paymentJson);
		} catch (Exception ex) {
			//ignore
		}
	}

	/**
	 * CLEAR_TOP lets an existing SessionActivity be reused. The entry id is attached only when an
	 * extension has set currentSession.
	 */
	private void openSessionActivity() {
		PLog.i("openSessionActivity");
		Intent intent = new Intent(context, SessionActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (currentSession != null) {
			intent.putExtra("parkerentryid", currentSession.getEntryId());
		}

		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * The seconds and the session are stored in fields before the thread starts.
	 * extendParkingConfirmed and the cancel callbacks read them later, after the user has answered
	 * the dialogs.
	 */
	public void calculateExtensionRate(final int seconds, final PSession parkSession) {
		extendSecs = seconds;
		currentSession = parkSession;
		PLog.i("calculateExtensionRate", Strings.get(R.string.dpa_retrieve_rate));
		calculateFeeDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.dpa_retrieve_rate));
		calculateFeeDialog.show();
		new Thread(() -> {
			final HashMap<String, String> params = new HashMap<String, String>();
			params.put("parkerentryid", parkSession.getEntryId() + "");
			params.put("durationinseconds", extendSecs + "");
			// Plate number and state are sent only when they are non-empty.
			if (Session.getLicensePlateNumber() != null && !"".equals(Session.getLicensePlateNumber())) {
				params.put("licenseplatenumber", Session.getLicensePlateNumber());
			}
			if (Session.getLicensePlateState() != null && !"".equals(Session.getLicensePlateState())) {
				params.put("stateabbreviation", Session.getLicensePlateState());
			}

			final PResponse response = PRestService.calculateExtensionRate(params);

			if (Whitelabel.getShowRetryButton() && isApiFailure(response.response)) {
				dismissDialogue();
				ViewUtils.showRetryDialogue(context, () -> calculateExtensionRate(seconds, parkSession), ViewUtils::resetRetryButtonClickCount);
			} else {
				parseCalculateRateResponse(response);
			}
		}).start();
	}

	/**
	 * extendSecs is reset to 0 here, so extendParkingConfirmed uses this exit time while
	 * extendSecs is not positive.
	 */
	void calculateExtensionRateByDateTime(final Date exitDateTime, final PSession parkSession) {
		// Zeroing extendSecs sends extendParkingConfirmed down the exit-time branch for this
		// quote.
		extendSecs = 0;
		exitTime = exitDateTime;
		currentSession = parkSession;
		calculateFeeDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.dpa_retrieve_rate));
		calculateFeeDialog.show();
		new Thread(() -> {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("parkerentryid", parkSession.getEntryId() + "");
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			params.put("exittime", fmt.format(exitDateTime));
			if (Session.getLicensePlateNumber() != null && !"".equals(Session.getLicensePlateNumber())) {
				params.put("licenseplatenumber", Session.getLicensePlateNumber());
			}
			if (Session.getLicensePlateState() != null && !"".equals(Session.getLicensePlateState())) {
				params.put("stateabbreviation", Session.getLicensePlateState());
			}

			PResponse response = PRestService.calculateExtensionRateByDateTime(params);

			if (Whitelabel.getShowRetryButton() && isApiFailure(response.response)) {
				dismissDialogue();
				ViewUtils.showRetryDialogue(context, () -> calculateExtensionRateByDateTime(exitDateTime, parkSession), ViewUtils::resetRetryButtonClickCount);
			} else {
				parseCalculateRateResponse(response);
			}
		}).start();
	}

	/**
	 * True only for a non-null body with an "error" key, so a null body is not retried and goes to
	 * the parse methods.
	 */
	private boolean isApiFailure(JSONObject response) {
		return (response != null && response.has("error"));
	}

	/**
	 * A null body or a JSON error shows the generic API error. The maximum-time error code shows
	 * its own message and cancels the quote when closed. A missing "status" throws and ends in the
	 * generic error.
	 */
	private void parseCalculateRateResponse(PResponse response) {
		activity.runOnUiThread(() -> {
			try {
				dismissDialogue();
			} catch (Exception ex) {
				//ignore
			}
			JSONObject res = response.response;
			if (res == null) {
				ViewUtils.showApiErrorMessage();
				return;
			}

			try {
				// error 700: maximum parking time reached
				if (res.has("errorcode") && res.getInt("errorcode") == PRestService.StatusCodes.EXTEND_PARKING_ERROR) {
					ViewUtils.showApiErrorMessage(res, Strings.get(R.string.sw_extend_parking_time_error_message_title),
							Strings.get(R.string.sw_extend_parking_max_time_error_message), () -> ParkingSessionUtils.cancelQuote(currentSession));
					return;
				}
				if (res.getInt("status") != PRestService.StatusCodes.SUCCESS) {
					ViewUtils.showApiErrorMessage(res);
				} else {
					String message = PConfirmationItem.messageBuilder(res.optJSONArray("confirmationitems"));
					message = Strings.isPresent(R.string.csa_confirm_header) ? Strings.get(R.string.csa_confirm_header) + "\n\n" + message : message;
					confirmExtension(message, res.optInt("zonecashrechargerequired") > 0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ViewUtils.showApiErrorMessage();
			}
		});
	}

	/**
	 * The second confirmation, shown when an extension needs a zone cash recharge. Decline and
	 * dismiss both cancel the transaction.
	 */
	private void confirmExtensionCharge() {
		PDialog dialog = new PDialog(
				activity, Strings.get(R.string.zcp_zone_cash_confirmation_title),
				Strings.get(R.string.zcp_zone_cash_parking_confirmation_message),
				this::extendParkingConfirmed,
				() -> ParkingSessionUtils.cancelTransaction(currentSession));
		dialog.setPositiveButtonText(Strings.get(R.string.yes));
		dialog.setNegativeButtonText(Strings.get(R.string.no));
		dialog.setShouldSwapYesNoButtons();
		dialog.setDismissListener(() -> ParkingSessionUtils.cancelTransaction(currentSession));
		dialog.show();
	}

	/**
	 * If a recharge is needed, the yes button leads to confirmExtensionCharge; otherwise it goes
	 * straight to extendParkingConfirmed. Decline or dismiss cancels the transaction.
	 */
	private void confirmExtension(String message, final boolean zoneCashRechargeRequired) {
		PLog.i("confirmExtensionWithCharge", "confirm extension with charge");
		PDialog dialog = new PDialog(
				activity, Strings.get(R.string.sw_extend_parking_confirmation),
				message,
				() -> {
					if (zoneCashRechargeRequired) {
						confirmExtensionCharge();
					} else {
						extendParkingConfirmed();
					}
				},
				() -> ParkingSessionUtils.cancelTransaction(currentSession));
		dialog.setPositiveButtonText(Strings.get(R.string.yes));
		dialog.setNegativeButtonText(Strings.get(R.string.no));
		dialog.setShouldSwapYesNoButtons();
		dialog.setDismissListener(() -> ParkingSessionUtils.cancelTransaction(currentSession));

		// if there's nonstandard alerts, modify the text the user sees.
		PZone zoneInfoIn = currentSession.getZoneInfo();
		if (zoneInfoIn != null) {
			if (zoneInfoIn.getNonstandardAttributes() != null) {
				dialog.setTitle(Strings.get(R.string.nonstandard_zone_confirmation_title, zoneInfoIn.getNonstandardAttributes().getCategoryName()));

				dialog.setMessage(dialog.getMessage() + "\n\n" + Strings.get(R.string.nonstandard_zone_confirmation_message, zoneInfoIn.getNonstandardAttributes().getCategoryName()));
				
				if (zoneInfoIn.getNonstandardAttributes().getOverrideColor() != 0) {
					dialog.setTitleTextColor(zoneInfoIn.getNonstandardAttributes().getOverrideColor());
				}
			}
		}
		dialog.show();
	}

	/**
	 * Uses the duration endpoint when extendSecs is positive. Example: after
	 * calculateExtensionRate(1800, s), the request is extendTime with the entry id and 1800.
	 * Otherwise it sends the exit time and the current payment options.
	 */
	private void extendParkingConfirmed() {
		PLog.i("extend parking confirmed");
		extendParkingDialog.show();
		new Thread(() -> {
			PResponse response;
			if (extendSecs > 0) {
				response = PRestService.extendTime(Integer.toString(currentSession.getEntryId()), extendSecs);
			} else {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("parkerentryid", currentSession.getEntryId() + "");
				params.put("paymentoptions", paymentOptionsArray.toString());
				params.put("licenseplatenumber", Session.getLicensePlateNumber());
				params.put("stateabbreviation", Session.getLicensePlateState());
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				params.put("exittime", fmt.format(exitTime));

				response = PRestService.extendTimeByDateTime(params);
			}
			// Runs on the worker thread; no UI-thread switch is made before parsing.
			parseExtendParkingResponse(response);
		}).start();
	}

	/**
	 * A null body shows the generic error. A status of 200 opens the session screen and clears the
	 * shared transaction uuid. Any other status is mapped from its errorcode to a specific
	 * message.
	 */
	private void parseExtendParkingResponse(final PResponse response) {
		PLog.i("parseextendparkingresponse");
		try {
			if (extendParkingDialog != null && extendParkingDialog.isShowing()) {
				extendParkingDialog.dismiss();
			}
		} catch (Exception ex) {
			//ignore
		}

		JSONObject res = response.response;
		if (res == null) {
			ViewUtils.showApiErrorMessage();
			return;
		}
		try {
			if (res.has("status")) {
				// equals compares boxed values, so only an Integer 200 matches; the text "200" or
				// any other type falls into the error branch.
				if (res.get("status").equals(200)) {
					openSessionActivity();
					setTransactionUuid(null);
					activity.finish();
				} else {
					// Assumes an errorcode is present; if it is absent, get throws a
					// JSONException, which is handled below.
					int errCode = Integer.parseInt(res.get("errorcode").toString());
					switch (errCode) {
						case PRestService.StatusCodes.INVALID_PARKING_SESSION:
							ViewUtils.showApiErrorMessage(res,
									Strings.get(R.string.sa_invalid_session_error_title),
									Strings.get(R.string.sw_no_session_error_message));
							break;
						case PRestService.StatusCodes.REPARK_ZONE_TIME:
							// For the repark error codes, nothing is shown unless data carries
							// reparktimeinmins.
							if (((JSONObject) res.get("data")).has("reparktimeinmins")) {
								String min = ((JSONObject) res.get("data")).get("reparktimeinmins").toString();
								ViewUtils.showApiErrorMessage(res, Strings.get(R.string.csa_zone_repark_error_title), Strings.get(R.string.sw_repark_time_error, min));
							}
							break;
						case 863:
							ViewUtils.showApiErrorMessage(res, Strings.get(R.string.sa_insufficient_val_amount_extension_title), Strings.get(R.string.sa_insufficient_val_amount_extension_message));
							break;
						case PRestService.StatusCodes.ZONE_LOCKOUT:
							// The lockout messages appear only when data holds both an entrytime
							// and an exittime.
							if (((JSONObject) res.get("data")).has("entrytime") && ((JSONObject) res.get("data")).has("exittime")) {
								ViewUtils.showApiErrorMessage(res,
										Strings.get(R.string.csa_sp_zone_lock_error_title),
										Strings.get(R.string.csa_sp_zone_lock_error));
							}
							break;
						case PRestService.StatusCodes.SPACE_LOCKOUT:
							if (((JSONObject) res.get("data")).has("entrytime") && ((JSONObject) res.get("data")).has("exittime")) {
								ViewUtils.showApiErrorMessage(res,
										Strings.get(R.string.csa_sp_space_lock_error_title),
										Strings.get(R.string.csa_sp_space_lock_error));
							}
							break;
						case PRestService.StatusCodes.DECLINED:
							ViewUtils.showApiErrorMessage(res,
									Strings.get(R.string.csa_sp_auth_error_title),
									Whitelabel.isFleetApp() ? Strings.get(R.string.csa_sp_auth_error_fleet) : Strings.get(R.string.csa_sp_auth_error));
							break;
						case PRestService.StatusCodes.E_FLEET_MEMBERSHIP_REQUIRED:
							ViewUtils.showApiErrorMessage(res, Strings.get(R.string.fleet_membership_required_dialog_title),
									Strings.get(R.string.fleet_membership_required_dialog_message), () -> LoginUtils.logout());
							break;
						case 101:
							ViewUtils.showApiErrorMessage(res, Strings.get(R.string.csa_sp_card_error_title), Strings.get(R.string.csa_sp_card_error));
							break;
						case PRestService.StatusCodes.NOT_ENOUGH_BALANCE:
							ViewUtils.showApiErrorMessage(res, Strings.get(R.string.sw_not_enough_balance_error_title), Strings.get(R.string.sw_not_enough_balance_error_message));
							break;
						case PRestService.StatusCodes.REPARK_SPACE_TIME:
							if (((JSONObject) res.get("data")).has("reparktimeinmins")) {
								String min = ((JSONObject) res.get("data")).get("reparktimeinmins").toString();
								ViewUtils.showApiErrorMessage(res, Strings.get(R.string.csa_zone_repark_error_title), Strings.get(R.string.sw_repark_time_error, min));
							}
							break;
						case PRestService.StatusCodes.MAX_PARK_TIME_ERROR:
							ViewUtils.showApiErrorMessage(res,
									Strings.get(R.string.sw_extend_parking_time_error_message_title),
									Strings.get(R.string.sw_extend_parking_time_error_message));
							break;
						default:
							ViewUtils.showApiErrorMessage(res);
							break;
					}
				}
			}
		} catch (JSONException e) {
			// After a malformed response, closing the error message finishes the activity.
			ViewUtils.showApiErrorMessage(null, () -> activity.finish());
		}
	}
	

	private String getCardId() {
		return cardId;
	}

	/**
	 * The next rate request and createPaymentJSON read this value, so it must be set before
	 * startParking.
	 */
	public void setCardId(String cardIn) {
		this.cardId = cardIn;
	}

	private String getZoneCashId() {
		return zoneCashId;
	}

	public void setZoneCashId(String zoneCashId) {
		this.zoneCashId = zoneCashId;
	}

	private String getOfferId() {
		return offerId;
	}

	public void setOfferId(String offerId) {
		this.offerId = offerId;
	}

	/**
	 * Set before the quote, because showConfirmationMessage reads it to pick the dialog variant
	 * and the button layout.
	 */
	void setUsingDefaultCard(boolean usingDefaultCard) {
		this.usingDefaultCard = usingDefaultCard;
	}
}
