/*
 * Bundles the data of one friend message: referral and invitee id lists, the inviter's id, name
 * and avatar, the dashboard both as an id and as an object, and the message kind. The constructor
 * only assigns fields and copies nothing, so the lists passed in are shared with the caller.
 */
package co.jalmevio.core.models;

import java.util.List;

public class FriendResponse{

    public List<String> referralList;
    public List<String> inviteeList;
    public String inviterName;
    public FriendMessageMsgType type;
    public String dashboardId;
    public String inviterId;
    public Dashboard dashboard;
    public String inviterAvatar;

    /**
     * @param referralList
     * @param inviteeList
     * @param type
     * @param dashboardId
     * @param inviterId
     */
    public FriendResponse(List<String> referralList, List<String> inviteeList,
                          String inviterName, FriendMessageMsgType type, String dashboardId,
                          String inviterId, Dashboard dashboard, String inviterAvatar) {
        super();
        this.referralList = referralList;
        this.inviteeList = inviteeList;
        this.inviterName = inviterName;
        this.type = type;
        this.dashboardId = dashboardId;
        this.inviterId = inviterId;
        this.dashboard = dashboard;
        this.inviterAvatar = inviterAvatar;
    }

    /**
     * Message kinds, with no numeric codes attached; the declaration order sets their ordinals.
     */
    public static enum FriendMessageMsgType {
        TELLFRIEND, INVITEFRIEND, INVITEFRIENDLOCALLY
    }
}
