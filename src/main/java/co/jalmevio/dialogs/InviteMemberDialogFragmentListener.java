/*
 * Callback that reports invited members, or that the invite attempt failed.
 */
package co.jalmevio.dialogs;

import co.jalmevio.core.models.DashboardMember;

import java.util.List;

public interface InviteMemberDialogFragmentListener {
	public void onInvitedMembers(List<DashboardMember> membersInvited);
	public void onInvitedMembersFailed();
}
