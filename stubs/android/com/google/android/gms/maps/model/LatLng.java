/*
 * Stand-in for Google Play services' LatLng (Play services maps is not served here):
 * the constructor and the two coordinates that MarkerItem and ClusterItem use.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
