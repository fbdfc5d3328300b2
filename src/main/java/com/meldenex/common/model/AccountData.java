/*
 * Account response model that Gson converts to and from JSON through its public fields, including
 * those inherited from ResponseBase. toJson and fromJson each build a fresh Gson with default
 * settings.
 */
package com.meldenex.common.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.meldenex.common.api.model.responses.ResponseBase;

import java.util.List;

public class AccountData extends ResponseBase{
    public String login;
    public String password;
    public Long registrationTime;
    public Long premiumAccountUntil;
    public long serverId;
    public String messageLocalizable;
    public List<DistributorData> distArray;
    public List<Long> favoritedArray;
    public List<Object> tickets;

    public String toJson(){
        Gson gson = new Gson();
        return  gson.toJson(this);
    }

    /**
     * Throws JsonSyntaxException on malformed JSON, while a null or empty input string yields null
     * rather than an empty account.
     */
    public static AccountData fromJson(String json) throws JsonSyntaxException{
        Gson gson = new Gson();
        return gson.fromJson(json, AccountData.class);
    }
}
