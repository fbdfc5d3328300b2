/*
 * Stand-in for Google Play billing's Inventory (Play billing is not served here): the inventory
 * of a user who has bought nothing.
 */
package com.meldenex.common.utils.iab;

public class Inventory {

    /** Returns null: no product is owned. */
    public Purchase getPurchase(String sku) {
        return null;
    }
}
