/*
 * Carries the old and new password for a change request, stored as given.
 */
package co.jalmevio.models;

public class JalmeVioPasswordChangeRequest {
	
	public String oldPassword;
	public String newPassword;

    public JalmeVioPasswordChangeRequest(String oldPassword, String newPassword){
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }
}
