/*
 * Holds one stored session as fixed values: the row id, the owning user's id, the creation time
 * string and the token fields, all set once in a constructor and read only through getters.
 */
package com.calrerio.smart_analysis_lite.model;

/**
 * The signed-in user's session: one row of the session table with the OAuth token that the
 * sign-in stored.
 */
public class Session {

    private long mId;
    private long mUserId;
    private String mCreatedAt;
    private String token;
    private int tokenExpiresIn;
    private String tokenType;
    private String tokenScope;
    private String refreshToken;

    /**
     * Sets every field except the id through the constructor below, then sets the row id on top.
     */
    public Session(long mId, long mUserId, String mCreatedAt, String token, int tokenExpiresIn, String tokenType, String tokenScope, String refreshToken) {
        this(mUserId, mCreatedAt, token, tokenExpiresIn, tokenType, tokenScope, refreshToken);
        this.mId = mId;
    }

    /**
     * Leaves the id at 0; the tests build sessions this way and pass them to insertSession.
     */
    public Session(long mUserId, String mCreatedAt, String token, int tokenExpiresIn, String tokenType, String tokenScope, String refreshToken) {
        this.mUserId = mUserId;
        this.mCreatedAt = mCreatedAt;
        this.token = token;
        this.tokenExpiresIn = tokenExpiresIn;
        this.tokenType = tokenType;
        this.tokenScope = tokenScope;
        this.refreshToken = refreshToken;
    }

    public long getmId() {
        return mId;
    }

    public long getmUserId() {
        return mUserId;
    }

    public String getmCreatedAt() {
        return mCreatedAt;
    }

    public String getToken() {
        return token;
    }

    public int getTokenExpiresIn() {
        return tokenExpiresIn;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getTokenScope() {
        return tokenScope;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
