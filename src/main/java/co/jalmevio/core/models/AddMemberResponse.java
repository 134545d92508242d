/*
 * Serializable result holding a dashboard and the count of remaining invites.
 */
package co.jalmevio.core.models;

import java.io.Serializable;

public class AddMemberResponse implements Serializable{

	private static final long serialVersionUID = 1L;
	public Dashboard dasboard;
	public int remainingInvites; // Aux. field
}
