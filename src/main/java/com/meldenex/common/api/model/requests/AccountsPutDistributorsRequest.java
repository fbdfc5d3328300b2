/*
 * Builds an authenticated HTTP PUT to /accounts, optionally with an id, that sends a list of
 * distributors. The constructor reads the login and password from the app settings once.
 * getHTTPBody wraps the list in a holder, so Gson emits it under a single distributors key. No
 * response body is parsed, because parseResponse returns null.
 */
package com.meldenex.common.api.model.requests;

import com.google.gson.Gson;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;
import com.meldenex.common.model.DistributorData;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class AccountsPutDistributorsRequest extends RequestBase {
    Long accountId;
    List<DistributorData> distributorData;

    public AccountsPutDistributorsRequest(Long accountId, List<DistributorData> distributorData, IAppSettings appSettings) {
        super("PUT", appSettings);
        this.distributorData = distributorData;
        this.accountId = accountId;
        // The credentials are copied from the settings at construction, so a later login change
        // does not affect this request.
        setLoginAndPassword(appSettings.getUserLogin(), appSettings.getUserPassword());
    }

    @Override
    public String getURL() {
        String url = getAppSettings().getApiUrl() + "/accounts";

        if (accountId != null) {
            url += String.format(Locale.US, "/%d", accountId);
        }

        return url;
    }

    @Override
    public String getHTTPBody() {
        String body = null;

        // A null list gives a null body. An empty list still serialises, as {"distributors":[]}.
        if (this.distributorData != null) {
            Gson gson = new Gson();
            Distributors distributors = new Distributors(this.distributorData);
            body = gson.toJson(distributors);
        }
        return body;
    }

    @Override
    public HashMap<String, String> getHTTPHeaders() {
        return null;
    }

    @Override
    public HashMap<String, String> getHTTPParams() {
        return null;
    }

    @Override
    public ResponseBase parseResponse(String response) throws JSONException {
        return null;
    }

    /**
     * Wrapper object whose only field name becomes the top-level JSON key.
     */
    static class Distributors
    {
        List<DistributorData> distributors;

        public Distributors(List<DistributorData> distributors) {
            this.distributors = distributors;
        }
    }
}
