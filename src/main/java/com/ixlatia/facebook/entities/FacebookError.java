package com.ixlatia.facebook.entities;

/**
 * Request classes match error codes against these and reuse them when no session can be built.
 */
public class FacebookError {

    /*
     * Error code and type reported by Facebook for an expired or invalid access token.
     */
    public static final int ACCESS_TOKEN_EXPIRED_CODE          = 190;
    public static final String ACCESS_TOKEN_EXPIRED_TYPE = "OAuthException";

}
