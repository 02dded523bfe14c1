/*
 * Session keeps the state of the current parker and parking flow in static fields, so every screen
 * reads and writes the same values through static getters and setters, and the public constructor
 * adds no instance state. Plate, zone, timing, billing, family and zone-cash values are set as the
 * user moves through the flow. resetParkingFlow() drops only the zone selection, the shortcuts and
 * the two controllers' state. clear() calls it first and then resets most of the other fields,
 * including parked sessions.
 */
package com.veldavik.mobile.utils;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Static class to hold session variables
 */
public class Session {

	private static String licensePlateNumber, licensePlateState, licensePlateStateId, billingTypeId, paymentOptions, spaceNumber, validationcode;
	/**
	 * durationInSeconds and logOffTimeInSeconds both start at -1, and clear() puts -1 back; the
	 * two family counters start at 0.
	 */
	private static int durationInSeconds = -1, logOffTimeInSeconds = -1, currentMemberFamilyCount, currentNumberFamiliesMember;
	private static boolean parkerHasSetCard, startParking, startParkingAttempt, renewParkingAttempt;
	private static PZone zone, parentzone;
	private static ZoneItem zoneItem;
	private static PVehicle currentSelectedVehicle;
	private static Date exitTime, entryTime;
	private static Intent afterLoginIntent;
	private static String redirectBackTo, currentFamilyId;
	private static Integer renewParkingEntryId;
	private static PParkerZoneCash whitelabelZoneCashAccount;
	private static FamilyZoneCash familyZoneCashAccount;
	private static String zcBillingType;
	/**
	 * Both lists are final and never replaced, so any reference a caller holds stays the live
	 * shared list even after resetParkingFlow() or clear() empties it.
	 */
	private static final ArrayList<PSession> parkedSessions = new ArrayList<>();
	private static final ArrayList<PShortcut> shortcuts = new ArrayList<>();

	/**
	 * Session contains information relative to the current parking and parker
	 */
	public Session() {
    }
	
	public static String getRedirectBackTo() {
		return redirectBackTo;
	}
	
	public static void setRedirectBackTo(String redirect) {
		redirectBackTo = redirect;
	}

	public static String getLicensePlateState() {
		return licensePlateState;
	}

	public static void setLicensePlateState(String licensePlateState) {
		Session.licensePlateState = licensePlateState;
	}

    public static String getLicensePlateStateId() {
        return licensePlateStateId;
    }

    public static void setLicensePlateStateId(String licensePlateStateId) {
        Session.licensePlateStateId = licensePlateStateId;
    }

	public static String getLicensePlateNumber() {
		return licensePlateNumber;
	}

	public static void setLicensePlateNumber(String licensePlateNumber) {
		Session.licensePlateNumber = licensePlateNumber;
	}

	public static int getDurationInSeconds() {
		return durationInSeconds;
	}

	static void setDurationInSeconds(int durationInSeconds) {
		Session.durationInSeconds = durationInSeconds;
	}

    public static PVehicle getCurrentVehicle() { return currentSelectedVehicle; }

    public static void setCurrentVehicle(PVehicle currentVehicle) { currentSelectedVehicle = currentVehicle; }

    public static Date getExitTime() { return exitTime; }

    public static void setExitTime(Date exitTime) { Session.exitTime = exitTime; }

    public static Date getEntryTime() { return entryTime; }

    public static void setEntryTime(Date entryTime) { Session.entryTime = entryTime; }

	static int getLogOffTimeInSeconds() {
		return logOffTimeInSeconds;
	}

	public static void setLogOffTimeInSeconds(int logOffTimeInSeconds) {
		Session.logOffTimeInSeconds = logOffTimeInSeconds;
	}

    public static boolean parkerHasSetCard() {
        return parkerHasSetCard;
    }

    public static void setParkerHasSetCard(boolean value) {
        parkerHasSetCard = value;
    }

	public static String getSpaceNumber() {
		return spaceNumber;
	}

	public static PZone getZone() {
		return zone;
	}

    public static PZone getParentZone() {
        return parentzone;
    }

    public static void setZoneItem(ZoneItem itemZone) {
        zoneItem = itemZone;
    }

    public static ZoneItem getZoneItem() {
        return zoneItem;
    }

	/**
	 * The zone's name and number are logged only when it is non-null, but null is still stored, so
	 * setZone(null) quietly removes the current zone.
	 */
	public static void setZone(PZone zone) {

       if(zone!=null) {

           PLog.i("Session Class", "setZone() called");
           PLog.i("Session Class", "zoneName: " + zone.getName() + "(" + zone.getZoneNumber() + ")");

       }

		Session.zone = zone;
	}

	/**
	 * Same as setZone, but for the parent zone: logging happens only for a non-null zone, and null
	 * is stored as given.
	 */
	public static void setParentZone(PZone zone) {

		if(zone!=null) {

			PLog.i("Session Class", "setParentZone() called");
			PLog.i("Session Class", "zoneName: " + zone.getName() + "(" + zone.getZoneNumber() + ")");

		}

		Session.parentzone = zone;
	}

	public static void setSpaceNumber(String spaceNumber) {
		Session.spaceNumber = spaceNumber;
	}

	public static String getBillingTypeId() {
		return billingTypeId;
	}

	public static void setBillingTypeId(String billingTypeId) {
		Session.billingTypeId = billingTypeId;
	}

	public static String getValidationCode() {
		// An empty code counts as no code: a stored "" returns null, and "AB12" returns "AB12", so
		// callers need only a null check.
		return validationcode != null && validationcode.length() > 0 ? validationcode : null;
	}

	public static void setValidationCode(String validationcode) {
		Session.validationcode = validationcode;
	}

	public static String getPaymentOptions() {
		return paymentOptions;
	}

	public static void setPaymentOptions(String paymentOptions) {
		Session.paymentOptions = paymentOptions;
	}

	public static boolean isStartParking() {
		return startParking;
	}

	public static boolean isStartParkingAttempt() {
		return startParkingAttempt;
	}

	public static boolean isRenewParkingAttempt() {
		return renewParkingAttempt;
	}
	
	public static Integer getRenewParkingEntryId() {
		return renewParkingEntryId;
	}
	
	public static void setRenewParkingEntryId(Integer id) {
		renewParkingEntryId = id;
	}
	
	public static void setStartParking(boolean startParking) {
		Session.startParking = startParking;
	}

	public static void setStartParkingAttempt(boolean startParkingAttempt) {
		Session.startParkingAttempt = startParkingAttempt;
	}

	public static void setRenewParkingAttempt(boolean renewParkingAttempt) {
		Session.renewParkingAttempt = renewParkingAttempt;
	}

	static Intent getAfterLoginIntent() {
		return afterLoginIntent;
	}

	public static void setAfterLoginIntent(Intent afterLoginIntent) {
		Session.afterLoginIntent = afterLoginIntent;
	}

	public static PParkerZoneCash getWhitelabelZoneCashAccount() {
		return whitelabelZoneCashAccount;
	}

	public static void setWhitelabelZoneCashAccount(PParkerZoneCash pwhitelabelZCAcc) {
		whitelabelZoneCashAccount=pwhitelabelZCAcc;
	}

	static FamilyZoneCash getFamilyZoneCashAccount() {
		return familyZoneCashAccount;
	}

	static void setFamilyZoneCashAccount(FamilyZoneCash acc) {
		familyZoneCashAccount=acc;
	}

	static String getCurrentFamilyId(){
		return currentFamilyId;
	}

	public static void setCurrentFamilyId(String id){
		currentFamilyId=id;
	}

	static void clearCurrentFamilyId(){
		currentFamilyId=null;
	}

	/**
	 * True exactly while a family id is stored; setCurrentFamilyId(null), clearCurrentFamilyId()
	 * and clear() all make it false.
	 */
	static boolean isPayingWithFamily(){
		return currentFamilyId!=null;
	}

	/**
	 * The family count is backed by currentNumberFamiliesMember, while getCurrentMemberFamilyCount
	 * uses currentMemberFamilyCount, so the two pairs of accessors must not be swapped.
	 */
	public static int getCurrentFamilyCount(){return currentNumberFamiliesMember;}

	public static void setCurrentFamilyCount(int count){currentNumberFamiliesMember=count;}

	public static int getCurrentMemberFamilyCount(){return currentMemberFamilyCount;}

	public static void setCurrentMemberFamilyCount(int count){currentMemberFamilyCount=count;}

	static void setZCBillingType(String str){
		zcBillingType =str;
	}

	static String getZCBillingType(){
		return zcBillingType;
	}

	public static List<PZoneCashOffer> getCurrentZoneCashOffers(){
		// Reads the offers from the current zone on each call, so they follow the most recent
		// setZone().
		if (getZone() != null) {
			return getZone().getZoneCashOffers();
		}
		// With no zone, a new empty list comes back, so anything a caller adds to it is not kept
		// in the session.
		return new ArrayList<>();
	}

	public static ArrayList<PSession> getParkedSessions(){
		// Returns the shared list itself rather than a copy: callers fill and change it in place,
		// and clear() empties it.
		return parkedSessions; //will be populated outside
	}

	public static ArrayList<PShortcut> getShortcuts(){
		// Also the shared list itself; resetParkingFlow() empties it, so shortcuts live only as
		// long as one parking flow.
		return shortcuts; //will be populated outside
	}

	/**
	 * Ends the zone part of a flow while keeping the plate, vehicle, billing and timing values, so
	 * a new zone can be picked with the parker's other choices intact.
	 */
	public static void resetParkingFlow() {
		zone = null;
		parentzone = null;
		shortcuts.clear();
		GatedSessionController.getInstance().reset();
		AdditionalInfoItemController.getInstance().reset();
	}

	/**
	 * resetParkingFlow() runs first, so a full clear also empties the zones, the shortcuts and
	 * both controllers before the remaining fields go back to their defaults.
	 */
	public static void clear(){
		resetParkingFlow();
		durationInSeconds = -1;
		zcBillingType = null;
		logOffTimeInSeconds = -1;
		parkerHasSetCard = false;
		startParking = false;
		renewParkingAttempt = false;
		renewParkingEntryId = null;
		billingTypeId = null;
		licensePlateNumber = null;
		licensePlateState = null;
		paymentOptions = null;
		redirectBackTo = null;
		spaceNumber = null;
		validationcode = null;
		currentFamilyId = null;
		whitelabelZoneCashAccount = null;
		familyZoneCashAccount = null;
        currentSelectedVehicle = null;
		exitTime = null;
		entryTime = null;
		afterLoginIntent = null;
		parkedSessions.clear();
	}
}
