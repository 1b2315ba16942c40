/*
 * Holds the list of Geozone objects that Gson reads from the geozones key.
 */
package com.taldavia.shield.client.retrofit.responsebodies;

import com.google.gson.annotations.SerializedName;
import com.taldavia.shield.client.models.Geozone;

import java.io.Serializable;
import java.util.List;

public class GeozoneResponse implements Serializable {
    @SerializedName("geozones")
    private List<Geozone> geozones;

    /**
     * This is the only constructor and it takes an argument, so Gson creates instances without
     * running it; geozones is then null when the key is absent.
     */
    public GeozoneResponse(List<Geozone> geozones) {
        this.geozones = geozones;
    }

    public List<Geozone> getGeozones() {
        return geozones;
    }

    public void setGeozones(List<Geozone> geozones) {
        this.geozones = geozones;
    }

    @Override
    public String toString() {
        return "GeozoneResponse{" +
                "geozones=" + geozones +
                '}';
    }
}
