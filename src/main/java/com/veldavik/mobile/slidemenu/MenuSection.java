/*
 * Names the sections of the slide menu; each constant's string equals its name and is compared
 * exactly by equalsName.
 */
package com.veldavik.mobile.slidemenu;

public enum MenuSection {
  FacebookProfile("FacebookProfile"),
  Help("Help"),
  Links("Links"),
  Parking("Parking"),
  Settings("Settings"),
  TransitLink("TransitLink");

  private final String name;

  MenuSection(String name) {
    this.name = name;
  }

  public boolean equalsName(final String name) {
    return this.name.equals(name);
  }

  public String toString() {
    return name;
  }
}
