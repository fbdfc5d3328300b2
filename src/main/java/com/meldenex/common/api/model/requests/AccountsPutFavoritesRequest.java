/*
 * Builds an authenticated HTTP PUT that replaces the account's favourite selector ids. The URL is
 * /accounts with an optional numeric id. The credentials come from the app settings at
 * construction. The id list is serialised by Gson under a favoritesSelectors key, and
 * parseResponse returns null.
 */
package com.meldenex.common.api.model.requests;

import com.google.gson.Gson;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class AccountsPutFavoritesRequest extends RequestBase
{
    Long accountId;
    List<Long> favoritesSelectors;

    public AccountsPutFavoritesRequest(Long accountId, List<Long> favoritesSelectors, IAppSettings appSettings)
    {
        super("PUT", appSettings);

        this.accountId = accountId;
        this.favoritesSelectors = favoritesSelectors;
        // Login and password are captured here, not when the request is sent.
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
        // The body is always built. With Gson defaults a null list gives {} and a list [3, 5]
        // gives {"favoritesSelectors":[3,5]}.
        Gson gson = new Gson();
        FavoritesSelectors p = new FavoritesSelectors(favoritesSelectors);
        return gson.toJson(p);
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
     * Exists only so Gson writes the list under the favoritesSelectors key.
     */
    private static class FavoritesSelectors
    {
        List<Long> favoritesSelectors;

        public FavoritesSelectors(List<Long> favoritesSelectors) {
            this.favoritesSelectors = favoritesSelectors;
        }
    }
}
