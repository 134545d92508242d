/*
 * Asks for confirmation before removing a member from a dashboard. When the member is the
 * logged-in user, it asks before leaving instead; this case is found by comparing the member id
 * with the current user's email. Confirming disables both buttons, shows a loading overlay,
 * registers a local broadcast receiver and asks JalmeVioCore to leave or expel. The result comes
 * back as a local broadcast, and onExpelRequestResult shows a toast, reports the event and closes
 * the dialog. The removeRequestPending flag decides whether onPause dismisses and whether the
 * receiver is unregistered in onPause or in onDestroy.
 */
package co.jalmevio.drawing.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.models.Dashboard;
import co.jalmevio.models.DashboardMember;

/**
 * The lint suppression allows the non-default constructor below. The dashboard, member and
 * listener live only in fields set by it.
 */
@SuppressLint("ValidFragment")
public class RemoveMemberDialogFragment extends DialogFragment {

	private RemoveMemberDialogFragmentListener listener = null;
	/**
	 * Acts only on the same action string that the yes handler uses in its IntentFilter.
	 */
	private BroadcastReceiver expelResultReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ARUE"))
				onExpelRequestResult(intent);
		}
	};
	
	private static final int REMOVE_USER_REQUEST_ID = 101;
	
	public static final String TAG = "RemoveMemberDialogFragment";
	
	private TextView title, body;
	private Button yes, no;
	private FrameLayout loading;
	
	private Dashboard dashboard;
	private DashboardMember member;
	/**
	 * Stays null when no user is logged in. The member id then never equals it, and the expel
	 * branch is taken.
	 */
	private String ownMemberEmail;
	private boolean removeRequestPending = false;

	public interface RemoveMemberDialogFragmentListener {
		public void onMemberRemoveRequested(DashboardMember member);
		public void onMemberRemoveFailed(DashboardMember member);
	}

	public RemoveMemberDialogFragment(RemoveMemberDialogFragmentListener listener, Dashboard dashboard, DashboardMember member) {
		this.dashboard = dashboard;
		this.member = member;
		this.listener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_remove_friend);

		title = (TextView) dialog.findViewById(R.id.title_label);
		body = (TextView) dialog.findViewById(R.id.remove_body);
		yes = (Button) dialog.findViewById(R.id.remove_yes);
		no = (Button) dialog.findViewById(R.id.remove_no);
		loading = (FrameLayout) dialog.findViewById(R.id.loading);
		
		if (JalmeVioCore.getInstance().isLoggedIn()) {
		 ownMemberEmail  = JalmeVioCore.getInstance().getCurrentUser().getEmail();
		}
		
		// The same comparison as in the yes handler picks the leave texts for the user's own entry
		// and the remove texts for anyone else.
		if (member.getMemberId().equals(ownMemberEmail)) {
			title.setText(getString(R.string.user_remove_me_title));
			body.setText(getString(R.string.user_remove_me_body, member.getCheckedName()));
			yes.setText(getString(R.string.leave));
		} else {
			yes.setText(getString(R.string.remove));
			title.setText(getString(R.string.user_remove_title));
			body.setText(getString(R.string.user_remove_body, member.getCheckedName()));
		}
		
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Both buttons stay unclickable from here on. Nothing in this class re-enables
				// them, and the dialog closes when the result arrives.
				yes.setClickable(false);
				no.setClickable(false);
				
				loading.setVisibility(View.VISIBLE);
				
				// The receiver is registered before the request is sent so the result cannot
				// arrive unheard. It is unregistered in onDestroy.
				removeRequestPending = true;
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(expelResultReceiver,
			            new IntentFilter("ARUE"));
				
				if (member.getMemberId().equals(ownMemberEmail)) {
					JalmeVioCore.getInstance().leaveDashboard(dashboard.getId(), REMOVE_USER_REQUEST_ID);
				} else {
					JalmeVioCore.getInstance().expelUser(dashboard.getId(), member.getMemberId(), REMOVE_USER_REQUEST_ID);
				}
				
				if (listener != null) {
					listener.onMemberRemoveRequested(member);
				}
			}
		});

		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel also disables both buttons before closing, so a quick second tap does
				// nothing.
				yes.setClickable(false);
				no.setClickable(false);
				dialog.dismiss();
			}
		});

		return dialog;
	}

	@Override
	public void onPause() {
		if (!removeRequestPending) {
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(expelResultReceiver);
		}
		
		super.onPause();
		// Pausing with no request in flight dismisses. While a request is in flight the receiver
		// and dialog are kept so its result is still handled.
		if (!removeRequestPending) {
			dismiss();
		}
	}
	
	@Override
	public void onDestroy() {
		// This pairs with the registration made when yes was tapped. The flag is never reset, so
		// once set, the receiver stays registered until destroy.
		if (removeRequestPending) {
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(expelResultReceiver);
		}
		// References are dropped only after the receiver has been removed, here or in onPause.
		dashboard = null;
		member = null;
		title = null;
		body = null;
		yes = null;
		no = null;
		loading = null;
		listener = null;
		
		super.onDestroy();
	};
	
	
	
	private void onExpelRequestResult(Intent result) {
		Dialog dialog = getDialog();
		// A missing result extra defaults to 2, so an intent without one is handled as an error.
		// Only 0 counts as success.
		int res = result.getIntExtra("result", 2); //TODO: enum
		
		String username;
		if (res == 0) { //SUCCESS
			dialog.dismiss();
			
			username = result.getStringExtra("username");
			// On success the broadcast must carry a username extra, since equals is called on it.
			// The username, not the member id, picks the event and toast.
			if(username.equals(ownMemberEmail)){
				PairdConstants.Analytics.reportEventFlurry("LL_Leave_Board", null, false, getActivity().getApplicationContext());
			}else{
				PairdConstants.Analytics.reportEventFlurry("LL_Kick_Member", null, false, getActivity().getApplicationContext());
			}
			
			if(username.equals(ownMemberEmail)){
				Toast.makeText(getActivity().getApplicationContext(), String.format(getResources().getString(R.string.user_removed_me), member.getCheckedName()), Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(getActivity().getApplicationContext(), String.format(getResources().getString(R.string.user_removed), member.getCheckedName()), Toast.LENGTH_SHORT).show();
				// After someone else is expelled, a second local broadcast carries the dashboard
				// id and removeLoading true. Leaving sends no such broadcast.
				Intent updateOnlinesIntent =  new Intent().setAction("ADUU");
				updateOnlinesIntent.putExtra("dashboardId", dashboard.getId());
				updateOnlinesIntent.putExtra("removeLoading", true);	        	  
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(updateOnlinesIntent);
			}


		} else { // ERROR
			// On error the listener is told first, then a toast names the member and the dialog
			// closes.
			if (listener != null) {
				listener.onMemberRemoveFailed(member);
			} 
			Toast.makeText(getActivity().getApplicationContext(), String.format(getResources().getString(R.string.user_removed_error), member.getCheckedName()), Toast.LENGTH_SHORT).show();
			dialog.dismiss();
		}
	}
}
