/*
 * Purchasable car entry that inherits its purchase, download and version state from
 * PurchasableItem and adds brand, blob keys and texts. The blobData list and the about and howTo
 * maps start empty rather than null, so callers can add to them directly.
 */
package com.meldenex.common.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Car extends PurchasableItem {
    public long id;
    public String brandName;
    public String carSeries;
    public String brandLogoBlobKey;
    public String iconBlobKey;
    public String modelBlobKey;
    public List<CarBlobData> blobData = new ArrayList<>();
    public String year;
    public int length;
    public Bitmap icon;
    public boolean favourited;
    public String defaultLanguage;
    public String downloadServerId;
    public String flags;
    public Map<String, String> about = new HashMap<>();
    public String aboutLocalized;
    public Map<String, String> howTo = new HashMap<>();
    public String howToLocalized;
    public int tag;
}
