package co.jalmevio.core.models;

/**
 * Short topic codes; each constant must keep a distinct value.
 */
public class NotificationTopics {
    public static final String PhoneNumberUpdated = "pnu";
    public static final String CreatedDashboard = "cd";
    public static final String DashboardInvitation = "di";

    public static final String MembersUpdate = "mu";
    public static final String MembersUpdateInvited = "mui";
    public static final String MembersUpdateAccepted = "mua";
    public static final String MembersUpdateExited = "mue";
    public static final String MembersUpdateRejected = "mur";

    // Members online update
    public static final String MembersOnlineUpdate = "mou";
    // Dashboard images update
    public static final String ImageUpdate = "iu";
    // Members seen
    public static final String MembersSeenUpdated = "msu";
    // Someone was nudged
    public static final String NudgeFriend = "nf";
    //Distinct topic to indicate that the referral link was accepted
    public static final String ReferralAccepted = "taf";
    // Distinct topic to indicate that a friend has been added to your friend
    // list
    public static final String FriendAdded = "fa";
    // FacebookLink
    public static final String FacebookLink = "fbl";
    // FacebookUnLink
    public static final String FacebookUnLink = "fbu";


    // Member left on their own
    public static final String MemberSelfExpelled = "mse";
    // Expelled by an administrator
    public static final String MemberExpelled = "me";

    // Jalmevio Oficial Message
    public static final String JalmevioOficialMessage = "lom";

}
