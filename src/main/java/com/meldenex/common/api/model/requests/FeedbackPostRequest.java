/*
 * Builds an HTTP POST that sends a feedback message to /feedbacks as a one-key JSON object. No
 * headers or parameters are set, and no response is parsed.
 */
package com.meldenex.common.api.model.requests;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;

import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;

/**
 * POST /feedbacks - send feedback, as {"message": "..."}
 */
public class FeedbackPostRequest extends RequestBase
{
    private String message;

    public FeedbackPostRequest(String message, IAppSettings cfg)
    {
        super("POST", cfg);

        this.message = message;
    }


    @Override
    public String getURL()
    {
        return getAppSettings().getApiUrl() + "/feedbacks";
    }

    @Override
    public HashMap<String, String> getHTTPHeaders()
    {
        return null;
    }

    @Override
    public String getHTTPBody()
    {
        String str = null;

        // A null or empty message produces a null body instead of {"message":""}.
        if (!TextUtils.isEmpty(message)) {
            // Gson escapes the text, so a message containing quotes or newlines still yields valid
            // JSON.
            str = new Gson().toJson(Collections.singletonMap("message", message));
        }

        return str;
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

}
