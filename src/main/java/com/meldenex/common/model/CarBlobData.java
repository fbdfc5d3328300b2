/*
 * Describes one blob attached to a car. The car id, blob key and CarBlobType are fixed when it is
 * built, while the sort order and checksum are mutable and stay at 0 and null until their setters
 * run.
 */
package com.meldenex.common.model;

import com.meldenex.common.enums.CarBlobType;

public class CarBlobData {

    private final long carId;
    private final String blobKey;
    private final CarBlobType type;
    private int sort;
    private String checksum;

    public CarBlobData(long carId, String blobKey, CarBlobType type) {
        this.carId = carId;
        this.blobKey = blobKey;
        this.type = type;
    }

    public long getCarId() {
        return carId;
    }

    public String getBlobKey() {
        return blobKey;
    }

    public CarBlobType getType() {
        return type;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getSort() {
        return sort;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getChecksum() {
        return checksum;
    }
}
