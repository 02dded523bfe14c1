package com.veldavik.mobile.utils;

/**
 * One place suggestion: the place id used to fetch its details and the text shown for it.
 */
public class GooglePlaceAutocompleteResult {

    private final String id;
    private final String description;

    /**
     * Both values are kept as given, null included; the place id is returned by getId.
     */
    public GooglePlaceAutocompleteResult(String placeId, String description) {
        this.id = placeId;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }
}
