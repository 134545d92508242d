package co.jalmevio.core.models;

/**
 * Body of the (deprecated) beta invite request: the e-mail that asks for an invite.
 */
public class Invite {

	public String email;

	public Invite(String email) {
		this.email = email;
	}
}
