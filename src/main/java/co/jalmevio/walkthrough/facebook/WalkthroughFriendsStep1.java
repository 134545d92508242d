/*
 * Runs the walkthrough step where the user links an account through FacebookManager and then
 * fetches friends. onCreate binds the views and buttons, builds the welcome text and shows the
 * linked or unlinked state. onResume and onPause register and unregister this object as session,
 * profile and friends listener, plus a local broadcast receiver. A login click sets
 * pendingLoginRequest and updateUserData, shows a progress dialog and starts login; the logged-in
 * callback requests the profile, whose success records the link and asks the API for friends. The
 * friends callback stores the list and opens a dialog; the failure, cancel and logout callbacks
 * close the dialog and show the unlinked state.
 */
package co.jalmevio.walkthrough.facebook;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import co.jalmevio.FacebookUnlinkDialogPopup;
import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.ContactsManager;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.RetrieveDBContacts;
import co.jalmevio.drawing.fragment.AlertFragment;
import co.jalmevio.network.api.JalmeVioApiRequester;
import co.jalmevio.walkthrough.WalkthroughFriendsActivity;
import co.jalmevio.walkthrough.WalkthroughFriendsStep;

import com.facebook.FacebookRequestError;
import com.ixlatia.facebook.FacebookManager;
import com.ixlatia.facebook.entities.FacebookUser;
import com.ixlatia.facebook.listeners.FacebookSessionManagerListener;
import com.ixlatia.facebook.listeners.GetFacebookFriendsRequestListener;
import com.ixlatia.facebook.listeners.GetFacebookUserProfileRequestListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Walkthrough friends step 1 - login to facebook, get friends
 */

public class WalkthroughFriendsStep1 extends WalkthroughFriendsStep  implements FacebookSessionManagerListener,  GetFacebookFriendsRequestListener, GetFacebookUserProfileRequestListener {

	// Debug
	protected static final String TAG = WalkthroughFriendsStep1.class.getSimpleName();
	
	/**
	 * Guards attemptFacebookLogin: while true, a click on the login button does nothing.
	 */
	private boolean isWaiting = false;

	/**
	 * Set when friends are requested after a profile arrives; the failure, cancel and logout
	 * callbacks clear it.
	 */
	private boolean pendingFriendsRequest = false;
	/**
	 * Set by a login click; the next profile success treats itself as the end of that login and
	 * requests friends, otherwise it only closes the dialog.
	 */
	private boolean pendingLoginRequest = false;
	/**
	 * When true, the next profile success reports the account id to JalmeVioCore once and resets
	 * it, so a profile fetched without a login click does not link again.
	 */
	private boolean updateUserData = false;
	/**
	 * Built once in onCreate; both UI states show the same text.
	 */
	private String welcomeMessage = "";
	/**
	 * Empty until a profile succeeds; while it is empty, the linked state keeps the button's
	 * current label.
	 */
	private String facebookUserName = "";
	
	private RetrieveDBContacts contactDBRetrieveTask;
	/**
	 * Shared by the login click and every callback; each one checks isShowing before cancel, so a
	 * second close does nothing.
	 */
	private ProgressDialog mConnectionProgressDialog;
	
	private TextView facebookMessage;
	private View skipStepButton;
	private View continueButton;
	private Button facebookLoginButton;
	
	public WalkthroughFriendsStep1(WalkthroughFriendsActivity activity,ViewGroup rootView) {
		super(activity, rootView);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// The layout must be set before the lookups below, which search getRootView().
		setContentView(R.layout.walkthrough_friends_facebook_step_layout);
		
		facebookMessage = (TextView) getRootView().findViewById(R.id.walkthroughFacebookMessage);
		skipStepButton = getRootView().findViewById(R.id.skipStepButton);
		continueButton = getRootView().findViewById(R.id.goToNextStepButton);
        facebookLoginButton = (Button)  getRootView().findViewById(R.id.walkthroughFacebookLoginButton);

		// Builds the filter and receiver that onResume passes to registerReceiver, so it has to
		// run before the first resume.
		setupBroadcastReceiver();
		
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	attemptFacebookLogin();
            }
        });
        
        skipStepButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onUserSkipRequested();
			}
		});
        continueButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onUserContinueRequested();
			}
		});
        
        mConnectionProgressDialog = new ProgressDialog(getActivity());
        
        // Welcome message
        welcomeMessage = getActivity().getResources().getString(R.string.walkthrough_facebook_welcome_message, 
				JalmeVioCore
				.getInstance()
				.getCurrentUser()
				.getName()
				.split(" ")[0]);
		// updateFacebookUIState reads welcomeMessage, so the message is built first; its argument
		// is the first space-separated word of the current user's name, e.g. "A B" gives "A".
		updateFacebookUIState(false);

        
		// The starting state follows whether a session already exists, so a returning user sees
		// continue instead of skip.
		if(FacebookManager.getInstance().isLoggedIn()) {
			updateFacebookUIState(true);
		}
		else {
			updateFacebookUIState(false);
		}
	}
	
	private IntentFilter statusUpdateIntentFilter;
    private BroadcastReceiver statusUpdateBroadcastReceiver;
    
    /**
     * The receiver only closes the progress dialog when the "AFGF" action arrives, posting to the
     * UI thread because the dialog belongs to it.
     */
    private void setupBroadcastReceiver() {
        statusUpdateIntentFilter = new IntentFilter();
        statusUpdateIntentFilter.addAction("AFGF");

        statusUpdateBroadcastReceiver = new BroadcastReceiver() {
            // LocalBroadcastManager getting intents
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Received intent with action " + intent.getAction());

                if (intent.getAction().equals("AFGF")) {
                    getActivity().runOnUiThread(new Runnable() {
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
    
	/**
	 * Registration here pairs with removal in onPause, so each resume adds this object once and
	 * each pause removes it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Register listeners
		registerFacebookEventListeners();
		
		// Register broadcast
		LocalBroadcastManager
		.getInstance(getActivity().getApplicationContext())
		.registerReceiver(statusUpdateBroadcastReceiver, statusUpdateIntentFilter);
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Unregister listeners
        unregisterFacebookEventListeners();
        
        // Unregister broadcast
		LocalBroadcastManager
		.getInstance(getActivity().getApplicationContext())
		.unregisterReceiver(statusUpdateBroadcastReceiver);
		
		
	}
	
	
	/**
	 * One click does one of three things: with no network it shows a toast, with no session it
	 * starts login, and with a session it opens the unlink confirmation, handing it the progress
	 * dialog.
	 */
	private void attemptFacebookLogin() {
		if (!isWaiting) {
			if(!JalmeVioCore.getInstance().isConnectedToInternet()) {
				Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.no_network_connection_message), Toast.LENGTH_SHORT).show();
			} 
			else if(!FacebookManager.getInstance().isLoggedIn()) {
				// Both flags are read by onGetFacebookUserProfileRequestSucceeded once the login
				// yields a profile.
				pendingLoginRequest = true;
				updateUserData = true;
				
				FacebookManager.getInstance().login();
				
				Map<String,String> fParams = new HashMap<String, String>();
				fParams.put("source", "settings");
				PairdConstants.Analytics.reportEventFlurry("LL_Link_FB_Account", fParams, false, getActivity().getApplicationContext());
				
				mConnectionProgressDialog.setMessage(getActivity().getResources().getString(R.string.facebook_linking));
				// The dialog stays up until a callback or the broadcast receiver cancels it.
				mConnectionProgressDialog.show();

			}
			else {
				FacebookUnlinkDialogPopup confirm = new FacebookUnlinkDialogPopup(getActivity(),
						mConnectionProgressDialog,
						getActivity().getResources().getString(R.string.facebook_unlink_dialog_title),
						getActivity().getResources().getString(R.string.facebook_unlink_dialog_message),
						getActivity().getResources().getString(R.string.facebook_unlink_dialog_ok_button));
				confirm.show();			}
			}
	}
	
	// FACEBOOK EVENT LISTENERS

	private void registerFacebookEventListeners() {
		// Set listener
		FacebookManager.getInstance().registerSessionManagerListener(this);
		FacebookManager.getInstance().registerGetUserProfileRequestListener(this);
		FacebookManager.getInstance().registerGetFriendsRequestListener(this);
	}
	
	private void unregisterFacebookEventListeners() {
		FacebookManager.getInstance().unregisterSessionManagerListener(this);
		FacebookManager.getInstance().unregisterGetUserProfileRequestListener(this);
		FacebookManager.getInstance().unregisterGetFriendsRequestListener(this);
	}
	
	
	/**
	 * Linked hides skip and shows continue; unlinked does the reverse and resets the button label.
	 * It touches views, so callbacks reach it through runOnUiThread.
	 */
	private void updateFacebookUIState(boolean isLinked) {
		if(isLinked) {
			skipStepButton.setVisibility(View.GONE);
			continueButton.setVisibility(View.VISIBLE);
			facebookLoginButton.setVisibility(View.VISIBLE);

			if(!facebookUserName.isEmpty()) {
				facebookLoginButton.setText(facebookUserName);
			}
			facebookMessage.setText(welcomeMessage);
		}
		else {
			facebookLoginButton.setText(getActivity().getResources().getString(R.string.walkthrough_facebook_button));
			facebookLoginButton.setVisibility(View.VISIBLE);
			skipStepButton.setVisibility(View.VISIBLE);
			continueButton.setVisibility(View.GONE);
			
			facebookMessage.setText(welcomeMessage);

		}
	}
	
	
	// FACEBOOK INFO
	
	private void getFacebookFriends() {
		// Sends the current session's access token to the app's own API instead of asking
		// FacebookManager for the friends.
		JalmeVioApiRequester.INSTANCE.getFacebookFriends(FacebookManager.getInstance().getAccessToken());
		Log.d("KW", "Getting facebook friends");
	}
	
	// FACEBOOK EVENT LISTENERS

	@Override
	public void onFacebookUserLoggedIn(String sessionAccessToken) {
		// Login success asks only for id and name; the rest of the chain runs in the profile
		// callback.
		FacebookManager.getInstance().getUserProfile(Arrays.asList("id","name"), this);
		Log.d("KW","Facebook Logged In");
	}

	@Override
	public void onFacebookUserLoginRequestFailed() {
		// Clearing all three flags keeps a later profile success from linking or fetching friends
		// for a login that failed.
		pendingLoginRequest = false;
		pendingFriendsRequest = false;
		updateUserData = false;
		
		Log.d("KW","Facebook Login Failed");

		getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.facebook_link_failed), Toast.LENGTH_SHORT).show();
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
		updateUserData = false;
		pendingFriendsRequest = false;
		getActivity().runOnUiThread(new Runnable() {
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
		// Unlike failure and cancel, logout leaves updateUserData unchanged.
		pendingLoginRequest = false;
		pendingFriendsRequest = false;
		getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mConnectionProgressDialog.isShowing()) {
                    mConnectionProgressDialog.cancel();
                }
                updateFacebookUIState(false);
            }
        });
		Log.d("KW","Facebook Logged Out");
	}

	@Override
	public void onFacebookPendingRequest() {
		Log.d("KW","Pending Request");
		// It only closes the dialog; the flags and UI state stay as they are.
		getActivity().runOnUiThread(new Runnable() {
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
		Log.d("KW","Post Permission Granted");
	}

	@Override
	public void onGetFacebookUserProfileRequestSucceeded(FacebookUser user) {
		Log.d("KW","Profile Request Succeeded");
		// Stored before the UI update below, so the linked state can show the name on the button.
		facebookUserName = user.getName();
		if (updateUserData) {
			JalmeVioCore.getInstance().onFacebookAccountLink(user.getId());
			updateUserData = false;
		}
		// Example: after a login click both flags are true, so the account is linked and friends
		// are requested while the dialog stays open; a profile arriving with both false just
		// closes the dialog.
		if (pendingLoginRequest){
			pendingLoginRequest = false;
			pendingFriendsRequest = false;
			pendingFriendsRequest = true;
			getFacebookFriends();
		} 
		else {
			getActivity().runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                if (mConnectionProgressDialog.isShowing()) {
	                    mConnectionProgressDialog.cancel();
	                }
	            }
	        });
		} 
		
		// Runs on both branches, so every profile success shows the linked state.
		getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

            	updateFacebookUIState(true);
            }
        });

	}

	@Override
	public void onGetFacebookUserProfileRequestFailed(FacebookRequestError error) {
		Log.d("KW","Get User Profile Request Failed: " + error.getErrorMessage());
		
		if (mConnectionProgressDialog.isShowing()) {
            mConnectionProgressDialog.cancel();
        }
		
		// Flags are left unchanged here, so a pending login still counts when a later profile
		// succeeds.
		getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	updateFacebookUIState(false);	
            }
        });
	}

	@Override
	public void onGetFacebookFriendsRequestFailed(FacebookRequestError error) {
		Log.d("KW","Get User Friends Request Failed: " + error.getErrorMessage());
		// Returns to the unlinked state, leaving the flags as they were.
		getActivity().runOnUiThread(new Runnable() {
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
	public void onGetFacebookFriendsRequestSucceeded(List<FacebookUser> user) {
		// A null list or a step with no activity ends the callback without closing the dialog.
		if (user != null && getActivity() != null){
			Log.d("KW","Get User Friends Request Success: " + user.toString());
			getActivity().runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	if (mConnectionProgressDialog.isShowing()) {
	                    mConnectionProgressDialog.cancel();
	                }
	            	updateFacebookUIState(true);
	            }
	        });

			// Builds a debug line by prepending ", " to every id, e.g. ids 1 and 2 give ", 1, 2".
			String facebookFriendsString = "";
			for(FacebookUser friend : user) {
				facebookFriendsString = facebookFriendsString + ", "+friend.getId();
			}
			Log.d("KW",facebookFriendsString);
			
			// The list is stored before either dialog opens, including when it is empty.
			ContactsManager.INSTANCE.setFacebookFriends(getActivity(), user);
			
			// An empty list opens a no-friends alert and a non-empty one opens the friends dialog,
			// both under the tag "showContacts".
			if (user.size() == 0) {
				
				AlertFragment alert = AlertFragment.createAlert(R.string.walkthrough_facebook_no_friends_title, 
						R.string.walkthrough_facebook_no_friends_message, 
						R.string.ok);
				alert.show(getActivity().getSupportFragmentManager(), "showContacts");
			}
			else {
					DialogFragment showFacebookFriendsFragment = new FacebookFriendsDialogFragment(user);
					showFacebookFriendsFragment.show(getActivity().getSupportFragmentManager(), "showContacts");
				
			}
		}
	}
	
}
