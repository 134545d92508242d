/*
 * Shows the current user's friends in a dialog so several can be picked and invited to one
 * dashboard. onCreateDialog builds the views, takes a snapshot of the dashboard's members and
 * starts a loader, and onLoadFinished fills the list. Row taps add or remove emails in a selection
 * set, refuse anyone already a member, and update the done button. Done sends one request through
 * the core singleton and tells the listener at once. The outcome comes back later as a local
 * broadcast: the receiver is registered in onCreate and removed in onPause and onDestroy, and its
 * handler dismisses the dialog and shows the result.
 */
package co.jalmevio.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.adapters.FriendsCursorAdapter;
import co.jalmevio.core.DashboardsManager;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.JalmeVioEvents;
import co.jalmevio.core.models.Contact;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.DashboardMember;
import co.jalmevio.core.models.database.FriendsContract;
import co.jalmevio.invites.TellFriendHelper;

import com.ixlatia.facebook.FacebookManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The listener and dashboard come in through the constructor rather than through arguments, which
 * is why the fragment lint check is suppressed; both are nulled in onDestroy.
 */
@SuppressLint("ValidFragment")
public class InviteJalmeVioFriendsDialogFragment extends DialogFragment
		implements LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = InviteJalmeVioFriendsDialogFragment.class
			.getSimpleName();

	private ProgressDialog mConnectionProgressDialog;
	private Dashboard dashboard;
	private CursorAdapter mContactsAdapter;
	private ListView contactList;
	private ArrayList<Contact> contacts = new ArrayList<Contact>();
	private Button doneButton;
	private Button cancelButton;
	private View doneButtonSeparator;
	private TextView title;
	private FrameLayout loading;
	private String initialDoneButtonText = "";
	/**
	 * Emails currently checked. Being a set, each friend is counted once, and its size drives the
	 * done button's enabled state and label.
	 */
	private Set<String> friendsToInviteIds = new HashSet<String>();
	/**
	 * Filled by inviteFriends, with every entry tagged EMAIL. On success it supplies the count for
	 * the alert and one analytics event per entry, then it is cleared.
	 */
	private Map<String, Contact.ContactType> friendsInvited = new HashMap<String, Contact.ContactType>();
	private List<DashboardMember> dashboardMembers;
	private static final int INVITE_REQUEST_ID = 200;
	private FrameLayout friendsGroup;
	private static final short LOADER_ID = 0x0539;
	private View headerView;
	private View addMoreFriendsButton;
	private View sendEmailButton;

	private InviteMemberDialogFragmentListener listener;

	public InviteJalmeVioFriendsDialogFragment(
			InviteMemberDialogFragmentListener listener, Dashboard dashboard) {
		this.listener = listener;
		this.dashboard = dashboard;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FacebookManager.getInstance().initUiLifecycleHelper(getActivity());
		FacebookManager.getInstance().onCreate(savedInstanceState);

		// Listens for the result of the invite request
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
				.registerReceiver(inviteResultReceiver,
						new IntentFilter("ARUI"));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_invite_jalmevio_friends);

		title = (TextView) dialog.findViewById(R.id.title_label);

		doneButton = (Button) dialog.findViewById(R.id.invite_done);
		// The layout's label is kept so the count suffix can be added and removed later; with a
		// label L and two friends selected, the button reads "L (2)".
		initialDoneButtonText = doneButton.getText().toString();
		cancelButton = (Button) dialog.findViewById(R.id.invite_cancel);
		doneButtonSeparator = dialog.findViewById(R.id.inviteButtonSeparator);

		// Taken once, when the dialog is built; friendBelongsToDashboard checks only this
		// snapshot.
		dashboardMembers = DashboardsManager.getDashboardMembers(dashboard
				.getId());

		contactList = (ListView) dialog.findViewById(R.id.contacts_list);
		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's cursor is moved to the tapped row so the static getters read that
				// friend's email and name.
				Cursor cursor = mContactsAdapter.getCursor();
				cursor.moveToPosition(position);
				String memberId = FriendsCursorAdapter.getEmail(cursor);
				CheckBox friendSelectionCheckBox = (CheckBox) view
						.findViewById(R.id.friendSelectionCheckBox);
				// Tapping a selected friend unchecks it. Otherwise an existing dashboard member is
				// refused with a toast, and anyone else is added and checked.
				if (memberId != null && friendsToInviteIds.contains(memberId)) {
					friendsToInviteIds.remove(memberId);
					friendSelectionCheckBox.setChecked(false);
				} else {
					if (InviteJalmeVioFriendsDialogFragment.this
							.friendBelongsToDashboard(memberId)) {
						Toast.makeText(
								getActivity().getApplicationContext(),
								String.format(getResources().getString(R.string.invite_already_member),
										FriendsCursorAdapter.getName(cursor)),
										Toast.LENGTH_SHORT).show();
					} else {
						friendsToInviteIds.add(memberId);
						friendSelectionCheckBox.setChecked(true);
					}
				}

				// Done is enabled only while one or more friends are selected; with three selected
				// the label becomes the initial text followed by " (3)".
				doneButton.setEnabled(friendsToInviteIds.size() > 0);
				if(friendsToInviteIds.isEmpty()) {
					doneButton.setText(initialDoneButtonText);
				} else {
					doneButton.setText(initialDoneButtonText + " (" + friendsToInviteIds.size() + ")");
				}

			}
		});
		// The adapter starts with no cursor, and onLoadFinished supplies one.
		mContactsAdapter = new FriendsCursorAdapter(getActivity()
				.getApplicationContext(), null);

		contactList.setAdapter(mContactsAdapter);
		
		friendsGroup = (FrameLayout) dialog.findViewById(R.id.contactsGroup);
		loading = (FrameLayout) dialog.findViewById(R.id.loading);

		mConnectionProgressDialog = new ProgressDialog(getActivity());
		mConnectionProgressDialog.setMessage(getResources().getString(
				R.string.facebook_linking));

		addMoreFriendsButton = dialog.findViewById(R.id.addMoreFriendsButton);
		sendEmailButton = dialog.findViewById(R.id.addEmailButton);
		addMoreFriendsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both extra buttons hand off to another flow and close this dialog.
				TellFriendHelper.triggerShareIntent(getActivity(), null);
				dismiss();
			}
		});
		
		sendEmailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The email dialog gets the same listener and dashboard, so its results reach the
				// same caller.
				DialogFragment alert = new InviteEmailDialogFragment(	listener,
						 dashboard);
	        	alert.show(getFragmentManager(), "alert");
	        	dismiss();
			}
		});
		

		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inviteFriends(friendsToInviteIds);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// restartLoader drops any earlier loader with this id, so a rebuilt dialog queries again;
		// the rows arrive in onLoadFinished.
		getLoaderManager().restartLoader(LOADER_ID, null, this);

		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * The receiver is removed before the dialog is dismissed, so a result broadcast that arrives
	 * after a pause is not handled by this fragment.
	 */
	@Override
	public void onPause() {

		LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
			.unregisterReceiver(inviteResultReceiver);
		
		super.onPause();
		dismiss();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Views and callbacks are released, and the progress dialog is cancelled if it is still
	 * showing before its reference is dropped.
	 */
	@Override
	public void onDestroy() {
		dashboard = null;
		doneButton = null;
		cancelButton = null;
		title = null;
		loading = null;
		contactList = null;
		contacts = null;
		listener = null;
		friendsGroup = null;

		LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
			.unregisterReceiver(inviteResultReceiver);
		
		if (mConnectionProgressDialog.isShowing()) {
			mConnectionProgressDialog.cancel();
		}

		mConnectionProgressDialog = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FacebookManager.getInstance().onSaveInstanceState(outState);
		Log.i(TAG, "ONSAVEINSTANCE");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.e(TAG, "ONDETACH");
	}

	/**
	 * Scans the snapshot in order and stops at the first member id equal to id; it returns false
	 * when the snapshot is null or nothing matches.
	 */
	private boolean friendBelongsToDashboard(String id) {
		boolean found = false;

		if (dashboardMembers != null) {
			for (DashboardMember member : dashboardMembers) {
				if (member.getMemberId().equals(id)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * A null or empty set does nothing. Otherwise the loading overlay is shown and both buttons
	 * stop taking clicks until the result arrives. Each id becomes a DashboardMember and is
	 * recorded as EMAIL. The listener is told right after the request is sent, before the result
	 * broadcast comes back.
	 */
	private void inviteFriends(Set<String> friendsIds) {
		if (friendsIds != null && friendsIds.size() != 0) {

			loading.setVisibility(View.VISIBLE);
			doneButton.setClickable(false);
			cancelButton.setClickable(false);

			List<DashboardMember> membersToAdd = new ArrayList<DashboardMember>();
			for (String friendId : friendsIds) {
				Log.d(TAG, "Id: " + friendId);
				membersToAdd.add((new DashboardMember()).setMemberId(friendId));
				friendsInvited.put(friendId, Contact.ContactType.EMAIL);
			}
			JalmeVioCore.getInstance().personalInviteFriend(membersToAdd,
					dashboard.getId(), INVITE_REQUEST_ID);
			if (listener != null)
				listener.onInvitedMembers(membersToAdd);
		}
	}

	/**
	 * Passes the intent on only when its action matches the one registered in onCreate.
	 */
	private BroadcastReceiver inviteResultReceiver = new BroadcastReceiver() {

	  	@Override
	  	public void onReceive(Context context, Intent intent) {
	  		if(intent.getAction().equals("ARUI"))
	  			InviteJalmeVioFriendsDialogFragment.this.onInviteRequestResult(intent);
	  	}
	};
	
	/**
	 * Dismisses and hides the loading overlay first. After that, only results whose invite method
	 * is EMAIL produce an alert, a toast or a listener call.
	 */
	private void onInviteRequestResult(Intent intent) {
		dismiss();
		loading.setVisibility(View.INVISIBLE);
		Object inviteMethod = intent.getSerializableExtra("inviteMethod");
		if (inviteMethod == JalmeVioEvents.InviteMethod.EMAIL) {
			// 0 means success, 2 is the default error code
			int result = intent.getIntExtra("result", 2);
			if (result == 0) {
				// With more than one invitee, the plural body is formatted with the count; for
				// example, three invitees pass 3. Otherwise a generic body is used.
				if (friendsInvited.size() > 1)
					AlertDialogFragment
							.createAlert(
									getActivity(),
									R.string.invite_sent,
									getResources()
											.getString(
													R.string.multiple_invite_sent_body,
													friendsInvited.size()),
									R.string.ok).show();
				else
					AlertDialogFragment.createAlert(getActivity(),
							R.string.invite_sent,
							getResources().getString(R.string.anonymous_invite_sent_body),
							R.string.ok).show();
				// inviteFriends tags every entry EMAIL, so each event sent from here carries the
				// first channel.
				for (Contact.ContactType type : friendsInvited.values()) {
					String channel;
					// Sends one analytics event per invitee. EMAIL and PHONE report "jalmevio",
					// FACEBOOK reports "facebook", and any other type reports "email".
					if (type == Contact.ContactType.EMAIL || type == Contact.ContactType.PHONE)
						channel = "jalmevio";
					else if (type == Contact.ContactType.FACEBOOK)
						channel = "facebook";
					else
						channel = "email";
					Map<String, String> fParams = new HashMap<String, String>();
					fParams.put("channel", channel);
					PairdConstants.Analytics.reportEventFlurry("LL_Invite_Member", fParams,
							false, getActivity().getApplicationContext());
				}
			
				// A local broadcast carries the dashboard id and a removeLoading flag, so
				// receivers of that action can refresh this dashboard.
				Intent updateOnlinesIntent = new Intent()
					.setAction("ADUU");
				updateOnlinesIntent.putExtra("dashboardId", dashboard.getId());
				updateOnlinesIntent.putExtra("removeLoading", true);
				LocalBroadcastManager.getInstance(getActivity())
					.sendBroadcast(updateOnlinesIntent);

				// Both sets are emptied so that a later invite from this instance starts with no
				// selection.
				friendsInvited.clear();
				friendsToInviteIds.clear();

			} else {

				// A missing code reads as -1. Only 300 (logged) and 301 (toast) are handled; the
				// listener is told about the failure for every code.
				int errorType = intent.getIntExtra("errorType", -1);
				if (errorType == 300) {
					Log.e(TAG,
							"Max invites reached? this should no longer happen!");
				} else if (errorType == 301) {
					Toast.makeText(
							getActivity().getApplicationContext(),
							getResources().getString(
									R.string.anonymous_invite_already_member),
							Toast.LENGTH_SHORT).show();
				}

				if (listener != null)
					listener.onInvitedMembersFailed();
				dismiss();
			}

		}
	}
	
	private void setInviteButtonVisibility(boolean visible) {
		if (visible) {
			doneButtonSeparator.setVisibility(View.VISIBLE);
			doneButton.setVisibility(View.VISIBLE);
		} else {
			doneButtonSeparator.setVisibility(View.GONE);
			doneButton.setVisibility(View.GONE);
		}
	}

	private void updateUIState(boolean loggedIn, boolean hasFriends) {

		if (friendsGroup != null) {
			friendsGroup.setVisibility(View.VISIBLE);
			if (loggedIn) {
				contactList.removeHeaderView(headerView);
			}
		}
	}

	private Comparator<Contact> contactComparator = new Comparator<Contact>() {
		@Override
		public int compare(Contact lhs, Contact rhs) {
			String lhsCompField = lhs.name != null && !lhs.name.isEmpty() ? lhs.name
					.toLowerCase()
					: (lhs.memberId != null && !lhs.memberId.isEmpty() ? lhs.memberId
							.toLowerCase() : (lhs.facebookId != null && !lhs.facebookId
							.isEmpty() ? lhs.facebookId.toLowerCase() : ""));
			String rhsCompField = rhs.name != null && !rhs.name.isEmpty() ? rhs.name
					.toLowerCase()
					: (rhs.memberId != null && !rhs.memberId.isEmpty() ? rhs.memberId
							.toLowerCase() : (rhs.facebookId != null && !rhs.facebookId
							.isEmpty() ? rhs.facebookId.toLowerCase() : ""));
			return lhsCompField.compareTo(rhsCompField);
		}
	};
	/**
	 * Asks the friends content URI for the rows whose _id_user is the current user's id, sorted by
	 * name case-insensitively; the loader id and args are not used.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id,
			Bundle args) {
		Uri baseUri;
		baseUri = FriendsContract.JalmeVioFriends.CONTENT_URI;

		String select = "_id_user=?";
		return new CursorLoader(getActivity().getApplicationContext(), baseUri,
				null, select,
				new String[] { JalmeVioCore.getInstance().getCurrentUser()
						.getId() }, "name COLLATE NOCASE ASC");
	}

	@Override
	public void onLoadFinished(
			Loader<Cursor> loader, Cursor cursor) {

		title.setText(R.string.invite_title);

		// moveToFirst returns false for an empty cursor, which hides the done button and its
		// separator when the user has no friends.
		boolean friendsFound = cursor.moveToFirst();

		if (friendsFound) {
			doneButtonSeparator.setVisibility(View.VISIBLE);
			doneButton.setVisibility(View.VISIBLE);
		} else {
			doneButtonSeparator.setVisibility(View.GONE);
		    doneButton.setVisibility(View.GONE);
		}

		// The loader keeps ownership of the cursor; swapCursor hands back the previous one without
		// closing it.
		mContactsAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(
			Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		mContactsAdapter.swapCursor(null);
	}

}
