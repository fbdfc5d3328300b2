/*
 * Favourite state with three constants: NO, YES and DELETING.
 */
package com.meldenex.common.model;

public enum FavouriteStatus {
    NO, YES, DELETING
}
