/*
 * Holds one user's account and profile data: a long id, names, username, institution, email,
 * password, creation time, messaging id, profile picture path, cloud user id, role, accepted
 * conditions, country, settings, a uuid string and the deleted-results-while-offline text. Every
 * value except the id is a String, and none is checked or parsed here. The constructor sets all
 * seventeen fields at once, and each field then has its own getter and setter. The profile picture
 * path is reachable through two getters.
 */
package com.calrerio.smart_analysis_lite.model;

public class User {

    /**
     * A long, while setmId takes an int; ids beyond the int range can only arrive through the
     * constructor.
     */
    private long mId;

    private String mFirstName;

    private String mLastName;

    private String mUsername;

    private String mInstitution;
    private String mEmail;
    /**
     * Stored and returned by getmPassword exactly as given; nothing in this class transforms it.
     */
    private String mPassword;
    private String mCreatedAt;
    private String userIdForMessages;
    private String mProfilePicturePath;
    private String mCloudUserId;
    private String mRole;
    /**
     * Accepted conditions, settings and the offline-deletion value are opaque strings here; their
     * format is set by whoever writes them.
     */
    private String acceptedConditions;
    private String country;
    private String settings;
    private String uuid;
    private String deletedResultsWhileOffline;

    /**
     * Seventeen arguments, sixteen of them Strings in a row, so a swapped pair still compiles; the
     * order matches the field declarations.
     */
    public User(long mId, String mFirstName, String mLastName, String mUsername, String mInstitution, String mEmail, String mPassword, String mCreatedAt, String userIdForMessages, String mProfilePicturePath, String mCloudUserId, String mRole, String acceptedConditions, String country, String settings, String uuid, String deletedResultsWhileOffline) {
        this.mId = mId;
        this.mFirstName = mFirstName;
        this.mLastName = mLastName;
        this.mUsername = mUsername;
        this.mInstitution = mInstitution;
        this.mEmail = mEmail;
        this.mPassword = mPassword;
        this.mCreatedAt = mCreatedAt;
        this.userIdForMessages = userIdForMessages;
        this.mProfilePicturePath = mProfilePicturePath;
        this.mCloudUserId = mCloudUserId;
        this.mRole = mRole;
        this.acceptedConditions = acceptedConditions;
        this.country = country;
        this.settings = settings;
        this.uuid = uuid;
        this.deletedResultsWhileOffline = deletedResultsWhileOffline;
    }

    public String getAcceptedConditions() {
        return acceptedConditions;
    }

    public String getCountry() {
        return country;
    }

    public String getDeletedResultsWhileOffline() {
        return deletedResultsWhileOffline;
    }

    /**
     * Returns the same field as getmProfilePicturePath, so either name gives the same value.
     */
    public String getProfilePicturePath() {
        return mProfilePicturePath;
    }

    public String getSettings() {
        return settings;
    }

    public String getUserIdForMessages() {
        return userIdForMessages;
    }

    public String getUuid() {
        return uuid;
    }

    public String getmCloudUserId() {
        return mCloudUserId;
    }

    public String getmCreatedAt() {
        return mCreatedAt;
    }

    public String getmEmail() {
        return mEmail;
    }

    public String getmFirstName() {
        return mFirstName;
    }

    public long getmId() {
        return mId;
    }

    public String getmInstitution() {
        return mInstitution;
    }

    public String getmLastName() {
        return mLastName;
    }

    public String getmPassword() {
        return mPassword;
    }

    public String getmProfilePicturePath() {
        return mProfilePicturePath;
    }

    public String getmRole() {
        return mRole;
    }

    public String getmUsername() {
        return mUsername;
    }

    public void setAcceptedConditions(String acceptedConditions) {
        this.acceptedConditions = acceptedConditions;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDeletedResultsWhileOffline(String deletedResultsWhileOffline) {
        this.deletedResultsWhileOffline = deletedResultsWhileOffline;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public void setUserIdForMessages(String userIdForMessages) {
        this.userIdForMessages = userIdForMessages;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setmCloudUserId(String mCloudUserId) {
        this.mCloudUserId = mCloudUserId;
    }

    public void setmCreatedAt(String mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }

    public void setmEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public void setmFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
    }

    /**
     * The int widens to the long field; for example 42 is stored as 42L, and no value above
     * Integer.MAX_VALUE can be passed.
     */
    public void setmId(int mId) {
        this.mId = mId;
    }

    public void setmInstitution(String mInstitution) {
        this.mInstitution = mInstitution;
    }

    public void setmLastName(String mLastName) {
        this.mLastName = mLastName;
    }

    public void setmPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    /**
     * Only setter for the picture path; both getters read what it stores.
     */
    public void setmProfilePicturePath(String mProfilePicturePath) {
        this.mProfilePicturePath = mProfilePicturePath;
    }

    public void setmRole(String mRole) {
        this.mRole = mRole;
    }

    public void setmUsername(String mUsername) {
        this.mUsername = mUsername;
    }
}
