/*
 * Shows a dialog for inviting people to a dashboard by e-mail, using either addresses typed into a
 * text field or addresses picked from the device's contacts. Typing in the field filters the
 * contact list through a cursor loader and checks whether the text is a valid address. Checked
 * contacts and a valid typed address are merged when Done is pressed and sent as one invite
 * request through the core singleton. The outcome comes back as a local broadcast, which drives
 * the success alert, the analytics events and the member-refresh broadcast. Cancel returns to the
 * friends invite dialog with the same listener and dashboard.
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
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.adapters.DeviceEmailsCursorAdapter;
import co.jalmevio.core.DashboardsManager;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.JalmeVioEvents;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.DashboardMember;

import com.ixlatia.facebook.FacebookManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The fragment takes its listener and dashboard through its constructor instead of an arguments
 * bundle, and the annotation silences the lint check for that.
 */
@SuppressLint("ValidFragment")
public class InviteEmailDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String TAG = InviteEmailDialogFragment.class.getSimpleName();
	
	/**
	 * Passed to the core invite call as the request id.
	 */
	private static final int INVITE_REQUEST_ID = 200;
	
	
	private InviteMemberDialogFragmentListener listener;
	
	private Dashboard dashboard;
	
	/**
	 * Addresses currently checked in the contact list; a row click adds or removes its address
	 * here.
	 */
	private Set<String> friendsToInviteIds = new HashSet<String>();
	/**
	 * Snapshot of the addresses sent in the last request; the result handler reads its size to
	 * word the success alert and to count analytics events.
	 */
	private Set<String> friendsInvited = new HashSet<String>();
	
	private TextView title;
	private ListView contactList;
	private List<DashboardMember> dashboardMembers;
	
	private Button doneButton;
	private String initialDoneButtonText;
	private Button cancelButton;
	private FrameLayout loading;
	private ProgressDialog mConnectionProgressDialog;
	
	private View headerView;
	private View doneButtonSeparator;

	
	private EditText emailEditText;
	private ImageButton emailClearButton;
	/**
	 * The typed text, lowercased, but only while it matches the e-mail pattern; otherwise it is
	 * empty, so the Done handler can rely on a non-empty value being a valid address.
	 */
	private String emailtext = "";
	
	private ProgressBar progressBar;

	
	public InviteEmailDialogFragment(InviteMemberDialogFragmentListener listener, Dashboard dashboard) {
		this.listener = listener;
		this.dashboard = dashboard;		
	}

	protected static final int LOADER_ID = 666;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A plain Dialog with the custom layout is built here, so each view is looked up from the
		// dialog rather than from an inflated fragment view.
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_invite_email);

		title = (TextView) dialog.findViewById(R.id.title_label);
		
		doneButton = (Button) dialog.findViewById(R.id.invite_done);
		// The original label is kept so the selection count can be appended to it and later
		// removed.
		initialDoneButtonText = doneButton.getText().toString();
		cancelButton = (Button) dialog.findViewById(R.id.invite_cancel);
		doneButtonSeparator = (View) dialog.findViewById(R.id.inviteButtonSeparator);
		
		emailEditText = (EditText) dialog.findViewById(R.id.email_address);		
		emailClearButton = (ImageButton) dialog.findViewById(R.id.emailClearButton);
		
		// Members are read once when the dialog is built; the duplicate checks in the click
		// handlers use this list.
		dashboardMembers = DashboardsManager.getDashboardMembers(dashboard.getId());

		contactList = (ListView) dialog.findViewById(R.id.contacts_list);
		
		
		emailEditText.clearFocus();
	
		LayoutInflater inflater =  (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = inflater.inflate(R.layout.popup_invite_jalmevio_friends_list_header_2_item, null, false);
		
		contactList.addHeaderView(headerView);
		
		
		View inviteFriendList = inflater.inflate(R.layout.popup_invite_friend_list_footer, null, false);
		contactList.addFooterView(inviteFriendList);
		
		
		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// header and footer rows carry no contact data, only act on contact rows
				int realPosition = position - contactList.getHeaderViewsCount();
				// The bounds check also skips the footer row. For example, with one header, a
				// click at position 3 gives realPosition 2 and reads cursor row 2.
				if(realPosition >= 0 && realPosition < mContactsAdapter.getCount()) {
					Cursor cursor = mContactsAdapter.getCursor();
					cursor.moveToPosition(realPosition);
						
						String Email = DeviceEmailsCursorAdapter.getEmail(cursor);
						CheckBox emailSelectionCheckBox = (CheckBox)view.findViewById(R.id.friendSelectionCheckBox);
						// A second click on a checked row unchecks it; an address that already
						// belongs to the dashboard is never added and only triggers a toast.
						if (friendsToInviteIds.contains(Email)) {
							friendsToInviteIds.remove(Email);
							emailSelectionCheckBox.setChecked(false);
						} else {
							if (friendBelongsToDashboard(Email)) {
								Toast.makeText(getActivity().getApplicationContext(), 
										String.format(getResources().getString(R.string.invite_already_member), Email),
										Toast.LENGTH_SHORT).show();
							} else {
								friendsToInviteIds.add(Email);
								emailSelectionCheckBox.setChecked(true);
							}						
						}
						
						String emailtext = emailEditText.getText().toString().toLowerCase();
						// Done stays enabled while anything is checked or the field holds a valid
						// address. With two addresses checked, the label becomes the original text
						// followed by " (2)".
						doneButton.setEnabled( (friendsToInviteIds.size() > 0 || Patterns.EMAIL_ADDRESS.matcher(emailtext).matches())? true:false);
						if (friendsToInviteIds.isEmpty())
							doneButton.setText(initialDoneButtonText);							
						else
							doneButton.setText(initialDoneButtonText + " (" + friendsToInviteIds.size() + ")");							
				}
			}
		});

		// Initialize the adapter.
		mContactsAdapter = new DeviceEmailsCursorAdapter(getActivity().getApplicationContext(), null);
		contactList.setAdapter(mContactsAdapter);
		
		
		loading = (FrameLayout) dialog.findViewById(R.id.loading);
		mConnectionProgressDialog = new ProgressDialog(getActivity());
		mConnectionProgressDialog.setMessage(getResources().getString(R.string.facebook_linking));
		
		
		// The spinner stays visible until the first load finishes.
		progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar_contacts);
		progressBar.setVisibility(View.VISIBLE);
	
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new set is built on each press, so the checked set stays unchanged if the
				// request is not sent.
				friendsInvited= new HashSet<String>(friendsToInviteIds.size()+1);
				friendsInvited.addAll(friendsToInviteIds);
				// A typed address that is already a member stops the whole invite, including the
				// checked contacts. An address that is both typed and checked is counted once.
				if (TextUtils.isEmpty(emailtext)==false && !friendsInvited.contains(emailtext)) {
					if (friendBelongsToDashboard(emailtext))
					{
						Toast.makeText(getActivity().getApplicationContext(), 
								String.format(getResources().getString(R.string.invite_already_member), emailtext),
								Toast.LENGTH_SHORT).show();
						return;
					}
					friendsInvited.add(emailtext);				
				}				
				inviteFriends(friendsInvited);
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				// The receiver is unregistered before the dialog is dismissed, and a friends
				// invite dialog is then shown in its place.
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(inviteResultReceiver);				
				dismiss();	
				FragmentManager manager = getFragmentManager();			
				DialogFragment newFragment = new InviteJalmeVioFriendsDialogFragment(listener, dashboard);
				newFragment.show(manager, "inviteMember");				
			}
		});
		
		emailEditText.setFocusableInTouchMode(true);
		
		
		emailEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable et) {
				// Update the contact filter and the invite button for the typed text
				
				String searchQuery = et.toString();
	            // A null filter makes the loader query every e-mail row instead of the filter URI.
	            if (TextUtils.isEmpty(searchQuery)) {
	                // Clears the filter text
	                mCurFilter = null;
	                emailClearButton.setVisibility(View.GONE);
	            } else {
	            	emailClearButton.setVisibility(View.VISIBLE);
	                // Sets the filter text
	                mCurFilter = searchQuery;
	            }
				
				String emailtextTemp = searchQuery.toLowerCase();
				// A valid address shows the Done button even when the contact list is empty. The
				// button is not hidden again here for invalid text, only disabled unless contacts
				// are checked.
				if (Patterns.EMAIL_ADDRESS.matcher(emailtextTemp).matches()) {
					setInviteButtonVisibility(true);					
					doneButton.setEnabled(true);					
					emailtext = emailtextTemp;
				}
				else {
					doneButton.setEnabled(friendsToInviteIds.isEmpty()?false:true);
					emailtext = "";
				}

				// Each edit restarts the loader, so the list is queried again with the current
				// filter.
				getLoaderManager().restartLoader(LOADER_ID, null, InviteEmailDialogFragment.this);
			}
		});
		
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		emailClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				emailEditText.setText("");
			}			
		});

		// reset text 
		emailEditText.setText("");
		
		return dialog;
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// listen for invite request results
    	LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(inviteResultReceiver, 
	            new IntentFilter("ARUI"));
 
	}
	
	
	@Override
	public void onPause() {
		
		// stop listening for invite request results
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(inviteResultReceiver);

		super.onPause();
		
		// Leaving the foreground also closes the dialog.
		dismiss();
		
	}
	
	@Override
	public void onStop() {
		
		super.onStop();

	}
	
	@Override
	public void onDestroy( ) {

		// allow the system to garbage collect these objects
		dashboard = null;
		doneButton = null;
		cancelButton = null;
		title = null;
		
		progressBar = null;
		loading = null;
		contactList = null;
		
		listener = null;
		
		emailEditText = null;
		emailClearButton = null;
		
		// The receiver is unregistered here as well as in onPause and on Cancel.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(inviteResultReceiver);

		// The progress dialog is cancelled only if it is showing, before its reference is cleared.
		if (mConnectionProgressDialog.isShowing()) {
			mConnectionProgressDialog.cancel();
		}
		
		mConnectionProgressDialog = null;
		
		super.onDestroy();
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);

		// The saved state is also passed to the FacebookManager singleton.
		FacebookManager.getInstance().onSaveInstanceState(outState);
		
		Log.i(TAG, "ONSAVEINSTANCE");
		
	}
	
	@Override
	public void onDetach() {

		super.onDetach();

		Log.e(TAG, "ONDETACH");

	}

	
	private BroadcastReceiver inviteResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents whose action does not match are ignored.
			if(intent.getAction().equals("ARUI")) {
				onInviteRequestResult(intent);
			}
		}
	};

	
	/**
	 * Check if a friend already belongs to the dashboard.
	 */
	private boolean friendBelongsToDashboard(String friendId) {		
		// Compares member ids to the given string with exact, case-sensitive equality. A null
		// member list means no match.
		if (dashboardMembers != null) {
			for (DashboardMember member: dashboardMembers) {
		        if (member.getMemberId().equals(friendId))
		            return true;
		    }
		}
	    return false;
	}	
		
	private void inviteFriends(Set<String> friendsIds) {
		// An empty or null set returns before any UI change, so nothing is sent.
		if (friendsIds == null || friendsIds.size()==0) 
			return;		
		
		loading.setVisibility(View.VISIBLE);
		
		// Both buttons are made unclickable while the request is pending. The dialog is dismissed
		// when the result arrives, so they are not re-enabled.
		doneButton.setClickable(false);
		cancelButton.setClickable(false);
						
		List<DashboardMember> membersToAdd = new ArrayList<DashboardMember>();

		for (String friendId : friendsIds) {
			Log.d(TAG, "Id: " + friendId);
			
			// Each address becomes a member object that carries only its member id.
			DashboardMember dashboardMember = new DashboardMember().setMemberId(friendId);			
			membersToAdd.add(dashboardMember);
		}

		JalmeVioCore.getInstance().personalInviteFriend(membersToAdd, dashboard.getId(), INVITE_REQUEST_ID);		
		
		// The listener is told about the new members as soon as the request is sent, before any
		// result arrives. A failure is reported separately through onInvitedMembersFailed.
		if (listener != null) {
			listener.onInvitedMembers(membersToAdd);
		}
				
	}	
		
	
		
	private void onInviteRequestResult(Intent result) {

		// The dialog is dismissed before the result is handled. The alert and toasts that follow
		// use the activity, not this dialog.
		dismiss();
		loading.setVisibility(View.INVISIBLE);

		// Only results whose invite method is EMAIL are handled here; any other result just
		// dismisses the dialog.
		if (result.getSerializableExtra("inviteMethod") == JalmeVioEvents.InviteMethod.EMAIL) { 
										
			// A result with no code defaults to 2, which falls into the failure branch.
			int resultCode = result.getIntExtra("result", 2);
			
			// 0 means the invite request succeeded
			if (resultCode == 0) {
				// show a dialog succeeded
				if (friendsInvited.size()>1)
					AlertDialogFragment.createAlert(getActivity(), R.string.invite_sent, 
							String.format(getResources().getString(R.string.multiple_invite_sent_body), friendsInvited.size()),
							R.string.ok).show();
				else 
					AlertDialogFragment.createAlert(getActivity(), R.string.invite_sent, R.string.anonymous_invite_sent_body, R.string.ok).show();
				
				// analytics
				for (int i=0; i< friendsInvited.size(); i++) {
					// One event is reported per invited address, so three addresses give three
					// events.
					Map<String, String> fParams = new HashMap<String, String>();
					fParams.put("channel", "email");
					PairdConstants.Analytics.reportEventFlurry("LL_Invite_Member", fParams , false, getActivity().getApplicationContext());
				}

				// Notify that the dashboard members changed
				Intent updateOnlinesIntent = new Intent().setAction("ADUU");
				// Other screens get the dashboard id with this broadcast. The selections are
				// cleared only after it is sent.
				updateOnlinesIntent.putExtra("dashboardId",dashboard.getId());
				updateOnlinesIntent.putExtra("removeLoading",true);					
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateOnlinesIntent);			
				friendsInvited.clear();
				friendsToInviteIds.clear();	
				
			}
			else {
				
				// Error types other than the two handled below still notify the listener of the
				// failure.
				int errorType = result.getIntExtra("errorType", -1);
				
				// 300: too many invite attempts, 301: already a member
				if (errorType == 300)
				{
					Log.e(TAG, "Max invites reached? this should no longer happen!");					
				} else if (errorType == 301)
				{
					Toast.makeText(getActivity()
									.getApplicationContext(), 
									getResources().getString(R.string.anonymous_invite_already_member), 
									Toast.LENGTH_SHORT).show();
				}
									
				if (listener != null) {
					listener.onInvitedMembersFailed();
				}
				
				dismiss();
				
			}
					
		}
		
	}

	
		
	/**
	 * Sets the visibility of the buttons and separator on the invite friends popup.
	 * 
	 * @param isVisible true for shown
	 */
	private void setInviteButtonVisibility(boolean isVisible) {
		// The separator and the Done button are always shown or hidden together.
		if (isVisible) {
			doneButtonSeparator.setVisibility(View.VISIBLE);
			doneButton.setVisibility(View.VISIBLE);
		} else {
			doneButtonSeparator.setVisibility(View.GONE);
			doneButton.setVisibility(View.GONE);
		}
	}

	
	////////////////////////////////////////
	///// Contacts Loader here
	////////////////////////////////////////
	/*Columns loaded for each contact e-mail row.*/
    private static String[] CONTACTS_PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Email._ID,
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
    };
    
    /*Text to filter contacts.*/
    private String mCurFilter;
     
	private DeviceEmailsCursorAdapter mContactsAdapter;
	
	
	/**
	 * While a filter is set, the filter URI is used with the text encoded as a path segment;
	 * otherwise all e-mail rows are queried.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	    // Pick the base URI to use depending on whether we are
	    // currently filtering.
	    Uri baseUri;
	    
	    if (mCurFilter != null) {
	        baseUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
	                Uri.encode(mCurFilter));
	    } else {
	        baseUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
	    }
	    
	    // Now create and return a CursorLoader that will take care of
	    // creating a Cursor for the data being displayed.
		String select = "("
		        + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME 
		        + " != '" + "" + "' AND " 				        
		        + ContactsContract.CommonDataKinds.Email.ADDRESS
		        + " != '" + "" + "' AND "
		        + ContactsContract.CommonDataKinds.Email.ADDRESS					        
		        + " != " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME					        
		        + ")";
		// The selection drops rows with an empty name or address and rows whose address equals the
		// display name. Results are sorted by display name using localized collation.
		return new CursorLoader(getActivity().getApplicationContext(), 
				baseUri, 
		        CONTACTS_PROJECTION, 
		        select,
		        null,
				ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	}
	 
	@Override
	public void onLoadFinished(Loader<Cursor> Loader, Cursor data) {
	    // Swap the new cursor in.  (The framework will take care of closing the
	    // old cursor once we return.)
	    title.setText(R.string.enter_email_address);
		progressBar.setVisibility(View.GONE);
	    
		// moveToFirst is true only when the cursor has at least one row. The button is therefore
		// hidden only when the query is empty and no valid address is typed.
		if (data.moveToFirst() || Patterns.EMAIL_ADDRESS.matcher(emailtext).matches()) {
			setInviteButtonVisibility(true);
		}
		else {
			setInviteButtonVisibility(false);
		}
		
		// The cursor is swapped in after the visibility check, so the adapter shows the rows of
		// the latest load.
		mContactsAdapter.swapCursor(data);
	}
	  
	/**
	 * Clearing the adapter's cursor stops it from reading a cursor the loader is about to close.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
	    // above is about to be closed.  We need to make sure we are no
	    // longer using it.
		mContactsAdapter.swapCursor(null);
	}
	
}
