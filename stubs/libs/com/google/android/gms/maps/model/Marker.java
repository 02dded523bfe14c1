// Stand-in for Google Maps' Marker (Play services can't run here): a marker kept in memory by the
// GoogleMap stand-in, with its position, icon, title and info-window state.
package com.google.android.gms.maps.model;

public final class Marker {

    /** The map that holds the marker; told when the marker is removed or its info window changes. */
    public interface Owner {
        void onRemove(Marker marker);
        /** Returns whether an info window could be drawn for the marker. */
        boolean onShowInfoWindow(Marker marker);
        void onHideInfoWindow(Marker marker);
    }

    private final Owner owner;
    private final String id;
    private final LatLng position;
    private final float zIndex;
    private final BitmapDescriptor icon;
    private String title;
    private float infoWindowAnchorU = 0.5f;
    private float infoWindowAnchorV = 0f;
    private boolean infoWindowShown;
    private boolean removed;

    public Marker(Owner owner, String id, MarkerOptions options) {
        this.owner = owner;
        this.id = id;
        this.position = options.getPosition();
        this.zIndex = options.getZIndex();
        this.icon = options.getIcon();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getZIndex() {
        return zIndex;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setInfoWindowAnchor(float anchorU, float anchorV) {
        infoWindowAnchorU = anchorU;
        infoWindowAnchorV = anchorV;
    }

    public float getInfoWindowAnchorU() {
        return infoWindowAnchorU;
    }

    public float getInfoWindowAnchorV() {
        return infoWindowAnchorV;
    }

    public void showInfoWindow() {
        if (removed) {
            return;
        }
        if (owner.onShowInfoWindow(this)) {
            infoWindowShown = true;
        }
    }

    public void hideInfoWindow() {
        if (infoWindowShown) {
            infoWindowShown = false;
            owner.onHideInfoWindow(this);
        }
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        if (!removed) {
            hideInfoWindow();
            removed = true;
            owner.onRemove(this);
        }
    }

    @Override
    public String toString() {
        return "Marker{" + id + " " + position + (title != null ? " '" + title + "'" : "") + "}";
    }
}
