/*
 * Wraps one parking session read from a JSON object. The constructor reads each key once into a
 * field, using null or a fixed default when a key is missing, and builds nested PValidation,
 * POperatorSettings, PZone, PConfirmationItem and AdditionalInfoItem objects from sub-objects and
 * arrays. No setters exist, and the two lists are filled only during construction, so after that
 * the object is only read. The raw JSON text is kept so toString returns exactly what was parsed.
 * isAdditionalInfoComplete checks the parsed additional-info items against the entryinfo object to
 * decide whether required answers are present.
 */
package com.veldavik.mobile.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PSession {
	private String city;
	private String currentFeeInCents;
	private String enablereminders;
	private String entryExitType;
	private String entryTime;
	private String entryTimeUTC;
	private String exitTime;
	private String exitTimeUTC;
	private String licenseNumber;
	private String zoneMaxParkingTimeInSecs;
	private String qrToken;
	private String state;
	private String zoneName;
	private String zoneNumber;
	private String zoneparentnumber;
	private String zoneparentname;
    private String spacenumber;
	private Integer entryId;
	/**
	 * Holds answers keyed by additional-info label. It is null when the key is missing, is JSON
	 * null, or is not an object, because isNull and optJSONObject both yield null in those cases.
	 */
	private JSONObject entryInfo;
	private Integer parkingDurationInSeconds;
	private Integer timeToLogOffInSeconds;
	private Integer zoneId;
	private Integer zoneGraceTimeInSecs;
	private final List<PConfirmationItem> confirmationItems = new ArrayList<PConfirmationItem>();
	private final List<AdditionalInfoItem> additionalInfoItems = new ArrayList<AdditionalInfoItem>();
	private POperatorSettings operatorSettings;
	private PValidation validation;
	private PZone zoneInfo;
	/**
	 * Snapshot of the whole input JSON taken during construction and returned by toString; later
	 * reads of other fields never change it.
	 */
	private String sessionData;
	
	/**
	 * The constructor already turns any casing of "null" into null, so this case-sensitive check
	 * is a second guard that gives the same result for values parsed here.
	 */
	public String getZoneparentname() {
		if (zoneparentname != null) {
			if (!zoneparentname.equals("null")) {
				return zoneparentname;
			}
		}

		return null;
	}

	public String getZoneparentnumber() {
		if (zoneparentnumber != null) {
			if (!zoneparentnumber.equals("null")) {
				return zoneparentnumber;
			}
		}

		return null;
	}
    /**
     * Returns false whenever entryInfo is absent, even if there are no items at all. Otherwise an
     * item fails only when its label is missing from entryInfo and it must be answered before the
     * session ends. For example, with required item A and optional item B, entryInfo {B:...} gives
     * false and entryInfo {A:...} gives true.
     */
    public boolean isAdditionalInfoComplete(){
        if (entryInfo == null) return false;
        for (AdditionalInfoItem item : additionalInfoItems){
            if (!entryInfo.has(item.getLabel()) && item.shouldPromptResponseBeforeSessionEnd()){
                return false;
            }
        }
        return true;
    }
	/**
	 * getString and getInt throw JSONException when a present value cannot be converted. Only
	 * timetologoffinsecs catches that exception, so a bad value under any other key aborts
	 * construction.
	 */
	public PSession(JSONObject sessionJSON) throws JSONException{
		city = sessionJSON.has("city") ? sessionJSON.getString("city"): null;
		currentFeeInCents = sessionJSON.has("currentfeeincents") ? sessionJSON.getString("currentfeeincents"): null;
		// Defaults differ by key: enablereminders falls back to "1", entryexittype and qrtoken
		// fall back to "", and the other keys fall back to null.
		enablereminders = sessionJSON.has("enablereminders") ? sessionJSON.getString("enablereminders"): "1";
		entryExitType = sessionJSON.has("entryexittype") ? sessionJSON.getString("entryexittype"): "";
		entryId = sessionJSON.has("entryid") ? sessionJSON.getInt("entryid"): null;
		entryInfo = sessionJSON.isNull("entryinfo") ? null : sessionJSON.optJSONObject("entryinfo");
		entryTime = sessionJSON.has("entrytime") ? sessionJSON.getString("entrytime"): null;
		entryTimeUTC = sessionJSON.has("entrytime_utc") ? sessionJSON.getString("entrytime_utc"): null;
		exitTime = sessionJSON.has("exittime") ? sessionJSON.getString("exittime"): null;
		exitTimeUTC = sessionJSON.has("exittime_utc") ? sessionJSON.getString("exittime_utc"): null;
		licenseNumber = sessionJSON.has("licenseplatenumber") ? sessionJSON.getString("licenseplatenumber"): null;
		parkingDurationInSeconds = sessionJSON.has("parkingdurationinsecs") ? sessionJSON.getInt("parkingdurationinsecs"): null;
		sessionData = sessionJSON.toString();
		state = sessionJSON.has("stateabbreviation") ? sessionJSON.getString("stateabbreviation"): null;
		// A non-numeric timetologoffinsecs is tolerated and leaves the field null instead of
		// failing the whole session.
		try{
		    timeToLogOffInSeconds = sessionJSON.has("timetologoffinsecs") ? sessionJSON.getInt("timetologoffinsecs"): null;
		}
		catch (JSONException e) {
            timeToLogOffInSeconds = null;
        }
		validation = sessionJSON.has("validation") ? new PValidation(sessionJSON.getJSONObject("validation")): null;
		qrToken = sessionJSON.has("qrtoken") ? sessionJSON.getString("qrtoken"): "";
		zoneGraceTimeInSecs = sessionJSON.has("zonegracetimeinsecs") ? sessionJSON.getInt("zonegracetimeinsecs"): null;
		zoneId = sessionJSON.has("zoneid") ? sessionJSON.getInt("zoneid"): null;
		zoneMaxParkingTimeInSecs = sessionJSON.has("maxparkingtimeinsecs") ? sessionJSON.getString("maxparkingtimeinsecs"): null;
		zoneName = sessionJSON.has("zonename") ? sessionJSON.getString("zonename"): null;
		zoneNumber = sessionJSON.has("zonenumber") ? sessionJSON.getString("zonenumber"): null;
		
		// For parent name, parent number and space number, a value that is the text "null" in any
		// letter case is stored as null, so callers only need a null check.
		zoneparentname = sessionJSON.has("zoneparentname") ? (sessionJSON.getString("zoneparentname").equalsIgnoreCase("null") ? null: sessionJSON.getString("zoneparentname")):null;
		zoneparentnumber = sessionJSON.has("zoneparentnumber") ? (sessionJSON.getString("zoneparentnumber").equalsIgnoreCase("null") ? null: sessionJSON.getString("zoneparentnumber")):null;
        spacenumber = sessionJSON.has("spacenumber") ? (sessionJSON.getString("spacenumber").equalsIgnoreCase("null") ? null: sessionJSON.getString("spacenumber")):null;
		
		// operatorSettings stays null in two cases: when zone_data is absent, and when zone_data
		// exists but has no operator_settings object.
		if (sessionJSON.optJSONObject("zone_data")!=null){
			JSONObject operatorSettingsObj = sessionJSON.optJSONObject("zone_data").optJSONObject("operator_settings");
			if (operatorSettingsObj != null){
				operatorSettings = new POperatorSettings(operatorSettingsObj);
			}			
		}
		else{
			operatorSettings = null;
		}
		// zoneInfo is never null. Without zone_data it is built from an empty object, which lets
		// getOperatorId call it without a null check.
		if (sessionJSON.optJSONObject("zone_data")!=null){
			zoneInfo = new PZone(sessionJSON.optJSONObject("zone_data"));
		}
		else{
			zoneInfo = new PZone(new JSONObject());
		}


		// Entries that are not JSON objects are skipped, and the surviving items keep their array
		// order.
		final JSONArray confirmationArray = sessionJSON.optJSONArray("confirmationitems");
		
		if(confirmationArray != null && confirmationArray.length() > 0){
			for(int x = 0; x < confirmationArray.length(); x++){
				final JSONObject confirmationItemJson = confirmationArray.optJSONObject(x);
				if(confirmationItemJson != null){
					confirmationItems.add(new PConfirmationItem(confirmationItemJson));
				}
			}
		}

		// Unlike confirmation items, each entry here goes through getJSONObject, so a non-object
		// entry throws and aborts construction.
		JSONArray additionalInfoArray = sessionJSON.optJSONArray("additionalinfoitems");
        if (additionalInfoArray!=null)
		for (int i = 0; i < additionalInfoArray.length(); i++){
			additionalInfoItems.add(new AdditionalInfoItem(additionalInfoArray.getJSONObject(i)));
		}
	}

	public Integer getEntryId(){
		return entryId;
	}
	
	public Integer getParkingDurationInSeconds(){
		return parkingDurationInSeconds;
	}
	
	public Integer getTimeToLogOffInSeconds(){
		return timeToLogOffInSeconds;
	}

	public Integer getZoneId(){
		return zoneId;
	}
	
	/**
	 * Reads the operator from the zone data. When zone_data was missing, the value comes from a
	 * PZone built from an empty object.
	 */
	public String getOperatorId(){
		return zoneInfo.getOperatorId();
	}
	
	public Integer getZoneGraceTimeInSecs(){
		return zoneGraceTimeInSecs;
	}
	
	/**
	 * Returns the live list, so a caller that adds or removes items changes this session's items.
	 */
	public List<PConfirmationItem> getConfirmationItems(){
		return confirmationItems;
	}
	
	public List<AdditionalInfoItem> getAdditionalInfoItems(){
		return additionalInfoItems;
	}
	
	public POperatorSettings getOperatorSettings(){
		return operatorSettings;
	}
	
	public PValidation getValidation() {
		return validation;
	}
	
	public PZone getZoneInfo() {
		return zoneInfo;
	}
	
	public String getCity(){
		return city;
	} 
	
	public String getCurrentFeeInCents(){
		return currentFeeInCents;
	} 
	
	public String getEnableReminders(){
		return enablereminders;
	} 
	
	public String getEntryExitType(){
		return entryExitType;
	} 
	public String getEntryTime(){
		return entryTime;
	} 
	
	public String getEntrytimeInUTC(){
		return entryTimeUTC;
	}
	public String getExitTime(){
		return exitTime;
	} 
	
	public String getExittimeInUTC(){
		return exitTimeUTC;
	}
	
	public String getLicenseNumber(){
		return licenseNumber;
	} 
	
	public String getQrToken(){
		return qrToken;
	} 
	
	public String getState(){
		return state;
	} 
	
	public String getZoneMaxParkingTimeInSecs(){
		return zoneMaxParkingTimeInSecs;
	}
	
	public String getZoneName(){
		return zoneName;
	} 
	
	public String getZoneNumber(){
		return zoneNumber;
	}

    public String getSpacenumber() {
        return spacenumber;
    }

    @Override
	public String toString(){
		return sessionData;
	}
	
}
