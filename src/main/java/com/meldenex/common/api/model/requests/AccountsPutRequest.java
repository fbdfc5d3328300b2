/*
 * Builds an authenticated HTTP PUT that changes an account password. The URL is /accounts with an
 * optional id. The request authenticates with the stored login and the old password passed in,
 * while the JSON body carries only the new password. parseResponse returns null.
 */
package com.meldenex.common.api.model.requests;

import com.google.gson.Gson;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

public class AccountsPutRequest extends RequestBase
{
    Long accountId;
    String newPass;

    public AccountsPutRequest(Long accountId, String oldPass, String newPass, IAppSettings appSettings)
    {
        super("PUT", appSettings);

        this.accountId = accountId;
        this.newPass = newPass;
        // The old password is used only as a credential here and is not kept in a field; the body
        // carries only newPass.
        setLoginAndPassword(appSettings.getUserLogin(), oldPass);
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
        // Produces {"password":"..."} with the new password; with Gson defaults a null newPass
        // serialises as {}.
        Gson gson = new Gson();
        AccountPut p = new AccountPut(newPass);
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
     * Field named password so the new value appears under that JSON key.
     */
    static class AccountPut
    {
        String password;

        public AccountPut(String password)
        {
            this.password = password;
        }
    }
}
