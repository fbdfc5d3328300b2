/*
 * Distributor contact record whose constructor fixes name, company, email and phone; the other
 * fields stay mutable. Gson maps telephone to the key phone and isFavourite to favorited. The
 * serialize=false Expose marks take effect only on a Gson built to honour Expose annotations.
 */
package com.meldenex.common.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DistributorData {
    public DistributorData(String name, String company, String email, String telephone) {
        this.name = name;
        this.company = company;
        this.email = email;
        this.telephone = telephone;
    }

    public final String name;
    public final String company;
    public final String email;
    @SerializedName("phone")
    public final String telephone;

    @Expose(serialize = false)
    public long id;
    @Expose(serialize = false)
    public boolean syncStatus;
    @SerializedName("favorited")
    public boolean isFavourite;
    @Expose(serialize = false)
    public boolean isEmailInvalidate;
    @Expose(serialize = false)
    public boolean isTeleInvalidate;
}
