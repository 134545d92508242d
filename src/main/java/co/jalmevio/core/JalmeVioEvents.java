/*
 * Shared constants for the app: three result codes, a set of named action strings, the keys under
 * which extra values are stored, login and password error codes, and an invite method enum.
 * Nothing here holds state or runs logic. The values matter only as fixed strings and numbers that
 * other code compares against or looks up by, so changing a value changes behaviour everywhere the
 * constant is used.
 */
package co.jalmevio.core;

public class JalmeVioEvents
{
    /**
     * The result codes are 0, 1 and 2 and differ from each other, so a received int maps to
     * exactly one outcome; a new outcome needs a value outside this set.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCELLED = 1;
    public static final int RESULT_FAILED = 2;

    /**
     * Every action value in this class is a distinct short string. A duplicate would make two
     * actions indistinguishable to any code that compares the strings, so check a new value
     * against all the others before adding it.
     */
    public static final String ACTION_RESULT_VERIFICATION_NUMBER_AVAILABLE = "ARVNA";
    public static final String ACTION_RESULT_GENERATE_VERIFICATION_CODE = "ARGVC";
    public static final String ACTION_RESULT_VERIFICATION = "ARVER";
    public static final String ACTION_RESULT_PHONE_NUMBER_UPDATE = "ARPNU";
    public static final String ACTION_RESULT_LOGIN = "ARLI";
    public static final String ACTION_RESULT_FIND_PHONE_FRIENDS = "ARFPF";

    public static final String ACTION_RESULT_REGISTER_ENDPOINT = "ARRE";
    public static final String ACTION_RESULT_USER_INVITE = "ARUI";
    public static final String ACTION_RESULT_USER_EXPELL = "ARUE";
    public static final String ACTION_RESULT_DASHBOARD_LEAVE = "ARDL";
    public static final String ACTION_RESULT_CREATE_BOARD = "ARCB";

    public static final String ACTION_INVITES_UPDATED = "AIU";

    public static final String ACTION_RESULT_USER_VALIDATE = "ARUV";
    public static final String ACTION_RESULT_USER_PASSWORD_CHANGE = "ARUPC";
    public static final String ACTION_RESULT_USER_PASSWORD_RECEOVER = "ARUPR";
    public static final String ACTION_RESULT_USER_CREATE = "ARUC";
    public static final String ACTION_RESULT_USER_EMAIL_AVAILABLE = "ARUEA";
    public static final String ACTION_RESULT_ACCEPT_DASHBOARD_INVITE = "ARADI";
    public static final String ACTION_RESULT_REJECT_DASHBOARD_INVITE = "ARRDI";
    public static final String ACTION_RESULT_ACCEPT_REFERRAL = "ARAR";

    public static final String ACTION_RESULT_UPLOAD_DASHBOARD_IMAGE = "ARUPDI";
    public static final String ACTION_RESULT_UPDATE_DASHBOARD_IMAGE = "ARUDI";

    public static final String ACTION_LOGIN_STATUS_CHANGED = "ALSC";
    public static final String ACTION_BETA_STATUS_CHANGED = "AOBSC";
    public static final String ACTION_CONTACTS_TASK_FINISHED = "ACTF";
    public static final String ACTION_LOCAL_CONTACTS_CHANGED = "ALCC";
    public static final String ACTION_GOOGLE_CONTACTS_CHANGED = "AGCC";
    public static final String ACTION_ALERTS_UPDATED = "AAU";
    public static final String ACTION_DASHBOARD_IMAGE_UPDATED = "ADIU";
    public static final String ACTION_DASHBOARD_USERS_UPDATED = "ADUU";
    public static final String ACTION_DASHBOARD_ONLINE_UPDATED = "ADOU";
    public static final String ACTION_DASHBOARD_TIMESTAMP_UPDATED = "ADTU";
    public static final String ACTION_DASHBOARD_JOINED = "ADJ";
    public static final String ACTION_DASHBOARD_LEFT = "ADL";

    public static final String ACTION_USER_CREATED = "AUC";
    public static final String ACTION_USER_CONFIRMED = "AUCM";
    public static final String ACTION_USER_PASSWORD_RESET_CODE_RECEIVED = "AUPRCR";
    public static final String ACTION_USER_PASSWORD_CHANGED = "AUPC";
    public static final String ACTION_USER_PASSWORD_RECOVER = "AUPR";
    public static final String ACTION_NETWORK_STATUS_CHANGED = "ANSC";

    public static final String ACTION_JALMEVIO_ACTIVITY_STARTED = "ALAS";

    public static final String ACTION_FACEBOOK_GET_FRIENDS = "AFGF";

    public static final String ACTION_ACCOUNT_VALIDATION_CODE_RECEIVED = "AAVCR";
    public static final String ACTION_PHONE_NUMBER_UPDATED = "APNU";

    public static final String ACTION_STICKER_PACK_UPDATE = "ASPU";

    /**
     * The string value, not the constant name, is the key. For example, EXTRA_DASHBOARD holds
     * dashboardId and EXTRA_REMAINING_INVITES holds remainingBetainvites. Renaming a constant is
     * harmless, but editing a value changes the key that every user of the constant reads and
     * writes.
     */
    public static final String EXTRA_PHONE_FRIENDS_ARRAY_LIST = "phoneFriendsArrayList";
    public static final String EXTRA_EMAIL_AVAILABLE = "emailAvailable";
    public static final String EXTRA_REMAINING_INVITES = "remainingBetainvites";
    public static final String EXTRA_PHONE_NUMBER = "phoneNumber";
    public static final String EXTRA_DASHBOARD = "dashboardId";
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_REFERRAL_TYPE = "referralType";
    public static final String EXTRA_REFERRAL = "referral";
    public static final String EXTRA_USER_INFO = "userInfo";
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_RUN_FIND_FRIENDS = "runFindFriends";
    public static final String EXTRA_VALIDATION_CODE = "validationCode";
    public static final String EXTRA_INVITE_METHOD = "inviteMethod";
    public static final String EXTRA_REMOVE_LOADING = "removeLoading";

    public static final String EXTRA_RESET_CODE = "resetCode";

    /**
     * The request id and error details use keys separate from EXTRA_RESULT, so a reader can fetch
     * the outcome and its error data independently.
     */
    public static final String EXTRA_RESULT_REQUEST_ID = "requestId";
    public static final String EXTRA_RESULT_ERROR_TYPE = "errorType";
    public static final String EXTRA_RESULT_ERROR_DATA = "errorData";

    /**
     * Login and password error codes reuse the values 0 and 1, so an error int alone does not say
     * which family it belongs to. The reader must already know whether it is handling a login
     * result or a password result.
     */
    public static final int LOGIN_ERROR_UNKNOWN = 0;
    public static final int LOGIN_ERROR_INVALID = 1;

    public static final int PASSWORD_ERROR_UNKNOWN = 0;
    public static final int PASSWORD_ERROR_INVALID = 1;
    public static final int PASSWORD_ERROR_CODE_INVALID = 2;

    /**
     * Declaration order fixes the ordinals: UNKNOWN is 0, EMAIL is 1 and FACEBOOK is 2. Append new
     * methods at the end if anything stores or compares ordinals.
     */
    public enum InviteMethod
    {
        UNKNOWN, EMAIL, FACEBOOK
    }
}
