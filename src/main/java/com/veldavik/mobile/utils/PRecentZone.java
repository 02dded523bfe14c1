package com.veldavik.mobile.utils;

/**
 * A zone the parker used lately, as listed in the parker status "recent_zones".
 */
public class PRecentZone {

    private final String number;
    private final String name;

    /**
     * Values are kept as given; the adapter shows one of them by the operator's zone display
     * field.
     */
    public PRecentZone(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
