/*
 * Builds an HTTP GET for account data. The URL is the configured API base plus /accounts, with an
 * optional numeric id after it. No headers, body or query parameters are supplied. The response
 * text is parsed into account data and wrapped in an AccountsResponse.
 */
package com.meldenex.common.api.model.requests;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.AccountsResponse;
import com.meldenex.common.api.model.responses.ResponseBase;
import com.meldenex.common.model.AccountData;
import com.meldenex.common.model.parsers.AccountParser;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

/**
 * GET /accounts - user info
 * GET /accounts/:id - user's info
 */
public class AccountsGetRequest extends RequestBase
{
    /**
     * When null the bare /accounts path is requested; otherwise the id becomes a path segment.
     */
    Long accountId;

    public AccountsGetRequest(Long accountId, IAppSettings config)
    {
        super("GET", config);

        this.accountId = accountId;
    }

    //
    // Common request members implementation
    //

    @Override
    public String getURL()
    {
        String url = getAppSettings().getApiUrl() + "/accounts";

        if (accountId != null) {
            // Locale.US keeps the number in plain ASCII digits whatever the device locale, so id
            // 42 yields /accounts/42.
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
        return null;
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
        // Malformed JSON surfaces as the JSONException declared by this method rather than as a
        // null response.
        AccountData accountData = AccountParser.parseAccount(response);
        return new AccountsResponse(accountData);
    }

}
