/*
 * Base class for purchase, download and version state, inherited by Car and SelectorData; all
 * fields are public and default to false, zero or null.
 */
package com.meldenex.common.model;

public class PurchasableItem {
	public IAPProductData iapProductData;

    public boolean isPurchased;
    public boolean isDownloaded;
    public boolean isNew;
    public boolean isNewOldStatus;
    public boolean isDeleting;
    public int price;
    public String price_txt;
    public long size;
    public int status;
    public long version_db;
    public long version_server;
    public float downloadProgress;
}
