// Stand-in for the maps utility library's ClusterManager (its map host, Play services, can't run
// here): keeps the items, and on cluster() groups those that lie within 100dp of each other at the
// camera's zoom and hands the groups to the renderer, which puts the markers on the GoogleMap
// stand-in (one marker per item unless the renderer draws a group as one cluster marker). Marker
// clicks on a cluster marker go to the OnClusterClickListener.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    private static final double MAX_DISTANCE_DP = 100;

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> onClusterClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.onClustersChanged(Collections.<Cluster<T>>emptySet());
        this.renderer = renderer;
    }

    public DefaultClusterRenderer<T> getRenderer() {
        return renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    public void cluster() {
        // Groups and redraws at once on the calling thread, whereas the library clusters in the
        // background and renders later.
        renderer.onClustersChanged(group(map.getCameraPosition().zoom));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        return cluster != null && onClusterClickListener != null && onClusterClickListener.onClusterClick(cluster);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    // Each group starts from the first item not yet grouped and takes every other such item inside a
    // square of MAX_DISTANCE_DP around it; x and y run from 0 to 1 across the world map.
    private Set<Cluster<T>> group(float zoom) {
        double span = MAX_DISTANCE_DP / (256 * Math.pow(2, Math.floor(zoom)));
        List<T> left = new ArrayList<>(items);
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        while (!left.isEmpty()) {
            T seed = left.remove(0);
            StaticCluster<T> cluster = new StaticCluster<>(seed.getPosition());
            cluster.items.add(seed);
            for (Iterator<T> it = left.iterator(); it.hasNext(); ) {
                T other = it.next();
                if (Math.abs(x(other.getPosition()) - x(seed.getPosition())) <= span / 2
                        && Math.abs(y(other.getPosition()) - y(seed.getPosition())) <= span / 2) {
                    cluster.items.add(other);
                    it.remove();
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    private static double x(LatLng position) {
        return position.longitude / 360 + 0.5;
    }

    private static double y(LatLng position) {
        double sin = Math.sin(Math.toRadians(position.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        private final List<T> items = new ArrayList<>();

        StaticCluster(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
