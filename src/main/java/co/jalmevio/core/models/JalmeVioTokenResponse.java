/*
 * Tokens and user that updateAuthTokens reads after login or revalidation.
 */
package co.jalmevio.core.models;

public class JalmeVioTokenResponse {

	public String authToken;
	public String revalidationToken;
	public User   user;
}
