/*
 * Map marker for the maps clustering library, exposing lat/lng, name and address through
 * getPosition, getTitle and getSnippet. The certification, service and photo lists convert to and
 * from comma-joined strings. Equality and hashing use only id.
 */
package com.meldenex.common.model;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MarkerItem implements ClusterItem {

    private static final String DELIMITER = ",";
    public long id;
    public String name;
    public String address;
    public double lat;
    public double lng;
    public String phone;
    public String email;
    public String web;
    public boolean isPremium;
    public List<String> certifications = new ArrayList<>();
    public List<String> services = new ArrayList<>();
    public List<String> photos = new ArrayList<>();

    /**
     * Joins with bare commas, so [a, b] becomes "a,b"; an entry that itself contains a comma
     * splits into two entries when read back.
     */
    public String getServicesString() {
        return TextUtils.join(DELIMITER, services);
    }

    /**
     * Replaces the list contents in place. split drops trailing empty parts, so "a,b," gives [a,
     * b], but an empty input gives one empty entry and a null input throws. The other two setters
     * behave the same way.
     */
    public void setServices(String value) {
        services.clear();
        services.addAll(Arrays.asList(value.split(DELIMITER)));
    }

    public String getCertificationsString() {
        return TextUtils.join(DELIMITER, certifications);
    }

    public void setCertifications(String value) {
        certifications.clear();
        certifications.addAll(Arrays.asList(value.split(DELIMITER)));
    }

    public String getPhotoString() {
        return TextUtils.join(DELIMITER, photos);
    }

    public void setPhotos(String value) {
        photos.clear();
        photos.addAll(Arrays.asList(value.split(DELIMITER)));
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(lat, lng);
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getSnippet() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        // Markers with the same id are equal whatever their other fields hold, and hashCode hashes
        // that same id to keep the two consistent.
        return o instanceof MarkerItem && ((MarkerItem) o).id == this.id;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }
}
