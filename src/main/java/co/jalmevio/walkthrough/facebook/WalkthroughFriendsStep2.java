/*
 * Runs the Facebook step of the friends walkthrough: a toggle button links or unlinks the Facebook
 * account, and the step reacts to Facebook session, profile and friend-search callbacks. Starting
 * a login here sets flags first. When the profile arrives, those flags make the step link the
 * account and then either search for Facebook friends through FindFriendsDispatcher or, when
 * mSkipFindFriends is set, move to the next step. The search result shows a no-friends alert or a
 * friends dialog. One ProgressDialog is shared by login, unlinking and every callback. Facebook
 * listeners and the local broadcast receiver are registered in onResume and removed in onPause.
 */
package co.jalmevio.walkthrough.facebook;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.FindFriendsDispatcher;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.models.JalmeVioFriend;
import co.jalmevio.core.models.JalmeVioFriendSourceType;
import co.jalmevio.dialogs.AlertDialogFragment;
import co.jalmevio.dialogs.FindFriendsDialogFragment;
import co.jalmevio.dialogs.FriendsDialogFragment;
import co.jalmevio.settings.FindFriendsLinkingActivity;
import co.jalmevio.walkthrough.WalkthroughFriendsActivityBase;
import co.jalmevio.walkthrough.WalkthroughFriendsStep;

import com.facebook.FacebookRequestError;
import com.ixlatia.facebook.FacebookManager;
import com.ixlatia.facebook.entities.FacebookUser;
import com.ixlatia.facebook.listeners.FacebookSessionManagerListener;
import com.ixlatia.facebook.listeners.GetFacebookUserProfileRequestListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance receives Facebook session events, profile results and friend-search results, so all
 * of them update the same flags and views.
 */
public class WalkthroughFriendsStep2  extends WalkthroughFriendsStep implements  FacebookSessionManagerListener ,  
GetFacebookUserProfileRequestListener, FindFriendsDispatcher.FindFriendsListener 

{

	protected static final String TAG = "WalkthroughFriendsStep1";
	/**
	 * While true, attemptFacebookLogin returns at once without doing anything; it starts false.
	 */
	private boolean isWaiting = false;  
	private boolean pendingFriendsRequest = false; 
	/**
	 * Set only when this step starts a login, so that the next profile success goes on to the
	 * friend search or the next step. Failure, cancel, logout and that profile success all clear
	 * it.
	 */
	private boolean pendingLoginRequest = false; 
	private ProgressDialog mConnectionProgressDialog;

	private TextView facebookMessage; 
	private ToggleButton facebookLoginButton;

	/**
	 * Set together with a login started here, so that only the first profile result after it calls
	 * linkFacebookAccount; it is cleared right after linking.
	 */
	private boolean updateUserData = false; 

	private String welcomeMessage = ""; 
	/**
	 * Stays empty until a profile request succeeds. While it is empty, the logged-in state keeps
	 * the button's current text instead of showing the unlink label.
	 */
	private String facebookUserName = ""; 
	private View skipStepButton;
	private Button continueButton; 

	private IntentFilter statusUpdateIntentFilter;
	private BroadcastReceiver statusUpdateBroadcastReceiver;
	private FindFriendsDispatcher findFriendsDispatcher;
	public WalkthroughFriendsStep2(WalkthroughFriendsActivityBase activity, ViewGroup rootView) {
		super(activity, rootView);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*  inflate main content from layout resource and add to  rootView of parent activity*/    	
		setContentView(R.layout.walkthrough_friends_facebook_step_layout); 

		facebookMessage = (TextView)getRootView().findViewById(R.id.walkthroughFacebookMessage);

		skipStepButton = getRootView().findViewById( R.id.skipStepButton);
		continueButton = (Button) getRootView().findViewById( R.id.goToNextStepButton);

		// When hosted by FindFriendsLinkingActivity, the continue button gets a different label.
		if (getActivity() instanceof FindFriendsLinkingActivity) {
			continueButton.setText(R.string.walkthrough_continue_to_friends_walkthrough);
		}

		facebookLoginButton = (ToggleButton) getRootView().findViewById( R.id.walkthroughFacebookLoginButton);
		// This must run before onResume, which registers the receiver and filter built here.
		setupBroadcastReceiver();

		facebookLoginButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle flips its own checked state on click, so it is reset to the real
				// session state; only later callbacks change it.
				facebookLoginButton.setChecked(FacebookManager.getInstance().isLoggedIn());
				attemptFacebookLogin();
			}
		});  

		skipStepButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onUserSkipRequested();
			}
		});


		continueButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onUserContinueRequested();
			}
		});

		// This single dialog is shown while linking and is cancelled by whichever callback or
		// broadcast ends the request.
		mConnectionProgressDialog = new ProgressDialog(this.getActivity());   

		// Uses the part of the current user's name before the first space, e.g. "Ana Ruiz" gives
		// "Ana". A name with no space is used whole, and an empty name gives an empty string.
		welcomeMessage = getActivity().getResources().getString(R.string.walkthrough_facebook_welcome_message, JalmeVioCore.getInstance().getCurrentUser().getName().split(" ")[0]);

		if (FacebookManager.getInstance().isLoggedIn()) {
			updateFacebookUIState(true);
		}
		else {
			updateFacebookUIState(false);
		}

		// Created after the views so that OnFriendsDispatcherResult can update them when results
		// arrive.
		findFriendsDispatcher = new FindFriendsDispatcher(getActivity(), this);
	}

	private void setupBroadcastReceiver () {
		statusUpdateIntentFilter = new IntentFilter();
		// Only one action is listened for; its broadcast just cancels the progress dialog.
		statusUpdateIntentFilter.addAction("AFGF");

		statusUpdateBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, final Intent intent) {
				Log.d(TAG,  "Received intent with action " + intent.getAction());  
				if (intent.getAction().equals("AFGF")) {

					// The dialog is touched on the UI thread.
					getActivity().runOnUiThread( new Runnable() {

						@Override
						public void run() {
							if (mConnectionProgressDialog.isShowing()) {  
								mConnectionProgressDialog.cancel();  
							} 
						}

					});
				}

			}
		};
	}
	public void showBackButton () { 

	}
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the removal in onPause, so no Facebook callback or broadcast reaches a
		// paused step. The login state is re-read because it may have changed while the step was
		// paused.
		registerFacebookEventListeners();
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(statusUpdateBroadcastReceiver,
				statusUpdateIntentFilter);

		if (FacebookManager.getInstance().isLoggedIn()) {
			updateFacebookUIState(true);
		}
		else {
			updateFacebookUIState(false);
		}
	}

	@Override
	protected void onStop() { 
		// The dispatcher listener is dropped on stop, separately from the Facebook listeners,
		// which are removed in onPause.
		findFriendsDispatcher.unregisterListener();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterFacebookEventListeners();
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(statusUpdateBroadcastReceiver);
	}

	private void attemptFacebookLogin() {

		if (isWaiting == true) {
			return;
		}

		// When offline, only a toast is shown; no flag changes and no dialog appears.
		if (JalmeVioCore.getInstance().isConnectedToInternet() == false) {
			Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.no_network_connection_message), Toast.LENGTH_SHORT).show();
			return;
		}

		if (FacebookManager.getInstance().isLoggedIn() == false)  
		{    
			// The flags are set before login() so that whichever callback follows sees them.
			pendingLoginRequest = true;
			updateUserData = true;
			FacebookManager.getInstance().login();
			Map<String, String> fParams = new HashMap<String, String>();    		    		

			fParams.put("previous activity", "walkthough");
			PairdConstants.Analytics.reportEventFlurry("LL_Link_Facebook_Account", fParams,false, getActivity().getApplicationContext());

			mConnectionProgressDialog.setMessage( getActivity().getResources().getString(R.string.facebook_linking));
			// The dialog stays up until a login callback, a profile callback, the friend result or
			// the broadcast cancels it.
			mConnectionProgressDialog.show();

		}    
		else
		{    
			// Already logged in, so a click asks whether to unlink. Confirming runs
			// unlinkFacebookAccount. The shared progress dialog and the unlinking message are
			// handed to the question.
			AlertDialogFragment.createQuestion(getActivity(), R.string.facebook_unlink_dialog_title, R.string.facebook_unlink_dialog_message, R.string.facebook_unlink_dialog_ok_button, mConnectionProgressDialog, R.string.facebook_unlinking, 
					new Runnable() {
						@Override
						public void run() {
							JalmeVioCore.getInstance().unlinkFacebookAccount();
						}
					},
					null).show();
		}
	}

	private void registerFacebookEventListeners() {
		FacebookManager.getInstance().registerSessionManagerListener(this);    	
		FacebookManager.getInstance().registerGetUserProfileRequestListener(this);
	}

	private void unregisterFacebookEventListeners() {
		FacebookManager.getInstance().unregisterSessionManagerListener(this); 
		FacebookManager.getInstance().unregisterGetUserProfileRequestListener(this);
	}

	private void updateFacebookUIState(boolean isLoggedIn) {   
		if (isLoggedIn) { 
			skipStepButton.setVisibility(View.GONE);
			// Continue is hidden only in FindFriendsLinkingActivity with the friend search
			// enabled, where the friends dialog's OK moves on instead. For example, that activity
			// with mSkipFindFriends false gives GONE, and any other host gives VISIBLE.
			continueButton.setVisibility((getActivity() instanceof FindFriendsLinkingActivity) && !mSkipFindFriends ? View.GONE : View.VISIBLE);
			facebookLoginButton.setVisibility(View.VISIBLE);
			facebookLoginButton.setChecked(true);

			if (facebookUserName.isEmpty() == false) {
				facebookLoginButton.setText(getActivity().getResources().getString(R.string.walkthrough_facebook_button_unlink));
			}

			facebookMessage.setText(welcomeMessage);
		}    
		else
		{     
			facebookLoginButton.setChecked(false);
			facebookLoginButton.setText(getActivity().getResources().getString(R.string.walkthrough_facebook_button));
			facebookLoginButton.setVisibility(View.VISIBLE); 
			skipStepButton.setVisibility(View.VISIBLE);
			continueButton.setVisibility(View.GONE);
			facebookMessage.setText(welcomeMessage);
		}
	}

	@Override
	public void onFacebookUserLoggedIn(String accessToken) {
		// Only id and name are requested. Linking and the friend search wait for
		// onGetFacebookUserProfileRequestSucceeded.
		FacebookManager.getInstance().getUserProfile(Arrays.asList("id","name"), this);   
		Log.d("KW", "Facebook Logged In");

	}

	@Override
	public void onFacebookUserLoginRequestFailed() {
		// Clearing the flags means a later profile result will neither link the account nor start
		// a search.
		pendingLoginRequest = false;
		pendingFriendsRequest = false;
		Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.facebook_link_failed), Toast.LENGTH_SHORT).show();
		Log.d("KW", "Facebook Login Failed");

		getActivity().runOnUiThread( new Runnable() {

			@Override
			public void run() {
				if (mConnectionProgressDialog.isShowing()) { 
					mConnectionProgressDialog.cancel();		
				}
				updateFacebookUIState(false);
			}

		});
	}

	@Override
	public void onFacebookUserLoginRequestCancelled() {
		pendingLoginRequest = false;
		pendingFriendsRequest = false;
		getActivity().runOnUiThread( new Runnable() {

			@Override
			public void run() {
				if (mConnectionProgressDialog.isShowing()) { 
					mConnectionProgressDialog.cancel();		
				}
				updateFacebookUIState(false);
			}

		});


	}

	@Override
	public void onFacebookUserLoggedOut() {
		// A logout also resets the flags and hides any linking progress.
		pendingLoginRequest = false;
		pendingFriendsRequest = false;    	
		getActivity().runOnUiThread( new Runnable() {

			@Override
			public void run() {
				if (mConnectionProgressDialog.isShowing()) { 
					mConnectionProgressDialog.cancel();		
				}
			}

		}); 
		updateFacebookUIState(false);
		Log.d("KW", "Facebook Logged Out");
	}

	@Override
	public void onFacebookPendingRequest() {
		// A pending request only hides the progress dialog.
		Log.d("KW", "Pending Request");

		getActivity().runOnUiThread( new Runnable() {

			@Override
			public void run() {
				if (mConnectionProgressDialog.isShowing()) { 
					mConnectionProgressDialog.cancel();		
				}
			}

		});
	}
	@Override
	public void onFacebookPostPermissionsGranted() {
		Log.d("KW", "Post Permission Granted");
	}

	@Override
	public void onGetFacebookUserProfileRequestSucceeded(FacebookUser user) {
		Log.d("KW", "Profile Request Succeeded");
		// Storing the name lets updateFacebookUIState show the unlink label from now on.
		facebookUserName = user.getName();
		// The account is linked only when a login was started from this step.
		if (updateUserData == true)
		{
			JalmeVioCore.getInstance().linkFacebookAccount(user.getId());
			updateUserData = false;
		}

		// Only a login started here leads to the friend search or the next step. A profile from an
		// existing session just refreshes the UI below.
		if (pendingLoginRequest == true) { 
			pendingLoginRequest = false;  
			pendingFriendsRequest = false;
			pendingFriendsRequest = true;   

			if (mSkipFindFriends == false) {							
				findFriendsDispatcher.findFriends(JalmeVioFriendSourceType.FACEBOOK);			
			}
			else { 
				// Move to next step
				getActivity().onUserContinueRequested();	
			}
		}

		// pendingLoginRequest is false here on each path, so this branch runs every time,
		// including while a friend search is running.
		if (mSkipFindFriends == true || pendingLoginRequest == false) {

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mConnectionProgressDialog.isShowing()) {
						mConnectionProgressDialog.cancel();
					}
				}
			}); 
		}

		getActivity().runOnUiThread( new Runnable() {
			@Override
			public void run() { 
				updateFacebookUIState(true);
			}
		});
	}

	@Override
	public void onGetFacebookUserProfileRequestFailed(
			FacebookRequestError requestError) {
		Log.d("KW", "Get User Profile Request Failed: "+ requestError.getErrorMessage());
		if (mConnectionProgressDialog.isShowing()) {  
			mConnectionProgressDialog.cancel();  
		}  

		getActivity().runOnUiThread( new Runnable() {
			@Override
			public void run() { 
				updateFacebookUIState(false);
			}
		});
	}

	@Override
	public void OnFriendsDispatcherResult(ArrayList<JalmeVioFriend> friendsList) {

		// The activity is read once so the null check and the later dialog show use the same
		// reference.
		WalkthroughFriendsActivityBase activity =  getActivity();

		// The result can arrive after the step has lost its activity, so the UI reset and the
		// friends dialog are skipped in that case.
		if (activity != null) {
			activity.runOnUiThread( new Runnable() {
				@Override
				public void run() { 
					if (mConnectionProgressDialog.isShowing()) { 
						mConnectionProgressDialog.cancel();    
					}
					updateFacebookUIState(true);
				}});
		}

		// A null list skips both dialogs and leaves only the UI reset above.
		if (friendsList != null) {     		
			Log.d("KW", "Get User Friends Request Success: "+ friendsList.toString());

			// An empty list shows an alert instead of the friends dialog.
			if (friendsList.size() == 0) {  
				try {
					AlertDialogFragment.createAlert(getActivity(), R.string.no_friends_title, R.string.walkthrough_facebook_no_friends_message, R.string.ok).show();
				} catch (Exception ex) {
					// failures to show the alert are ignored
				}
			}
			else {
				FindFriendsDialogFragment showFacebookFriendsFragment = new FindFriendsDialogFragment(friendsList);
				// Only in the linking activity does OK on the friends dialog continue to the next
				// step; elsewhere no OK listener is set here.
				if (getActivity() instanceof FindFriendsLinkingActivity)
				{
					showFacebookFriendsFragment.setOkButtonListener(new FriendsDialogFragment.OkButtonListener() {

						@Override
						public void onOk() {
							getActivity().onUserContinueRequested();	
						}
					});
				}
				// The dialog needs an activity to be shown, but notifyJalmeVioFriends runs for any
				// non-empty list either way.
				if (activity != null) {
					showFacebookFriendsFragment.show(activity.getSupportFragmentManager(), "showContacts");
				}
				JalmeVioCore.getInstance().notifyJalmeVioFriends(friendsList);
			}
		}




	}
}
