/*
 * Holds the auth and revalidation tokens and the User they belong to.
 */
package co.jalmevio.models;

public class JalmeVioTokenResponse {
	public String authToken;
	public String revalidationToken;
	
	public User user;
	
}
