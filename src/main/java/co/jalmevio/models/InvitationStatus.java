/*
 * String constants for three invitation states.
 */
package co.jalmevio.models;

public class InvitationStatus {
	public static final String Pending = "pending";
	public static final String Accepted = "accepted";
	public static final String Rejected = "rejected";
}
