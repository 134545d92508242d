/*
 * Serializable login result holding active dashboards, pending invitations as dashboards, and a
 * phone number.
 */
package co.jalmevio.core.models;

import java.io.Serializable;
import java.util.List;

public class LoginResponse implements Serializable{

	private static final long serialVersionUID = -8327514796008216964L;
	public List<Dashboard> activeDasboards;
    public List<Dashboard> pendingInvitations;
    public String phoneNumber;
}
