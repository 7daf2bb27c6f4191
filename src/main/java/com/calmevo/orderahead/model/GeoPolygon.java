/*
 * Holds a polygon of map points read from a JSON array of [latitude, longitude] pairs and tests
 * whether a location lies inside it. contains first rejects points outside the bounding box, which
 * bounds rebuilds from the vertices on every call. It then counts edge crossings.
 */
package com.calmevo.orderahead.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.calmevo.orderahead.json.JsonArrayWrapper;

public class GeoPolygon {

    private LatLng[] vertices;

    public GeoPolygon(JsonArrayWrapper coordinates) {
        vertices = new LatLng[coordinates.size()];

        for (int i=0; i<vertices.length; i++)
            vertices[i] = toLatLng(coordinates.getJsonArray(i));
    }

    // ray casting: each edge crossed on one side of the point flips the result
    public boolean contains(LatLng location) {
        boolean isInPolygon = false;

        if (isInBounds(location))
            for (int i=0; i<vertexCount(); i++) {
                LatLng v1 = vertex(i);
                // Pairs each vertex with the one before it, wrapping so vertex 0 joins the last
                // vertex and each edge is visited once.
                LatLng v2 = vertex((i + vertexCount() - 1) % vertexCount());

                if (crossesEdge(location, v1, v2))
                    if (isLeftOfEdge(location, v1, v2))
                        isInPolygon = !isInPolygon;
            }

        return isInPolygon;
    }

    public int vertexCount() {
        return vertices.length;
    }

    public LatLng vertex(int i) {
        return vertices[i];
    }

    private boolean isInBounds(LatLng location) {
        return bounds().contains(location);
    }

    private static LatLng toLatLng(JsonArrayWrapper coordinate) {
        return new LatLng(coordinate.getFloat(0), coordinate.getFloat(1));
    }

    public LatLngBounds bounds() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (int i=0; i<vertexCount(); i++)
            builder.include(vertex(i));

        return builder.build();
    }

    private boolean crossesEdge(LatLng location, LatLng v1, LatLng v2) {
        // The half-open range counts a vertex shared by two edges only once. It also rejects edges
        // whose ends have equal longitude, so isLeftOfEdge never divides by zero.
        return (v1.longitude <= location.longitude && location.longitude < v2.longitude) ||
                (v2.longitude <= location.longitude && location.longitude < v1.longitude);
    }

    private boolean isLeftOfEdge(LatLng location, LatLng v1, LatLng v2) {
        // Interpolates the edge's latitude at the point's longitude. For an edge from (0,0) to
        // (10,10) and the point (3,5), the edge latitude is 10*5/10+0=5, and 3<5 gives true.
        return location.latitude < ((v2.latitude - v1.latitude) * (location.longitude - v1.longitude)) / (v2.longitude - v1.longitude) + v1.latitude;
    }
}
