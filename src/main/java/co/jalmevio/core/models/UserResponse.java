/*
 * Carries a status, stored as its enum constant name, and a Facebook id.
 */
package co.jalmevio.core.models;

public class UserResponse {

	public enum UserResponseStatus {
		OK, PENDING, NONE;

	}

	public String status;

	public String facebookId;

	public UserResponse(UserResponseStatus status, String id) {
		// The enum does not override toString, so PENDING is stored as "PENDING"; a null status
		// throws here.
		this.status = status.toString();
		this.facebookId = id;
	}

}
