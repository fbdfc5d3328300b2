/*
 * Builds an HTTP POST that creates an account. The constructor hands the email and password to
 * setLoginAndPassword as the request credentials. getHTTPBody serialises the email, password,
 * consent flag and the optional region and external email through the private Account holder. The
 * body is rebuilt from current fields on every call, so the optional setters only take effect if
 * called before it. The reply is parsed as account data.
 */
package com.meldenex.common.api.model.requests;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.AccountsResponse;
import com.meldenex.common.api.model.responses.ResponseBase;
import com.meldenex.common.model.AccountData;
import com.meldenex.common.model.parsers.AccountParser;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

/**
 * POST /accounts - create an account
 */
public class AccountsPostRequest extends RequestBase
{
    /**
     * Null requests plain /accounts; otherwise it is appended as a decimal path segment.
     */
    private final Long accountId;
    private final String email;
    private final String password;
    private final boolean agreedWithGDPR;

    /**
     * Stays null unless setRegion is called; under Gson's default settings a null field is left
     * out of the JSON entirely.
     */
    private String region;

    private String externalEmailAccount;

    public AccountsPostRequest(Long accountId, String email, String password, boolean agreedWithGDPR,
                               IAppSettings config)
    {
        super("POST", config);

        this.accountId = accountId;
        this.email = email;
        this.password = password;
        this.agreedWithGDPR = agreedWithGDPR;

        // Email and password also serve as the credentials of this request, and both are final, so
        // they cannot change after construction.
        setLoginAndPassword(email, password);
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setExternalEmailAccount(String externalEmailAccount) {
        this.externalEmailAccount = externalEmailAccount;
    }

    //
    // Common request members implementation
    //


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
        String httpBody = null;
        // Both email and password must be non-empty for any body to be sent. An empty password
        // yields a null body, not partial JSON.
        if (!(TextUtils.isEmpty(email) || TextUtils.isEmpty(password))) {
            httpBody = new Gson().toJson(new Account(email, password, agreedWithGDPR, region, externalEmailAccount));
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
        AccountData accountData = AccountParser.parseAccount(response);
        return new AccountsResponse(accountData);
    }

    /**
     * Gson takes the JSON keys from these field names, for example "email", "password" and
     * "agreedWithGDPR", so renaming a field changes what the server receives.
     */
    private static class Account
    {
        private final String email;
        private final String password;
        private final boolean agreedWithGDPR;

        private final String region;

        private final String externalEmailAccount;

        public Account(String email, String password, boolean agreedWithGDPR, String region, String externalEmailAccount)
        {
            this.email = email;
            this.password = password;
            this.agreedWithGDPR = agreedWithGDPR;
            this.region = region;
            this.externalEmailAccount = externalEmailAccount;
        }
    }
}
