/*
 * Builds an HTTP GET for car data. With an id it fetches /cars/id; without one it lists /cars.
 * Which random-valued header is sent depends on that choice and on login state. The response is
 * parsed into a Car array and wrapped in a CarsResponse.
 */
package com.meldenex.common.api.model.requests;

import android.util.Base64;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.CarsResponse;
import com.meldenex.common.api.model.responses.ResponseBase;
import com.meldenex.common.model.Car;
import com.meldenex.common.model.parsers.CarParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;

/**
 * GET /cars - car info
 * GET /cars/:id - car info
 */
public class CarsGetRequest extends RequestBase
{
    /**
     * Selects both the URL form and the header branch below.
     */
    private final Long id;

    public CarsGetRequest(Long id, IAppSettings cfg)
    {
        super("GET", cfg);

        this.id = id;
    }

    //
    // Common request members implementation
    //


    @Override
    public String getURL()
    {
        String url = getAppSettings().getApiUrl() + "/cars";

        if (id != null) {
            // Locale.US keeps ASCII digits, so id 7 gives /cars/7.
            url += String.format(Locale.US, "/%d", id);
        }

        return url;
    }

    @Override
    public HashMap<String, String> getHTTPHeaders()
    {
        HashMap<String, String> result = new HashMap<String, String>();
        // The 16 bytes are generated even when no header uses them. They Base64-encode to 24
        // characters, including two padding characters.
        byte[] random = new byte[16];
        new Random().nextBytes(random);

        // With an id, x-mint-iap is added only for a logged-in user. Without an id, x-mint-pro is
        // always added, logged in or not.
        if (id != null) {

            if (getAppSettings().isUserLoggedIn()) {
                result.put("x-mint-iap", Base64.encodeToString(random, Base64.NO_WRAP));
            }
        }
        else {
            // Listing all cars uses the pro header
            result.put("x-mint-pro", Base64.encodeToString(random, Base64.NO_WRAP));
        }

        return result;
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
        // Parse failures propagate as JSONException.
        Car[] cars = CarParser.parseJson(response);
        return new CarsResponse(cars);
    }

}
