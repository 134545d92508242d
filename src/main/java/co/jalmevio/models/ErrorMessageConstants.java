package co.jalmevio.models;

/**
 * Constants for error messages. This class contains static constants to match errors from/to the server.
 */
public class ErrorMessageConstants {

    /**
     * The network error IS NOT a server error. It identifies an operation
     * that has been rejected due to network failures.
     */
    public static final int NETWORK_ERROR = 0;

    /**
     * This error identifies an internal server error.
     */
    public static final int SERVER_ERROR = 1;

    /**
     * Codes are compared by value with server replies, so renumbering any of them breaks matching.
     */
    public static final int ABORT_RETRY = 701;

    /**
     * Code for an unknown error.
     */
    public static final int UNKNOWN_ERROR = -1;

    /**
     * The user doesn't exist.
     */
    public static final int USER_ERROR = 100;

    /**
     * 1xx codes concern users and invites, 2xx dashboards, 3xx invite limits.
     */
    public static final int INVITE_ALREADY_EXISTS = 101;

    /**
     * NO dashboard passed or none found.
     */
    public static final int DASHBOARD_NOT_FOUND_ERROR = 200;

    public static final int DASHBOARD_UPDATE_MEMBERS_ERROR = 201;

    /**
     * The max number of invites for a member has been exceeded.
     */
    public static final int MAX_INVITES_REACHED_ERROR = 300;

    /**
     * Adding user to a dashboard who's already in it.
     */
    public static final int USER_TO_ADD_ALREADY_IN_DASHBOARD = 301;

    /**
     * Error on the phone validation.
     */
    public static final int CODE_VALIDATION_ERROR = 501;

    /**
     * Error on the validation code creation.
     */
    public static final int CODE_CREATION_ERROR = 500;

    /**
     * The token has expired and now it's not valid.
     */
    public static final int TOKEN_NOT_VALID = 400;

    /**
     * Authentication error
     */
    public static final int UNAUTHORIZED_ERROR = 401;

    public static final int TOO_MANY_PHONES_VALUES_ = 502;

    /**
     * 6xx codes cover referrals and groups; keep values unique across this class.
     */
    public static final int INVALID_REFERRAL = 600;

    public static final int TOO_MANY_GROUPS = 602;

    private ErrorMessageConstants() {
        // Avoid instance creation.
        super();
    }

}
