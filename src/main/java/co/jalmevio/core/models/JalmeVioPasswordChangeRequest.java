/*
 * Pairs the old password with the new one for a password change.
 */
package co.jalmevio.core.models;

public class JalmeVioPasswordChangeRequest {

    public String oldPassword;
    public String newPassword;


    public JalmeVioPasswordChangeRequest(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }
}
