// Stand-in for Google Maps' BitmapDescriptor (Play services can't run here): remembers which marker
// image was asked for (a drawable resource or the default pin in a hue).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;
    private final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** The drawable resource id, or 0 for a default pin. */
    public int getResourceId() {
        return resourceId;
    }

    /** The default pin's hue (0-360); meaningless for a resource image. */
    public float getHue() {
        return hue;
    }

    @Override
    public String toString() {
        return resourceId != 0 ? "resource:" + resourceId : "defaultMarker:" + hue;
    }
}
