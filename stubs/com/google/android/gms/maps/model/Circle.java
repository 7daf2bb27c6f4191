// Stands in for Google Play services (no registry serves it): only what this app calls, real names and signatures.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {
    private final GoogleMap map;
    private final LatLng center;
    private final double radius;

    public Circle(GoogleMap map, LatLng center, double radius) {
        this.map = map;
        this.center = center;
        this.radius = radius;
    }

    public void remove() {
        map.removeOverlay(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
