/*
 * Bundles a friend message, tagged by one of three FriendMessageMsgType values, with inviter
 * details, a target dashboard and two lists of strings.
 */
package co.jalmevio.models;

import java.util.List;

public class FriendResponse {

	public List<String>referralList;
	public List<String>inviteeList;
	public String inviterName;
	public FriendMessageMsgType type;
    public String dashboardId;
    public String inviterId;
    public Dashboard dashboard;
    public String inviterAvatar;

	public enum FriendMessageMsgType{
		TELLFRIEND,
		INVITEFRIEND,
        INVITEFRIENDLOCALLY
	}

    /**
     * Assigns all eight arguments unchanged, including nulls and the given list references.
     */
    public FriendResponse(List<String> referralList, List<String> inviteeList,
                           String inviterName, FriendMessageMsgType type, String dashboardId,
                           String inviterId, Dashboard dashboard, String inviterAvatar){
        this.referralList = referralList;
        this.inviteeList = inviteeList;
        this.inviterName = inviterName;
        this.type = type;
        this.dashboardId = dashboardId;
        this.inviterId = inviterId;
        this.dashboard = dashboard;
        this.inviterAvatar = inviterAvatar;
    }
}
