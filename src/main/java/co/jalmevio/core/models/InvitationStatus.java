/*
 * String constants for pending, accepted and rejected invitations.
 */
package co.jalmevio.core.models;

public class InvitationStatus {
    public static final String Pending = "pending";
    public static final String Accepted = "accepted";
    public static final String Rejected = "rejected";
}
