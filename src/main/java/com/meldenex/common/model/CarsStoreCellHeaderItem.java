/*
 * Empty class with no fields or behaviour; instances carry only their type.
 */
package com.meldenex.common.model;

public class CarsStoreCellHeaderItem {
}
