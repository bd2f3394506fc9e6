/*
 * Serializable value holder for the metadata of one analysis: experiment type id, creation time as
 * text, user id, latitude, longitude and experiment name. Fields are reached only through plain
 * getters and setters, so any caller can change them after construction, and no value is
 * validated.
 */
package com.calrerio.smart_analysis_lite.model;

import java.io.Serializable;

public class AnalysisAdditionalInfo implements Serializable {
    /**
     * Fixed serial version, so serialized instances stay readable while the field layout stays
     * compatible; changing it makes earlier serialized objects fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 6060210544600464481L;

    private int experimentTypeId;
    private String createdAt;
    private long userId;
    private double lat;
    private double lng;
    private String experimentName;

    /**
     * Builds an unset instance: the type id starts at -1 rather than Java's default 0, strings are
     * null and coordinates 0; userId is never assigned here and keeps the default 0.
     */
    public AnalysisAdditionalInfo(){
        experimentTypeId = -1;
        createdAt = null;
        lat = 0;
        lng = 0;
        experimentName = null;
    }

    /**
     * Stores every argument as given, with no checks; either string may be null.
     */
    public AnalysisAdditionalInfo(int experimentTypeId, String createdAt, long userId, double lat, double lng, String experimentName){
        this.experimentTypeId = experimentTypeId;
        this.createdAt = createdAt;
        this.userId = userId;
        this.lat = lat;
        this.lng = lng;
        this.experimentName = experimentName;
    }

    /************************************************************************************************
     *                                                                                              *
     *                               GETTER AND SETTER METHODS                                      *
     *                                                                                              *
     ***********************************************************************************************/

    public String getCreatedAt() {
        return createdAt;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public int getExperimentTypeId() {
        return experimentTypeId;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public long getUserId() {
        return userId;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setExperimentName(String experimentName) {
        this.experimentName = experimentName;
    }

    public void setExperimentTypeId(int experimentTypeId) {
        this.experimentTypeId = experimentTypeId;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
