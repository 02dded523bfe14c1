/*
 * Names the destinations of the slide menu. Each constant carries a string identical to its own
 * name, which toString returns and equalsName compares by exact, case-sensitive match.
 */
package com.veldavik.mobile.slidemenu;

public enum MenuItem {
  BugReport("BugReport"),
  Chat("Chat"),
  CitationPayment("CitationPayment"),
  FamilyAccountStart("FamilyAccountStart"),
  FAQ("FAQ"),
  FastPass("FastPass"),
  Gated("Gated"),
  Help("Help"),
  InfoMap("InfoMap"),
  Login("Login"),
  Logout("Logout"),
  Options("Options"),
  ParkerHistory("ParkerHistory"),
  PaymentInfo("PaymentInfo"),
  Permits("Permits"),
  ProfilePreview("ProfilePreview"),
  PrivacyView("PrivacyView"),
  SessionView("SessionView"),
  Terms("Terms"),
  VehicleManagement("VehicleManagement"),
  Zone("Zone"),
  ZoneCash("ZoneCash");

  private final String name;

  MenuItem(String name) {
    this.name = name;
  }

  /**
   * A null argument returns false, because String.equals rejects null.
   */
  public boolean equalsName(final String name) {
    return this.name.equals(name);
  }

  public String toString() {
    return name;
  }
}
