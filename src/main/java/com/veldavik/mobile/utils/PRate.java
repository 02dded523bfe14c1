/*
 * Package-private holder of a rate's external and internal descriptions, read once from JSON;
 * missing keys become empty strings through optString.
 */
package com.veldavik.mobile.utils;

import org.json.JSONObject;

class PRate {

	private final String externalDescription;
	private final String internalDescription;

	PRate(JSONObject jsonObject) {
		externalDescription = jsonObject.optString("externaldescription");
		internalDescription = jsonObject.optString("internaldescription");
	}

	public String getExternalDescription() {
		return externalDescription;
	}

	public String getInternalDescription() {
		return internalDescription;
	}
}
