package com.taldavia.shield.client.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A country of the phone number picker, read from the raw country list: its name, two-letter code
 * and calling codes (digits without "+").
 */
public class CountryDetails {

    @SerializedName("name")
    private String name;
    @SerializedName("alpha2Code")
    private String alpha2Code;
    /**
     * A country can have several codes. The list is null if the entry lacks the key.
     */
    @SerializedName("callingCodes")
    private List<String> callingCodes;

    public String getName() {
        return name;
    }

    public String getAlpha2Code() {
        return alpha2Code;
    }

    public List<String> getCallingCodes() {
        return callingCodes;
    }
}
