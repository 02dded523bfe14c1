// Stand-in for the maps utility library's ClusterItem (its map host, Play services, can't run here):
// something with a place on the map.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
