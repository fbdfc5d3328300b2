/*
 * Holds an array of cars; the single-car constructor wraps its argument in a one-element array.
 */
package com.meldenex.common.api.model.responses;

import com.meldenex.common.model.Car;

public class CarsResponse extends ResponseBase {

  public Car[] cars;

  public CarsResponse(Car car) {
    this.cars = new Car[]{car};
  }

  public CarsResponse(Car[] cars) {
    this.cars = cars;
  }
}
