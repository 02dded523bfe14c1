/*
 * Models one parking zone parsed from JSON. The constructor copies scalar keys using opt*
 * defaults, then builds lockout, notification, cash-offer and additional-info lists, operator
 * settings, an optional rate, permit options and nonstandard attributes from nested data. Nearly
 * every field is fixed after construction. The occupancy and mobile fields are written only
 * through private setters called from the constructor. getInfo reads the rate to produce display
 * text and falls back to a localized string when no usable description exists. The raw JSON is
 * kept for toString.
 */
package com.veldavik.mobile.utils;

import com.veldavik.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PZone {
    /**
     * Codes for occupancy_inputmethod_id, stored as strings. When the key is absent, the
     * constructor uses the OFF code "0".
     */
    public static final String OCCUPANCY_INPUTMETHOD_OFF = "0";
    public static final String OCCUPANCY_INPUTMETHOD_INTEGRATION_SPACES = "1";
    public static final String OCCUPANCY_INPUTMETHOD_INTEGRATION_ZONES = "2";
    public static final String OCCUPANCY_INPUTMETHOD_SPACE_COUNT = "3";
    public static final String OCCUPANCY_INPUTMETHOD_ESTIMATE_LOW = "4";
    public static final String OCCUPANCY_INPUTMETHOD_ESTIMATE_MEDIUM = "5";
    public static final String OCCUPANCY_INPUTMETHOD_ESTIMATE_HIGH = "6";

    /**
     * String codes to compare against zoneTypeId, which is also read as a string.
     */
    public class ZoneType {
        public static final String GATED = "1";
        public static final String SPACE = "2";
        public static final String LPN = "3";
        public static final String SINGLE_SPACE = "6";
    }

	private final String stateAbbreviation;

	private final int enablestopparking;
	private final String zoneNumber;
	private final String name;
	private final int mobileUseFeeInCents;
	private final String zoneId;
	private final String zoneTypeId;
	private final List<PLockout> lockouts = new ArrayList<PLockout>();
	private final List<PLockout> notifications = new ArrayList<PLockout>();
	private POperatorSettings operatorSettings;
	private final int convinenceFeeThresholdMinutes;
	private final String operatorId;
	private final String operatorName;
	private final String city;
	private final String contactNumber;
	private PRate rate;
	private final int hasChildren;
	private final int enablevalidation;

	private final String zoneData;

	private final String latitude;
	private final String longitude;

    private final boolean alphanumericSpaces;
    private final boolean extensionsEnabled;

	private final String smsOffersEnabled;

	/**
	 * The occupancy counts use -1 when their key is absent, which separates a missing count from a
	 * real zero.
	 */
	private String occupancyInputMethodId;
	private int availableSpaces;
	private int occupiedSpaces;
	private int totalSpaces;
	private String freeFormInfo;

	private PermitOptions permitOptions;

    private int mobile;

    private NonstandardAttributes nonstandardAttributes;

    private final boolean isSingleSpaceZone;
    private final String singleSpaceNumber;

    private final List<PZoneCashOffer> zonecashoffers = new ArrayList<PZoneCashOffer>();

    private final List<AdditionalInfoItem> additionalInfoItems = new ArrayList<AdditionalInfoItem>();
    
    
    /**
     * Empty text and any casing of "null" give null. For example, "45.5" gives 45.5. Any other
     * non-numeric text makes parseDouble throw NumberFormatException.
     */
    public Double getLatitude() {
    	if(latitude!=null && !latitude.isEmpty() && !"null".equalsIgnoreCase(latitude))
    		return Double.parseDouble(latitude);
    	else
    		return null;
    }

    public Double getLongitude() {
    	if(longitude!=null && !longitude.isEmpty() && !"null".equalsIgnoreCase(longitude))
    		return Double.parseDouble(longitude);
    	else
    		return null;
    }

	/**
	 * Scalar keys go through opt* getters and do not throw. Nested parsing can still throw:
	 * getJSONObject on additional-info entries, permit options or nonstandard attributes, and the
	 * nested constructors themselves.
	 */
	public PZone(JSONObject zoneJson) throws JSONException{
		zoneData = zoneJson.toString();
		name = zoneJson.optString("name");
		mobileUseFeeInCents = zoneJson.optInt("mobileusefeeincents");
		// Keys are tried in a fixed order, zoneid, then id, then zone_id, and the first one
		// present wins. zoneId is null only when all three are missing.
		if (zoneJson.has("zoneid")) {
            zoneId = zoneJson.optString("zoneid");
        } else if (zoneJson.has("id")) {
            zoneId = zoneJson.optString("id");
        } else if (zoneJson.has("zone_id")) {
            zoneId = zoneJson.optString("zone_id");
        } else {
            zoneId = null;
        }
        setMobile(zoneJson.optInt("mobile"));
		zoneTypeId = zoneJson.optString("zonetype_id");
		zoneNumber = zoneJson.optString("number");
		enablestopparking = zoneJson.optInt("enablestopparking");
        enablevalidation = zoneJson.optInt("enablevalidation");

		stateAbbreviation = zoneJson.optString("stateabbreviation");
		
		latitude = zoneJson.optString("latitude");
		longitude = zoneJson.optString("longitude");
		
		smsOffersEnabled = zoneJson.optString("sms_offers_enabled");

		setOccupancyInputMethodId(zoneJson.optString("occupancy_inputmethod_id", "0"));
		setAvailableSpaces(zoneJson.optInt("available_spaces", -1));
		setOccupiedSpaces(zoneJson.optInt("occupied_spaces", -1));
		setTotalSpaces(zoneJson.optInt("total_spaces", -1));
		setFreeFormInfo(zoneJson.optString("freeform_info", ""));
		
		// Defaults to 0 minutes when the key is absent.
		convinenceFeeThresholdMinutes = zoneJson.optInt("conveniencefeethresholdinmins", 0);
		operatorId = zoneJson.optString("operator_id");
		operatorName = zoneJson.optString("operatorname");
		city = zoneJson.optString("city");
		// contactNumber falls back to "" when parkerhelpnumber is absent.
		contactNumber = zoneJson.optString("parkerhelpnumber", "");
		hasChildren = zoneJson.optInt("haschildren");

        // Any non-zero value turns alphanumericSpaces on.
        alphanumericSpaces = zoneJson.optInt("alphanumeric_spaces", 0) != 0;
        // extensionsEnabled is true when the key is absent, because it defaults to 1, but only the
        // exact value 1 counts. For example, 2 gives false.
        extensionsEnabled = zoneJson.optInt("extensions_enabled", 1) == 1;

        // isSingleSpaceZone requires exactly 1, and singleSpaceNumber defaults to "" when absent.
        isSingleSpaceZone = zoneJson.optInt("issinglespacezone", 0) == 1;
        singleSpaceNumber = zoneJson.optString("singlespacenumber", "");

		// Add all existing lockouts to a list
		final JSONArray currentLockouts = zoneJson.optJSONArray("currentlockouts");
		if(currentLockouts != null && currentLockouts.length() > 0){
			for(int x = 0; x < currentLockouts.length(); x++){
				final JSONObject lockoutJson = currentLockouts.optJSONObject(x);
				if(lockoutJson != null){
					lockouts.add(new PLockout(lockoutJson));
				}
			}
		}
		
		// Notifications are parsed with the same PLockout type as lockouts but kept in a separate
		// list. Non-object entries are skipped.
		final JSONArray currentNotifications = zoneJson.optJSONArray("currentnotifications");
		if(currentNotifications != null && currentNotifications.length() > 0){
			for(int x = 0; x < currentNotifications.length(); x++){
				final JSONObject notifJson = currentNotifications.optJSONObject(x);
				if(notifJson != null){
					notifications.add(new PLockout(notifJson));
				}
			}
		}


		// Offers are added in array order, one for each index.
		final JSONArray zonecashoffersJson = zoneJson.optJSONArray("zonecashoffers");
		if(zonecashoffersJson != null && zonecashoffersJson.length() > 0){
			for(int x = 0; x < zonecashoffersJson.length(); x++){
				final JSONObject offersJson = zonecashoffersJson.optJSONObject(x);
				zonecashoffers.add(new PZoneCashOffer(offersJson));
			}
		}
		
		// Each entry goes through getJSONObject, so a non-object entry throws and aborts
		// construction.
		final JSONArray additionalInfoArray = zoneJson.optJSONArray("additionalinfoitems");
		if (additionalInfoArray!=null)
		for (int i = 0; i < additionalInfoArray.length(); i++){
			additionalInfoItems.add(new AdditionalInfoItem(additionalInfoArray.getJSONObject(i)));
		}
		
		// operatorSettings is never null. Without an operator_settings object, it is built from an
		// empty JSON object.
		if (zoneJson.optJSONObject("operator_settings") != null){
			final JSONObject operatorSettingsObject = zoneJson.optJSONObject("operator_settings");			
			operatorSettings = new POperatorSettings(operatorSettingsObject);
		}
		else{
			operatorSettings = new POperatorSettings(new JSONObject());
		}

		// rate is set only when "rate" holds an object. For any other value, or when the key is
		// absent, it stays null and getInfo falls back to the localized text.
		if (zoneJson.has("rate")){
			if (zoneJson.get("rate") instanceof JSONObject){
				final JSONObject rateJson = zoneJson.getJSONObject("rate");
				rate = new PRate(rateJson);
			}
		}

		// permitOptions stays null unless the key holds a non-null value. getJSONObject then
		// requires that value to be an object.
		if(zoneJson.has("permitoptions") && !zoneJson.isNull("permitoptions")){
			permitOptions = new PermitOptions(zoneJson.getJSONObject("permitoptions"));
		}

        // nonstandardAttributes stays null when the key is missing or JSON null, so callers must
        // check it.
        if (!zoneJson.isNull("nonstandard_attributes")) {
            nonstandardAttributes = new NonstandardAttributes(zoneJson.getJSONObject("nonstandard_attributes"));
        }
	}
	
	
	/**
	 * Returns the trimmed external description of the rate. The localized "not available" text is
	 * used when there is no rate, no description, or a description that is blank or the exact text
	 * "null" after trimming.
	 */
	public String getInfo(){
		if (getRate() == null || getRate().getExternalDescription() == null || "null".equals(getRate().getExternalDescription().trim()) || "".equals(getRate().getExternalDescription().trim())){
			return Strings.get(R.string.zone_info_not_available);
		}
		else{
			return getRate().getExternalDescription().trim();
		}
	}

	@Override
	public String toString(){
		return zoneData;
	}
	
	public String getStateAbbreviation(){
		return stateAbbreviation;
	}
	
	public int getEnableStopParking(){
		return enablestopparking;
	}
	
	public String getZoneNumber(){
		return zoneNumber;
	} 
	
	public String getName() {
		return name;
	}

	/**
	 * Package-private, so it is readable only within this package.
	 */
	int getMobileUseFeeInCents(){
		return mobileUseFeeInCents;
	}

	public String getZoneId() {
		return zoneId;
	}
	
	public String getZoneTypeId() {
		return zoneTypeId;
	}
	
	/**
	 * Package-private, and returns the live list rather than a copy.
	 */
	List<PLockout> getLockouts() {
		return lockouts;
	}

	public List<PLockout> getNotifications(){
		return notifications;
	}

	public List<PZoneCashOffer> getZoneCashOffers(){
		return zonecashoffers;
	}
	
	public POperatorSettings getOperatorSettings() {
		return operatorSettings;
	}
		
	public int getConvinenceFeeThresholdMinutes() {
		return convinenceFeeThresholdMinutes;
	}

	public String getOperatorId() {
		return operatorId;
	}
	
	public String getOperatorName() {
		return operatorName;
	}
	
	public String getCity() {
		return city;
	}
	
	public String getContactNumber() {
		return contactNumber;
	}

	public int getHasChildren() {
		return hasChildren;
	}
	
	/**
	 * Private accessor used by getInfo, so rate is not exposed outside the class.
	 */
	private PRate getRate(){
		return rate;
	}

	public int getEnablevalidation() {
		return enablevalidation;
	}

	public String getOccupancyInputMethodId() {
		return occupancyInputMethodId;
	}

	public int getAvailableSpaces() {
		return availableSpaces;
	}

	public int getOccupiedSpaces() {
		return occupiedSpaces;
	}

	public int getTotalSpaces() {
		return totalSpaces;
	}

	public String getFreeFormInfo() {
		return freeFormInfo;
	}

    public int getMobile() {
        return mobile;
    }
	
	public PermitOptions getPermitOptions() {
		return permitOptions;
	}

	public String getSMSOffersStatus(){
		return smsOffersEnabled;
	}

    public boolean getAlphanumericSpaces() {
        return alphanumericSpaces;
    }

	private void setOccupancyInputMethodId(String occupancyInputMethodId) {
		this.occupancyInputMethodId = occupancyInputMethodId;
	}

	private void setAvailableSpaces(int availableSpaces) {
		this.availableSpaces = availableSpaces;
	}

	private void setOccupiedSpaces(int occupiedSpaces) {
		this.occupiedSpaces = occupiedSpaces;
	}

	private void setTotalSpaces(int totalSpaces) {
		this.totalSpaces = totalSpaces;
	}

	private void setFreeFormInfo(String freeFormInfo) {
		this.freeFormInfo = freeFormInfo;
	}

    private void setMobile(int mobile) {
        this.mobile = mobile;
    }

    /**
     * Inner (non-static) class, so each instance is tied to the PZone that created it. Its
     * constructor is package-private and called only from PZone's constructor.
     */
    public class NonstandardAttributes {
        private int overrideColor;
        private String message;
        private String categoryName;

        NonstandardAttributes(final JSONObject nonstandardAttributes) {
            this.categoryName = nonstandardAttributes.optString("category_name");
            this.message = nonstandardAttributes.optString("message");
            // The color text is turned into an int by ViewUtils.parseColor. category_name and
            // message come from optString.
            this.overrideColor = ViewUtils.parseColor(nonstandardAttributes.optString("override_color"));
        }

        public String getCategoryName() {
            return categoryName;
        }

        public String getMessage() {
            return message;
        }

        public int getOverrideColor() {
            return overrideColor;
        }
    }

    public NonstandardAttributes getNonstandardAttributes() {
        return nonstandardAttributes;
    }

    public boolean isExtensionsEnabled() {
        return extensionsEnabled;
    }

    public boolean isSingleSpaceZone() {
        return isSingleSpaceZone;
    }

    public String getSingleSpaceNumber() {
        return singleSpaceNumber;
    }
    public List<AdditionalInfoItem> getAdditionalInfoItems(){
        return additionalInfoItems;
    }
}
