/*
 * Lists of selector and car ids to restore, plus a nullable premiumAccountUntil.
 */
package com.meldenex.common.model;

import java.util.List;

public class PurchaseData {
    public List<Long> restoreSelectorIds;
    public List<Long> restoreCarIds;
    public Long premiumAccountUntil;
}
