/*
 * Hosts the member list for one active dashboard and turns adapter events into dialogs.
 * onCreateView inflates the layout and builds a MemberListInfo with no dashboard. It then applies
 * any dashboard given earlier through setActiveDashboard, which creates a fresh adapter for it.
 * Invite taps open an invite dialog and delete taps open a remove confirmation dialog, while the
 * dialogs' callbacks toggle the loading bar.
 */
package co.jalmevio.drawing.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import co.jalmevio.R;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.DashboardMember;
import co.jalmevio.dialogs.InviteJalmeVioFriendsDialogFragment;
import co.jalmevio.dialogs.InviteMemberDialogFragmentListener;
import co.jalmevio.dialogs.RemoveMemberDialogFragment;

import java.util.List;

public class SettingsConnectedUsersFragment extends Fragment implements SettingsConnectedUsersAdapter.UsersAdapterListener, InviteMemberDialogFragmentListener, RemoveMemberDialogFragment.RemoveMemberDialogFragmentListener {
	
	private static final String EXTRA_DASHBOARD_ID = "extraDashboardId";
	
	private Context context;
	private View view;
	private View loadingBar;
	private ViewGroup userListContainer;
	
	/**
	 * Bundles the inflated list view, its ListView, the dashboard shown and the adapter for it.
	 * The adapter is null whenever no dashboard is set, which leaves the list empty.
	 */
	private static class MemberListInfo {
		Dashboard dashboard;
		View rootView;
		ListView list;
		SettingsConnectedUsersAdapter adapter;
		boolean toDelete;

		public MemberListInfo() {
			dashboard = null;
			rootView = null;
			list = null;
			adapter = null;
			toDelete = false;
		}
		
		public MemberListInfo(Dashboard dashboard, View rootView, ListView list, SettingsConnectedUsersAdapter adapter, boolean toDelete) {
			this.dashboard = dashboard;
			this.rootView = rootView;
			this.list = list;
			this.adapter = adapter;
			this.toDelete = toDelete;
		}
		
		/**
		 * Replaces the adapter rather than reloading the old one, so the new dashboard's members
		 * are read fresh on first use.
		 */
		public void setDashboard(Dashboard dashboard, Context context, SettingsConnectedUsersAdapter.UsersAdapterListener listener) {
			this.dashboard = dashboard;
			
			if(dashboard != null) {
				adapter = new SettingsConnectedUsersAdapter(listener, context, dashboard.getId());
			} else {
				adapter = null;
			}
			
			list.setAdapter(adapter);
		}
		
		public static MemberListInfo create(Context context, ViewGroup parent, SettingsConnectedUsersAdapter.UsersAdapterListener listener, Dashboard dashboard) {
			MemberListInfo info = new MemberListInfo();
			info.rootView = LayoutInflater.from(context).inflate(R.layout.drawing_settings_connected_users_list, parent, false);
			info.dashboard = dashboard;
			info.list = (ListView)info.rootView.findViewById(R.id.connectedUsersList);

			if(dashboard != null) {
				info.adapter = new SettingsConnectedUsersAdapter(listener, context, dashboard.getId());
			} else {
				info.adapter = null;
			}
			
			info.toDelete = false;
			info.list.setAdapter(info.adapter);
			info.list.setVerticalFadingEdgeEnabled(true);
			
			return info;
		}
		
		
		
		public String getDashboardId() {
			// An empty string stands for no dashboard, and isDashboard(String) treats it as
			// matching that state.
			return dashboard == null ? "" : dashboard.getId();
		}
		
		public boolean isDashboard(Dashboard other) {
			// With no dashboard this matches only a null argument; otherwise it compares ids.
			return dashboard == null? other == null : dashboard.getId().equals(other.getId());
		}
		
		public boolean isDashboard(String otherId) {
			return dashboard == null? otherId == null || otherId.isEmpty() : dashboard.getId().equals(otherId);
		}
	}
	private MemberListInfo memberContainer = null;
	
	private Dashboard activeDashboard = null;
	
    public final static SettingsConnectedUsersFragment newInstance() {
    	return new SettingsConnectedUsersFragment();
	}
	
    /**
     * Relies on memberContainer, which onCreateView creates. Before the fragment has an activity,
     * the dashboard is only stored and gets applied in onCreateView.
     */
    public void setActiveDashboard(Dashboard dashboard) {
    	activeDashboard = dashboard;
    	if(getActivity() != null) {
    		memberContainer.setDashboard(activeDashboard, getActivity().getApplicationContext(), this);
    	} // else: mem list created in onCreateView
    }
    
    
	public String getActiveDashboardId() {
		return memberContainer.getDashboardId();
	}

	public boolean isActiveDashboard(final Dashboard other) {
		return memberContainer.isDashboard(other);
	}
	
	public boolean isActiveDashboard(final String otherId) {
		return memberContainer.isDashboard(otherId);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.drawing_settings_connected_users_fragment, container, false);
    	view = rootView;
    	context = getActivity().getApplicationContext();

		setupLayout();
		setRetainInstance(false);

		// setupLayout has run by now, so memberContainer exists when setActiveDashboard uses it.
		if(activeDashboard != null) {
			setActiveDashboard(activeDashboard);
		} // else: mem list created in setupLayout

		return rootView;
    }
    
    public void setLoadingBarVisibility(final boolean visible) {
    	if(loadingBar != null) {
    		if(visible) {
				loadingBar.setVisibility(View.VISIBLE);
    		} else {
				loadingBar.setVisibility(View.GONE);
    		}
    	}
    }
    
    public void refreshUserList(String dashboardId) {
    	if(memberContainer != null && memberContainer.adapter != null) {
    		memberContainer.adapter.resetMembers();
        }
    }

	private void setupLayout() {
		loadingBar = view.findViewById(R.id.usersLoading);
		userListContainer = (ViewGroup)view.findViewById(R.id.usersListContainer);
		
		createMembersLists();
	}

	/**
	 * Reloads members and then refreshes the list, whereas updateMembersList only refreshes with
	 * the cached members.
	 */
	public void updateMembers() {
        if(memberContainer != null && memberContainer.adapter != null) {
    		memberContainer.adapter.resetMembers();
            memberContainer.adapter.notifyDataSetChanged();
        }
	}
	
	public void updateMembersList() {
        if(memberContainer != null && memberContainer.adapter != null) {
            memberContainer.adapter.notifyDataSetChanged();
        }
	}
	
    private void createMembersLists() {
    	// Starts with no dashboard, so the adapter is null and the reset below is skipped at this
    	// point.
    	memberContainer = MemberListInfo.create(getActivity().getApplicationContext(), userListContainer, this, null);
    	if(memberContainer.adapter != null) {
    		memberContainer.adapter.resetMembers();
    	}
    	userListContainer.addView(memberContainer.rootView);
    }
    
    
	@Override
	public void onMemberInviteClicked() {
		showInviteFriendsFragment();
	}

	private void showInviteFriendsFragment() {
    	// Looks up an existing invite dialog by tag, so a second one is not opened while the first
    	// is attached.
    	Fragment frag = getFragmentManager().findFragmentByTag("inviteMember");
    	
		if(memberContainer != null && (frag == null || frag.isDetached())) {
		    final DialogFragment inviteMemberFragment = new InviteJalmeVioFriendsDialogFragment(this, memberContainer.dashboard);
		    inviteMemberFragment.show(getActivity().getSupportFragmentManager(), "inviteMember");
		}
	}
	
	
	@Override
	public void onMemberDeleteClicked(Dashboard dashboard, DashboardMember member) {
		final DialogFragment removeMemberFragment = new RemoveMemberDialogFragment(this, dashboard, member);
		removeMemberFragment.show(getActivity().getSupportFragmentManager(), "removeMember");
	}

	@Override
	public void onMemberRemoveRequested(DashboardMember member) {
		// The bar is shown when a removal or invite starts; only the failure callbacks here hide
		// it again.
		setLoadingBarVisibility(true);
	}

	@Override
	public void onMemberRemoveFailed(DashboardMember member) {
		setLoadingBarVisibility(false);
	}

	@Override
	public void onInvitedMembers(List<DashboardMember> membersToAdd) {
		setLoadingBarVisibility(true);
	}

	@Override
	public void onInvitedMembersFailed() {
		setLoadingBarVisibility(false);
	}

	/**
	 * Reopens the invite dialog after a Facebook login, using the same duplicate check.
	 */
	public void onFacebookLogin() {
		showInviteFriendsFragment();
	}
}
