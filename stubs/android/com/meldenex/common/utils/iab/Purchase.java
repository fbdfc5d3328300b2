/*
 * Stand-in for Google Play billing's Purchase (Play billing is not served here): the members the
 * price button reads. The stand-in billing never completes a purchase, so none is ever made.
 */
package com.meldenex.common.utils.iab;

public class Purchase {
    String mSku;
    String mOriginalJson;
    String mSignature;

    public String getSku() { return mSku; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    @Override
    public String toString() {
        return "PurchaseInfo: " + mOriginalJson;
    }
}
