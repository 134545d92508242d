/*
 * A serializable pair of a Dashboard and a remaining invite count.
 */
package co.jalmevio.models;

import java.io.Serializable;

public class AddMemberResponse implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public Dashboard dasboard;
	public int remainingInvites;

}
