/*
 * Immutable brand summary holding a name, a logo blob key and a car count, all set once in the
 * constructor and read through getters.
 */
package com.meldenex.common.model;

public class CarBrand {

    private final String name;
    private final String logoBlobKey;
    private final int numberOfCars;

    public CarBrand(String name, String logoBlobKey, int numberOfCars) {
        this.name = name;
        this.logoBlobKey = logoBlobKey;
        this.numberOfCars = numberOfCars;
    }

    public String getName() {
        return name;
    }

    public String getLogoBlobKey() {
        return logoBlobKey;
    }

    public int getNumberOfCars() {
        return numberOfCars;
    }
}
