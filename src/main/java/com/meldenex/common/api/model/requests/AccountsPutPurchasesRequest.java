/*
 * Builds an authenticated HTTP PUT that reports a store purchase for an account. The receipt and
 * signature are sent under one of two JSON shapes, picked by isCar when getHTTPBody is called. The
 * credentials are copied from the app settings at construction, and parseResponse returns null.
 */
package com.meldenex.common.api.model.requests;

import com.google.gson.Gson;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

public class AccountsPutPurchasesRequest extends RequestBase
{
    Long accountId;
    String receipt;
    String signature;
    /**
     * Boxed flag that getHTTPBody unboxes, so it must be non-null when the body is built or a
     * NullPointerException is thrown.
     */
    Boolean isCar;

    public AccountsPutPurchasesRequest(Long accountId, String receipt, String signature,
                                       Boolean isCar,
                                       IAppSettings appSettings)
    {
        super("PUT", appSettings);

        this.accountId = accountId;
        this.receipt = receipt;
        this.signature = signature;
        this.isCar = isCar;
        setLoginAndPassword(appSettings.getUserLogin(), appSettings.getUserPassword());
    }

    @Override
    public String getURL()
    {
        String url = getAppSettings().getApiUrl() + "/accounts";

        if (accountId != null) {
            url += String.format(Locale.US, "/%d", accountId);
        }

        return url;
    }

    @Override
    public HashMap<String, String> getHTTPHeaders()
    {
        return null;
    }

    @Override
    public String getHTTPBody()
    {
        // True sends the receipt as purchaseToken and purchaseSignature. False sends it as
        // subscriptionReceipt and subscriptionSignature. The same two strings go out under
        // different keys.
        if (isCar) {
            return new Gson().toJson(new AccountPutCarPurchase(receipt, signature));
        }
        return new Gson().toJson(new AccountPutProPurchase(receipt, signature));
    }

    @Override
    public HashMap<String, String> getHTTPParams()
    {
        return null;
    }

    @Override
    public ResponseBase parseResponse(String response)
        throws JSONException
    {
        return null;
    }

    /**
     * Its field names are the JSON keys of the true branch.
     */
    static class AccountPutCarPurchase
    {
        String purchaseToken;
        String purchaseSignature;

        public AccountPutCarPurchase(String purchaseToken, String purchaseSignature)
        {
            this.purchaseToken = purchaseToken;
            this.purchaseSignature = purchaseSignature;
        }
    }

    /**
     * Its field names are the JSON keys of the false branch.
     */
    static class AccountPutProPurchase
    {
        String subscriptionReceipt;
        String subscriptionSignature;

        public AccountPutProPurchase(String subscriptionReceipt, String subscriptionSignature)
        {
            this.subscriptionReceipt = subscriptionReceipt;
            this.subscriptionSignature = subscriptionSignature;
        }
    }
}
