/*
 * Holds one experiment record: its name, a composer string, method icon, description and duration
 * texts, and numeric ids for itself, its user and its type. It also keeps creation and
 * modification times as strings, the analysis types as one string, a predefined indicator and a
 * method id. Every field has a plain getter and setter and nothing is validated or parsed, so the
 * stored strings keep whatever format the caller supplied.
 */
package com.calrerio.smart_analysis_lite.model;

public class ComposerExperiment {

    private String experimentName;

    private String  mComposerExperiment;

    private String methodDescription;

    private String methodIcon;

    private String methodDuration;

    /**
     * Record id; a long, like mUserId and mExperimentTypeId.
     */
    private long mId;


    private long mUserId;

    /**
     * Timestamps are held as strings and are never parsed or compared in this class.
     */
    private String mCreatedAt;

    private String mLastModified;

    private long mExperimentTypeId;

    private String currentAnalysisTypes;

    /**
     * Kept as an int rather than a boolean; the shown code places no limit on its value.
     */
    private int isAPredefinedExperiment;

    private String experimentMethodId;

    /**
     * Arguments follow a different order from the fields: name, id, user id, created, modified,
     * composer string, icon, description, duration, type id, analysis types, predefined indicator,
     * method id. Most are Strings or longs next to each other, so a swapped pair still compiles
     * and lands in the wrong field.
     */
    public ComposerExperiment(String experimentName, long mId, long mUserId, String mCreatedAt, String mLastModified, String mComposerExperiment, String methodIcon, String methodDescription, String methodDuration, long mExperimentTypeId, String currentAnalysisTypes, int isAPredefinedExperiment, String experimentMethodId) {

        this.experimentName = experimentName;
        this.mId = mId;
        this.mUserId = mUserId;
        this.mCreatedAt = mCreatedAt;
        this.mLastModified = mLastModified;
        this.mComposerExperiment = mComposerExperiment;
        this.methodIcon = methodIcon;
        this.methodDescription = methodDescription;
        this.methodDuration = methodDuration;
        this.mExperimentTypeId = mExperimentTypeId;
        this.currentAnalysisTypes = currentAnalysisTypes;
        this.isAPredefinedExperiment = isAPredefinedExperiment;
        this.experimentMethodId = experimentMethodId;
    }

    public String getCurrentAnalysisTypes() {
        return currentAnalysisTypes;
    }

    public String getExperimentMethodId() {
        return experimentMethodId;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public String getMethodDescription() {
        return methodDescription;
    }

    public String getMethodDuration() {
        return methodDuration;
    }

    public String getMethodIcon() {
        return methodIcon;
    }

    public String getmComposerExperiment() {
        return mComposerExperiment;
    }

    public String getmCreatedAt() {
        return mCreatedAt;
    }

    public long getmExperimentTypeId() {
        return mExperimentTypeId;
    }

    public long getmId() {
        return mId;
    }

    public String getmLastModified() {
        return mLastModified;
    }

    public long getmUserId() {
        return mUserId;
    }

    /**
     * Despite the boolean-style name, returns the stored int unchanged.
     */
    public int isAPredefinedExperiment() {
        return isAPredefinedExperiment;
    }

    /**
     * Setter for isAPredefinedExperiment; its name drops the is prefix, and it accepts any int.
     */
    public void setAPredefinedExperiment(int APredefinedExperiment) {
        isAPredefinedExperiment = APredefinedExperiment;
    }

    public void setCurrentAnalysisTypes(String currentAnalysisTypes) {
        this.currentAnalysisTypes = currentAnalysisTypes;
    }

    public void setExperimentMethodId(String experimentMethodId) {
        this.experimentMethodId = experimentMethodId;
    }

    public void setExperimentName(String experimentName) {
        this.experimentName = experimentName;
    }

    public void setMethodDescription(String methodDescription) {
        this.methodDescription = methodDescription;
    }

    public void setMethodDuration(String methodDuration) {
        this.methodDuration = methodDuration;
    }

    public void setMethodIcon(String methodIcon) {
        this.methodIcon = methodIcon;
    }

    public void setmComposerExperiment(String mComposerExperiment) {
        this.mComposerExperiment = mComposerExperiment;
    }

    public void setmCreatedAt(String mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }

    public void setmExperimentTypeId(long mExperimentTypeId) {
        this.mExperimentTypeId = mExperimentTypeId;
    }

    public void setmId(long mId) {
        this.mId = mId;
    }

    public void setmLastModified(String mLastModified) {
        this.mLastModified = mLastModified;
    }

    public void setmUserId(long mUserId) {
        this.mUserId = mUserId;
    }
}
