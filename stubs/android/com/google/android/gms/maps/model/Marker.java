// Stand-in for a Google Maps marker: a point with a title on the stand-in map.
package com.google.android.gms.maps.model;

public class Marker {
    private LatLng position;
    private final String title;
    private boolean removed;

    public Marker(LatLng position, String title) {
        this.position = position;
        this.title = title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
