/*
 * Holds one rate shortcut read from JSON. Most keys go through opt* getters, so a missing key
 * becomes 0, "" or false instead of throwing. Only valueinseconds and quotedlocaltime stay null
 * when absent. type holds one of the RateShortcutTypes codes, and that code also decides whether
 * valueinseconds is kept. The raw JSON is stored for toString.
 */
package com.veldavik.mobile.utils;

import org.json.JSONObject;

public class PShortcut {
	private final String shortcutData;
	private final String fullName;
	private final int type;
	private final String value;
	private final int totalrateincents;
	private final int defaultTimeInMinutes;
	private final int incrementalMinutes;
	private final boolean convFeeBreakBasedOnThreshold;
	private final int maxtimeInSeconds;
	private final int mintimeInSeconds;
	private String valueinseconds;
	private String quotedlocaltime;
	
	/**
	 * Numeric codes compared against type. A missing "type" key reads as 0, which matches
	 * TIME_OF_DAY.
	 */
	public class RateShortcutTypes {
		public final static int TIME_OF_DAY = 0;
		public final static int DURATION = 1;
		public final static int PICKER = 2;
	}
	
	public PShortcut(JSONObject shortcutJson){
		shortcutData = shortcutJson.toString();
		fullName = shortcutJson.optString("fulldisplaydetails");
		type = shortcutJson.optInt("type");
		value = shortcutJson.optString("value");
		totalrateincents = shortcutJson.optInt("totalrateincents");
		// Key lookups are case-sensitive, so "incrementalMinutes" and "defaulttimeInMinutes" must
		// match the JSON exactly or the field reads as 0.
		incrementalMinutes = shortcutJson.optInt("incrementalMinutes");
		defaultTimeInMinutes = shortcutJson.optInt("defaulttimeInMinutes");
		convFeeBreakBasedOnThreshold = shortcutJson.optBoolean("convfeebreakbasedonthreshold", false);
		
		// valueinseconds is stored only when the key is present and type is not PICKER (2). For a
		// picker shortcut, getValueInSeconds returns null even if the JSON carries a value.
		if(shortcutJson.has("valueinseconds"))
			if(type != RateShortcutTypes.PICKER)
				valueinseconds = shortcutJson.optString("valueinseconds");
		// Both limits are 0 when their key is absent. optInt also gives 0 when the value cannot be
		// converted to an integer.
		if(shortcutJson.has("maxtimeInSeconds"))
			maxtimeInSeconds = shortcutJson.optInt("maxtimeInSeconds");
		else
			maxtimeInSeconds = 0;
		if(shortcutJson.has("mintimeInSeconds"))
			mintimeInSeconds = shortcutJson.optInt("mintimeInSeconds");
		else
			mintimeInSeconds = 0;
		if (shortcutJson.has("quotedlocaltime")){
			quotedlocaltime = shortcutJson.optString("quotedlocaltime");
		}
	}
	
	@Override
	public String toString(){
		return shortcutData;
	}
	
	public String getFullName(){
		return fullName;
	}
	
	public int getType(){
		return type;
	}
	
	public String getValue(){
		return value;
	}
	
	public int getTotalRateInCents(){
		return totalrateincents;
	}
	
	public int getMaxtimeInSeconds() {
			return maxtimeInSeconds;
	}
	
	public int getIncrementalMinutes(){
		return incrementalMinutes;
	}
	
	public String getValueInSeconds(){
			return valueinseconds;
	}	
	
	public boolean isConvFeeBreakBasedOnThreshold(){
		return convFeeBreakBasedOnThreshold;
	}	
	
	public String getQuotedlocaltime() {
		return quotedlocaltime;
	}
	
	public int getMintimeInSeconds() {
		return mintimeInSeconds;
	}
	
	public int getDefaultTimeInMinutes(){
		return defaultTimeInMinutes;
	}
}
