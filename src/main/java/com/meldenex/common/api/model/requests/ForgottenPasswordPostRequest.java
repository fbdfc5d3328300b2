/*
 * Builds an unauthenticated HTTP POST to /forgotten_password carrying only an email address as
 * {"email":"..."}. It sets no credentials, headers or parameters, and parseResponse returns null.
 */
package com.meldenex.common.api.model.requests;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;

import java.util.HashMap;

import org.json.JSONException;

/**
 * POST /forgotten_password - user forgot password
 */
public class ForgottenPasswordPostRequest extends RequestBase
{
    /**
     * Only field that reaches the server. It is not passed to setLoginAndPassword.
     */
    String email;

    public ForgottenPasswordPostRequest(String email, IAppSettings appSettings)
    {
        super("POST", appSettings);

        this.email = email;
    }

    //
    // Common request members implementation
    //


    @Override
    public String getURL()
    {
        return getAppSettings().getApiUrl() + "/forgotten_password";
    }

    @Override
    public HashMap<String, String> getHTTPHeaders()
    {
        // No login/password when sending password... chicken&egg thing :)
        return null;
    }

    @Override
    public String getHTTPBody()
    {
        String httpBody = null;

        // A null or empty email gives a null body rather than an object with an empty email.
        if (!TextUtils.isEmpty(email)) {
            Gson gson = new Gson();
            Account account = new Account(email);
            httpBody = gson.toJson(account);
        }

        return httpBody;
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
        // Nothing to parse
        return null;
    }



    /**
     * Gson serialises this as a single email key.
     */
    static class Account
    {
        String email;

        public Account(String email)
        {
            this.email = email;
        }
    }
}
