/*
 * Pairs a facebook id with a status kept as the enum constant's name, such as "PENDING"; a null
 * status throws NullPointerException.
 */
package co.jalmevio.models;

public class UserResponse {
    public String status;
    public String facebookId;

    public UserResponse(UserResponseStatus status, String facebookId) {
        this.status = status.toString();
        this.facebookId = facebookId;
    }
    public enum UserResponseStatus {
        OK,
        PENDING,
        NONE;
    }
}
