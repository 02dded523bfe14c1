// Stand-in for Google Maps' Projection (Play services can't run here): the region the GoogleMap
// stand-in's camera shows.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final VisibleRegion visibleRegion;

    Projection(LatLngBounds bounds) {
        visibleRegion = new VisibleRegion(bounds);
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
