// Stands in for Google Play services (no registry serves it): only what this app calls, real names and signatures.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Polygon {
    private final GoogleMap map;
    private final List<LatLng> points;

    public Polygon(GoogleMap map, List<LatLng> points) {
        this.map = map;
        this.points = points;
    }

    public void remove() {
        map.removeOverlay(this);
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
