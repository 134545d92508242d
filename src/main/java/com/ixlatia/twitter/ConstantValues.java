package com.ixlatia.twitter;

/**
 * Names and addresses shared by the Twitter sign-in classes.
 */
public class ConstantValues
{
	/**
	 * Where the authorization page sends the browser back, with oauth_token and oauth_verifier
	 * (or denied) as query parameters. OAuthActivity's web view catches it before loading it, so
	 * it only has to be recognisable.
	 */
	public static final String TWITTER_CALLBACK_URL = "jalmevio-twitter://callback";

	public static final String URL_PARAMETER_TWITTER_OAUTH_VERIFIER = "oauth_verifier";
	public static final String URL_PARAMETER_TWITTER_DENIED = "denied";

	public static final String PREFERENCE_TWITTER_OAUTH_TOKEN = "twitter_oauth_token";
	public static final String PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET = "twitter_oauth_token_secret";

	public static final String STRING_EXTRA_AUTHENCATION_URL = "com.ixlatia.twitter.AUTHENTICATION_URL";
	public static final String STRING_EXTRA_REQUEST_CODE = "com.ixlatia.twitter.REQUEST_CODE";
}
