/*
 * Runs the settings screen: it signs the user in or out through JalmeVioCore, stores the
 * lock-screen and Wi-Fi-only toggles in the "pairdPrefs" preferences, links or unlinks a Facebook
 * account through FacebookManager, and opens sharing, feedback and about screens. onCreate must
 * find the views before wiring listeners, because every listener reads those fields when it fires.
 * Broadcast receivers and Facebook callbacks are registered in onResume and removed in onPause, so
 * they reach the screen only while it is in the foreground. The pendingRequest and updateUserData
 * flags and the shared progress dialog carry state between click handlers, lifecycle methods and
 * the asynchronous Facebook callbacks.
 */
package co.jalmevio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.drawing.view.LongPressView;

import com.facebook.FacebookRequestError;
import com.ixlatia.facebook.FacebookManager;
import com.ixlatia.facebook.entities.FacebookUser;
import com.ixlatia.facebook.listeners.FacebookSessionManagerListener;
import com.ixlatia.facebook.listeners.GetFacebookUserProfileRequestListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Implements both Facebook listener interfaces so FacebookManager can report session changes and
 * profile results straight to this screen; the registration in onResume and removal in onPause
 * bound when those calls arrive.
 */
public class SettingsActivity extends Activity implements  FacebookSessionManagerListener, GetFacebookUserProfileRequestListener {
	private static final String TAG = "SettingsActivity";

	public static final String START_FROM_ACTIVITY = "SettingsActivity.startedFromActivity";

	/**
	 * Only these two values are handled by changeUIState; any other int passed there changes
	 * nothing.
	 */
	private static final int STATE_LOGGED_OUT = 0;
	private static final int STATE_LOGGED_IN = 1;

	/**
	 * Passed to JalmeVioCore.logIn and matched against the "requestId" extra in broadcastReceiver,
	 * so only login results started from this screen are reported to analytics.
	 */
	private static final int REQUEST_LOGIN = 205;
	/**
	 * The check uses ==, so only the fifth tap opens the about screen; a sixth or seventh tap does
	 * nothing until the count is reset to 0 in onCreate or onResume.
	 */
	private static final int CLICK_COUNT_TO_TREX = 5;

    private Button signInButton;

    private View lockScreenButtonGroup;
    private Button lockScreenButton;
    private Switch lockScreenSwitch;

    private View wifiButtonGroup;
    private Button wifiButton;
    private Switch wifiSwitch;

    private View facebookButtonGroup;
    private Button facebookButton;
    private TextView facebookTextView;

    private ImageView pictureImageView;
    private TextView nameTextView;
    private TextView descriptionTextView;

    private ImageButton logoutButton;

    private LongPressView logo;

	private View tellaFriendButtonGroup;
	private Button tellaFriendButton;

	private View feedbackButtonGroup;
	private Button feedbackButton;
	
	private Button aboutButton;
	
	private ImageButton okButton;

	private FrameLayout loggedInGroup;

    private View alphaTextView;

	private ProgressDialog mConnectionProgressDialog;

	/**
	 * Counts taps on alphaTextView for the hidden about-screen shortcut.
	 */
	private int currentClickCount = 0;

	// flag used by analytics to detect if the user is switching to another activity,
	// so the analytics collection is not stopped
	boolean flurryNavigateToAnotherActivity = false;
	/**
	 * Set just before this screen opens an outside flow (share chooser, Facebook login) so the
	 * onPause caused by that flow does not finish the screen; onResume sets it back to false.
	 */
	boolean pendingRequest = false;
	/**
	 * Set when a Facebook login starts from the link button and cleared after the first successful
	 * profile fetch, so the account is linked with JalmeVioCore once per login.
	 */
	boolean updateUserData = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller receives RESULT_CANCELED; no other result is set anywhere in this class.
		setResult(Activity.RESULT_CANCELED);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		setContentView(R.layout.settings_activity);
		// Must come before setupListeners, which calls methods on the view fields found here;
		// reversing the order throws a NullPointerException.
		setupLayout();
		setupListeners();
		mConnectionProgressDialog = new ProgressDialog(this);
		currentClickCount = 0;
		// Registered on the context rather than through LocalBroadcastManager and removed only in
		// onDestroy, so this receiver can close the screen even while it is paused or stopped.
		registerReceiver(jalmevioActivityOpenReceiver, new IntentFilter("JalmeVioActivity.Open"));

		// Runs after the views exist, since it may set facebookTextView right away when no
		// Facebook session is open.
		setupFacebookManager(savedInstanceState);
	}

	private void setupLayout() {
        alphaTextView = (View)findViewById(R.id.alphaTextView);
		signInButton = (Button) findViewById(R.id.signInButton);

        lockScreenButtonGroup = (View) findViewById(R.id.lockScreenButtonGroup);
        lockScreenButton = (Button) findViewById(R.id.lockScreenButton);
        lockScreenSwitch = (Switch) findViewById(R.id.lockScreenSwitch);

        wifiButtonGroup = (View) findViewById(R.id.wifiButtonGroup);
        wifiButton = (Button) findViewById(R.id.wifiButton);
        wifiSwitch = (Switch) findViewById(R.id.wifiSwitch);

		tellaFriendButtonGroup = (View)findViewById(R.id.tellaFriendButtonGroup);
		tellaFriendButton = (Button)findViewById(R.id.tellaFriendButton);

		feedbackButtonGroup = (View)findViewById(R.id.feedbackButtonGroup);
		feedbackButton = (Button)findViewById(R.id.feedbackButton);
		
		aboutButton = (Button)findViewById(R.id.aboutButton);

		okButton = (ImageButton) findViewById(R.id.okButton);

        logo = (LongPressView) findViewById(R.id.logo);
        logo.setListener(new LongPressView.LongPressViewListener() {
            @Override
            public void on5SecondsPassed() {

            }

            @Override
            public void on10SecondsPassed() {
            }
        });

        loggedInGroup = (FrameLayout)findViewById(R.id.loggedInGroup);

        pictureImageView = (ImageView)findViewById(R.id.pictureImageView);
        nameTextView = (TextView)findViewById(R.id.nameTextView);
        descriptionTextView = (TextView)findViewById(R.id.descriptionTextView);

        logoutButton = (ImageButton)findViewById(R.id.logoutButton);

        facebookButtonGroup = (View) findViewById(R.id.facebookButtonGroup);
        facebookButton = (Button) findViewById(R.id.facebookButton);
        facebookTextView = (TextView) findViewById(R.id.facebookTextView);
	}

	private void setupListeners() {
        alphaTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pre-increment: the count is 1 on the first tap, so with a limit of 5 the fifth
                // tap is the one that matches.
                if (++currentClickCount == CLICK_COUNT_TO_TREX) {

                    PairdConstants.Analytics.reportEventFlurry("LL_View_EasterEgg", null, false, getApplicationContext());

                    Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
                    startActivity(intent);
                }
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no network the click only shows a toast and no login starts.
                if (isNetworkConnected()) {
					// The progress dialog shown next is closed by onResume, by changeUIState once
					// signed in, or by onDisconnect.
					JalmeVioCore.getInstance().logIn(SettingsActivity.this, REQUEST_LOGIN, null);
					mConnectionProgressDialog.setMessage(getResources().getString(R.string.signing_in));
					mConnectionProgressDialog.show();
                }
                else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_network_connection_message), Toast.LENGTH_SHORT).show();
                }
            }
        });

		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The shared progress dialog is handed to the popup together with the title,
				// message and confirm text resources.
				LogoutDialogPopup confirm = new LogoutDialogPopup(
						SettingsActivity.this,
						mConnectionProgressDialog,
						SettingsActivity.this.getResources().getString(R.string.logout_popup_title),
						SettingsActivity.this.getResources().getString(R.string.logout_popup_message),
						SettingsActivity.this.getResources().getString(R.string.logout));
				confirm.show();
			}
		});

		// The whole row forwards its click to the button so both targets run the same handler; the
		// feedback, lock-screen and Wi-Fi rows below work the same way.
		tellaFriendButtonGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tellaFriendButton.performClick();
			}
		});

		tellaFriendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keeps the screen alive when the chooser takes focus; without this, onPause would
				// finish the activity.
				pendingRequest = true;
				String installMessage;
				Random r = new Random();
				// nextInt(4) returns 0 to 3; cases 0, 1 and 2 pick a named variant and 3 falls to
				// default.
				int whichMessage = r.nextInt(4);
				switch(whichMessage){
					case 0:
						installMessage = getResources().getString(R.string.invite_friends_install_message);
						break;
					case 1:
						installMessage = getResources().getString(R.string.invite_friends_install_message_var1);
						break;
					case 2:
						installMessage = getResources().getString(R.string.invite_friends_install_message_var2);
						break;
					default:
						installMessage = getResources().getString(R.string.invite_friends_install_message_var3);
						break;
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, installMessage);
				shareIntent.setType("text/plain");

                Map<String, String> fParams = new HashMap<String, String>();
                fParams.put("entry_point", "settings");
                PairdConstants.Analytics.reportEventFlurry("LL_Invite_Via_Other_Apps", fParams, false, getApplicationContext());

				PackageManager pm = getPackageManager();
				// Lists every activity that can take a plain-text ACTION_SEND, used below only to
				// learn which packages are present.
				List<ResolveInfo> lista = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

				List<Intent> targetedShareIntents = new ArrayList<Intent>();
				boolean containsSMS = false;
				List<String> devicePackages = new ArrayList<String>();
				for(ResolveInfo resInfo: lista){
					devicePackages.add(resInfo.activityInfo.packageName);
				}

				// Walks PairdConstants.sharePackages in its own order and builds one explicit
				// intent per package that resolved above; entry 0 is the one tracked by
				// containsSMS.
				for(String expectedPackage:PairdConstants.sharePackages){
					if (devicePackages.contains(expectedPackage)) {
						Intent si=new Intent(android.content.Intent.ACTION_SEND);
						si.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						si.putExtra(android.content.Intent.EXTRA_TEXT, installMessage);
						si.setPackage(expectedPackage);
						si.setType("text/plain");
						targetedShareIntents.add(si);

						if(expectedPackage.equals(PairdConstants.sharePackages.get(0))){
							containsSMS = true;
						}
					}
				}

				// Entry 0 is still added when it did not resolve for plain-text sharing but
				// isPackageInstalled reports it present; injectSms appends it at the end of the
				// list.
				if(!containsSMS && PairdConstants.isPackageInstalled(PairdConstants.sharePackages.get(0), getApplicationContext())){
					injectSms(installMessage, targetedShareIntents);
				}

				if(targetedShareIntents.size()>0){
					// The last intent in the list becomes the chooser's main target and the rest
					// go in EXTRA_INITIAL_INTENTS; with [A, B, C], C is the main target and A, B
					// are extras, so an injected entry 0 always ends up as the main target.
					Intent in = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size()-1), getResources().getString(R.string.tell_friend_header));
					in.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
					startActivity(in);
				}else{
					// Reached when no package from sharePackages is on the device.
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.noApplications), Toast.LENGTH_SHORT).show();
				}
			}

			private void injectSms(String installMessage, List<Intent> targetedShareIntents) {
				Intent si=new Intent(android.content.Intent.ACTION_SEND);
				si.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				si.putExtra(android.content.Intent.EXTRA_TEXT, installMessage);
				si.setPackage(PairdConstants.sharePackages.get(0));
				si.setType("text/plain");
				targetedShareIntents.add(si);
			}

		});

		feedbackButtonGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				feedbackButton.performClick();
			}
		});

		feedbackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), FeedbackActivity.class);
				startActivity(intent);
			}
		});

		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
				startActivity(intent);
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting the flag before finish keeps onStop from shutting analytics down when
				// this screen closes through the OK button.
				PairdConstants.Analytics.reportEventFlurry("LL_Press_Check_Settings", null, false, getApplicationContext());

				flurryNavigateToAnotherActivity = true;

				finish();
			}
		});

        lockScreenButtonGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lockScreenButton.performClick();
            }
        });

        // The stored values are read once while listeners are set up; the lock screen defaults to
        // on and Wi-Fi-only to off when nothing is stored yet.
        SharedPreferences settings = getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
        boolean isActive = settings.getBoolean("jalmevioLockScreenActive", true);
        // The switch is set before its listener is attached, so restoring the saved state neither
        // writes the preference back nor sends a toggle event.
        lockScreenSwitch.setChecked(isActive);
        lockScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences settings = getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("jalmevioLockScreenActive", isChecked);
                // commit writes synchronously, so the new value is on disk before the analytics
                // call that follows.
                editor.commit();

                Map<String, String> fParams = new HashMap<String, String>();
                // Describes the change: a switch now checked went from OFF to ON.
                String state = isChecked ? "OFF-ON" : "ON-OFF";
                fParams.put("toggle",""+state);
                PairdConstants.Analytics.reportEventFlurry("LL_Toggle_Lockscreen", fParams, false, getApplicationContext());
            }
        });

        lockScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Changing the switch from code fires its OnCheckedChangeListener, so tapping the
                // label row saves the preference and reports the event the same way a direct
                // switch tap does.
                if(lockScreenSwitch.isChecked()){
                    lockScreenSwitch.setChecked(false);
                }else{
                    lockScreenSwitch.setChecked(true);
                }

            }
        });

        wifiButtonGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wifiButton.performClick();
            }
        });

        boolean isWifiOnly = settings.getBoolean("jalmevioWifiOnlyActive", false);
        wifiSwitch.setChecked(isWifiOnly);
        wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Map<String, String> fParams = new HashMap<String, String>();
                String state = isChecked ? "OFF-ON" : "ON-OFF";
                fParams.put("toggle",""+state);
                PairdConstants.Analytics.reportEventFlurry("LL_Toggle_Wifi", fParams, false, getApplicationContext());

                // stop analytics when wifi-only is enabled and events are not allowed right now
                if (isChecked && !PairdConstants.Analytics.shouldAllowEvents(getApplicationContext()))
                {
                    PairdConstants.Analytics.deinitializeAnalytics(getBaseContext());
                }

                SharedPreferences settings = getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("jalmevioWifiOnlyActive", isChecked);
                editor.commit();

                // Turning Wi-Fi-only off lets JalmeVioCore react to the current network, starts
                // analytics again and reports the same toggle event a second time now that
                // analytics is running.
                if(!isChecked){
                    JalmeVioCore.getInstance().manageUploadAndDownloadOnNetworkChanges();

                    PairdConstants.Analytics.initializeAnalytics(getBaseContext());
                    PairdConstants.Analytics.reportEventFlurry("LL_Toggle_Wifi", fParams, false, getApplicationContext());
                }
            }
        });

        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(wifiSwitch.isChecked()){
                    wifiSwitch.setChecked(false);
                }else {
                    wifiSwitch.setChecked(true);
                }
            }
        });

        // Copies the row's touch state onto facebookButton so it looks pressed, and clicks it on
        // ACTION_UP; returning true consumes every event, so the row itself never gets a click.
        facebookButtonGroup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_MOVE:
                        facebookButton.setPressed(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        facebookButton.performClick();
                        facebookButton.setPressed(false);
                        break;

                    case MotionEvent.ACTION_CANCEL: case MotionEvent.ACTION_HOVER_EXIT:
                        facebookButton.setPressed(false);
                        break;
                }

                return true;
            }
        });

		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // When the user is not signed in to JalmeVioCore the click does nothing at all.
                if (JalmeVioCore.getInstance().isLoggedIn()) {
                    if (isNetworkConnected()) {
                        if (!FacebookManager.getInstance().isLoggedIn())
                        {
                            // Both flags are set before login starts, since the result comes back
                            // later through the Facebook callbacks after this screen loses focus.
                            pendingRequest = true;
                            updateUserData = true;

                            FacebookManager.getInstance().login();

                            Map<String, String> fParams = new HashMap<String, String>();
                            fParams.put("source", "settings");
                            PairdConstants.Analytics.reportEventFlurry("LL_Link_FB_Account", fParams, false, getApplicationContext());

                            mConnectionProgressDialog.setMessage(getResources().getString(R.string.facebook_linking));
                            mConnectionProgressDialog.show();
                        }
                        else
                        {
                            // An account that is already linked is offered an unlink confirmation
                            // instead of a new login.
                            FacebookUnlinkDialogPopup confirm = new FacebookUnlinkDialogPopup(
                                    SettingsActivity.this,
                                    mConnectionProgressDialog,
                                    SettingsActivity.this.getResources().getString(R.string.facebook_unlink_dialog_title),
                                    SettingsActivity.this.getResources().getString(R.string.facebook_unlink_dialog_message),
                                    SettingsActivity.this.getResources().getString(R.string.facebook_unlink_dialog_ok_button));
                            confirm.show();
                        }
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_network_connection_message), Toast.LENGTH_SHORT).show();
                    }
                }
			}
		});
	}

	/**
	 * Switches between the sign-in button and the signed-in group; the signed-in branch also
	 * closes any pending progress dialog and refreshes the profile fields.
	 */
	private void changeUIState(int state) {
		switch (state) {
			case STATE_LOGGED_OUT:
                signInButton.setVisibility(View.VISIBLE);
                loggedInGroup.setVisibility(View.GONE);
				break;

			case STATE_LOGGED_IN:
				if (mConnectionProgressDialog.isShowing()) {
					mConnectionProgressDialog.cancel();
				}

                signInButton.setVisibility(View.GONE);
                loggedInGroup.setVisibility(View.VISIBLE);

                updatePersonInformation();

				break;
		}
	}

    /**
     * Does nothing when signed out, so the fields keep their previous text; the avatar is loaded
     * only when its URL is not empty, otherwise pictureImageView keeps its current image.
     */
    private void updatePersonInformation() {
        Log.d(TAG, "updatePersonInformation");
        if (JalmeVioCore.getInstance().isLoggedIn())
        {
            nameTextView.setText(JalmeVioCore.getInstance().getCurrentUser().getName());
            if (!JalmeVioCore.getInstance().getCurrentUser().getAvatar().equals(""))
            {
                Picasso.with(getBaseContext()).load(JalmeVioCore.getInstance().getCurrentUser().getAvatar()).into(pictureImageView);
            }
            descriptionTextView.setText(JalmeVioCore.getInstance().getCurrentUser().getEmail());
        }
    }

    /**
     * Paired with onStop, which shuts analytics down again unless the OK button set
     * flurryNavigateToAnotherActivity.
     */
    @Override
	protected void onStart() {
		super.onStart();

		PairdConstants.Analytics.initializeAnalytics(getBaseContext());
	}

	@Override
	protected void onResume() {
		super.onResume();

		PairdConstants.Analytics.startAnalyticsActivity(this);
		// Closes any progress dialog left open by a flow that took the user to another activity,
		// such as sign-in or Facebook login.
		mConnectionProgressDialog.dismiss();

		IntentFilter filter = new IntentFilter("AIU");
		filter.addAction("ARLI");
		filter.addAction("ALSC");
		filter.addAction("ANSC");
		// Unregistered in onPause, so these local broadcasts are handled only while this screen is
		// resumed.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, filter);

		updateConnectionStatusLayout();

		PairdConstants.Analytics.reportEventFlurry("LL_View_Settings", null, false, getApplicationContext());

		// Each visit to the screen needs five new taps to reach the about shortcut.
		currentClickCount = 0;

        FacebookManager.getInstance().onResume();
        registerFacebookEventListeners();

		// Clears the flag once the outside flow has returned, so the next pause without a new
		// request finishes the screen.
		if (pendingRequest) {
			pendingRequest = false;
		}

		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}


    @Override
    protected void onPause() {
        // Removed before super.onPause so no broadcast reaches the receiver while the activity is
        // no longer resumed.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);

        super.onPause();

        PairdConstants.Analytics.stopAnalyticsActivity(this);

        FacebookManager.getInstance().onPause();
        unregisterFacebookEventListeners();

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		// Any pause not preceded by a share or Facebook link click in this resume cycle closes the
		// screen; for example, pressing Home right after opening settings finishes it.
		if (!pendingRequest) {
			finish();
		}
    }
	

	@Override
	protected void onStop() {
		// if we're not navigating to another activity inside this one, then we
		// should stop flurry session
		if (!flurryNavigateToAnotherActivity) {
			PairdConstants.Analytics.deinitializeAnalytics(getBaseContext());
		}

		super.onStop();

        // FacebookManager receives the same lifecycle calls as the activity: onCreate, onResume,
        // onPause, onStop and onDestroy.
        FacebookManager.getInstance().onStop();
	}
	
	/**
	 * Sent for the "ANSC" action; it refreshes only the profile fields, not the signed-in or
	 * signed-out layout.
	 */
	private void onConnectionStateChanged() {
		updatePersonInformation();
	}

    /**
     * Sent for the "ALSC" action; signing out of JalmeVioCore also logs out of Facebook, so a link
     * never outlives the core session on this screen.
     */
    private void onLoginStateChanged()
    {
		if (JalmeVioCore.getInstance().isLoggedIn()) { //connected
			onConnected(JalmeVioCore.getInstance().getCurrentUser().getInviteState());
        }
		else
        {
			onDisconnect();
            FacebookManager.getInstance().logout();
        }
    }

	public void onConnected(String inviteState) {
		updatePersonInformation();
		updateConnectionStatusLayout();
	}

	/**
	 * Closes the dialog only when it is showing, then switches the layout to the signed-out state.
	 */
	private void onDisconnect() {
		if (mConnectionProgressDialog.isShowing()) {
			mConnectionProgressDialog.dismiss();
		}

		updateConnectionStatusLayout();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int responseCode, final Intent intent) {

		Log.d(TAG, "is Connected onActivityResult: "+ JalmeVioCore.getInstance().isLoggedIn()+" ("+requestCode+" - "+responseCode+")");
		// Request code 111: a cancelled result shows a toast and signs the user out, while any
		// other result retries the login with REQUEST_LOGIN.
		if (requestCode == 111) {
			if (responseCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.permissions_rejected), Toast.LENGTH_SHORT).show();
				JalmeVioCore.getInstance().logOut();
			} else {
				JalmeVioCore.getInstance().logIn(SettingsActivity.this, REQUEST_LOGIN, null);
			}
		}
		else if(requestCode == 112){
			if(responseCode == Activity.RESULT_OK){
				finish();
			}
		}
		else {
			super.onActivityResult(requestCode, responseCode, intent);

            // Only codes other than 111 and 112 reach FacebookManager, which needs them to finish
            // its login flow.
            FacebookManager.getInstance().onActivityResult(requestCode, responseCode, intent);
		}
	}
	
	private void updateConnectionStatusLayout() {
		if (JalmeVioCore.getInstance().isLoggedIn()) { // already connected
			changeUIState(STATE_LOGGED_IN);
		} else {
			changeUIState(STATE_LOGGED_OUT);
		}
	}
	    
    /**
     * Handles "ARLI", "ANSC" and "ALSC" while the screen is resumed. For "ARLI" the default extras
     * make a missing requestId read as 0, which never equals 205, and a missing result read as 1,
     * which is not counted as a successful login.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("ARLI")) {

				int requestCode = intent.getIntExtra("requestId", 0);
				if (requestCode == REQUEST_LOGIN) {
					int responseCode = intent.getIntExtra("result", 1);
					if (responseCode == 0) {
                        Map<String, String> fParams = new HashMap<String, String>();
                        fParams.put("access", "settings");
                        PairdConstants.Analytics.reportEventFlurry("LL_Google_Login", fParams, false, getApplicationContext());
					}
				}
			}
			else if (action.equals("ANSC")) {
				onConnectionStateChanged();
			}
            else if (action.equals("ALSC")) {
                onLoginStateChanged();
            }
		}
	};
	
	@Override
    protected void onDestroy() {
        // The context receiver from onCreate is removed before super.onDestroy so it cannot finish
        // an activity that is already being destroyed.
        unregisterReceiver(jalmevioActivityOpenReceiver);
        super.onDestroy();

        FacebookManager.getInstance().onDestroy();
    }
	
	/**
	 * Any broadcast with this action closes the settings screen, even when it arrives while the
	 * screen is in the background.
	 */
	private BroadcastReceiver jalmevioActivityOpenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action.equals("JalmeVioActivity.Open")) {
				// force close
				finish();
			}
		}
	};

    // check n/w status
    private boolean isNetworkConnected() {
        // Returns true when the mobile or the Wi-Fi network info exists and its state is neither
        // DISCONNECTED nor UNKNOWN; since && binds tighter than ||, each network is tested on its
        // own, so Wi-Fi in CONNECTING with no mobile info still counts as connected.
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null &&
                (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != NetworkInfo.State.DISCONNECTED &&
                        conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != NetworkInfo.State.UNKNOWN)
                || (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null &&
                (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.DISCONNECTED &&
                        conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.UNKNOWN))
                ) {
            return true;
        } else {
            return false;
        }
    }

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

    /**
     * The UI lifecycle helper must be set up before FacebookManager.onCreate; an open session
     * fetches id, name and picture to fill the linked label, otherwise the not-linked text is
     * shown at once.
     */
    private void setupFacebookManager(Bundle savedInstanceState) {
        FacebookManager.getInstance().initUiLifecycleHelper(this);
        FacebookManager.getInstance().onCreate(savedInstanceState);

        if (FacebookManager.getInstance().isLoggedIn()) {
            FacebookManager.getInstance().getUserProfile(Arrays.asList("id", "name", "picture"), this);
        }
        else {
            updateFacebookUIState(null);
        }

        Log.d(FacebookManager.TAG, "[SettingsActivity] Setup");
    }

    /**
     * Paired with unregisterFacebookEventListeners in onPause, so Facebook callbacks that arrive
     * while the screen is paused are not delivered here.
     */
    private void registerFacebookEventListeners() {
        FacebookManager.getInstance().registerSessionManagerListener(this);
        FacebookManager.getInstance().registerGetUserProfileRequestListener(this);

        Log.d(FacebookManager.TAG, "[SettingsActivity] Registered Event Listeners");
    }

    private void unregisterFacebookEventListeners() {
        FacebookManager.getInstance().unregisterSessionManagerListener(this);
        FacebookManager.getInstance().unregisterGetUserProfileRequestListener(this);

        Log.d(FacebookManager.TAG, "[SettingsActivity] Unregistered Event Listeners");
    }

    private void updateFacebookUIState(FacebookUser user) {
        if (user != null) {
            // The user's name is put into the linked-text resource through its format placeholder.
            facebookTextView.setText(String.format(getResources().getString(R.string.facebook_linked), user.getName()));
        }
        else {
            facebookTextView.setText(getResources().getString(R.string.facebook_invite_not_linked));
        }
    }


    @Override
    public void onFacebookUserLoggedIn(String sessionAccessToken) {
        Log.d(FacebookManager.TAG, "[SettingsActivity] User logged in");
        // The profile fetched after a login goes to onGetFacebookUserProfileRequestSucceeded,
        // which links the account when updateUserData is set.
        FacebookManager.getInstance().getUserProfile(Arrays.asList("id", "name"), this);
    }

    @Override
    public void onFacebookUserLoginRequestFailed() {
        Log.d(FacebookManager.TAG, "[SettingsActivity] Login Failed");

        if (mConnectionProgressDialog.isShowing()) {
            mConnectionProgressDialog.cancel();
        }

        Toast.makeText(getApplicationContext(), getResources().getString(R.string.facebook_link_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFacebookUserLoginRequestCancelled() {
        Log.d(FacebookManager.TAG, "[SettingsActivity] Login Cancelled");

        if (mConnectionProgressDialog.isShowing()) {
            mConnectionProgressDialog.cancel();
        }
    }

    /**
     * After a logout the label shows the not-linked text again.
     */
    @Override
    public void onFacebookUserLoggedOut() {
        Log.d(FacebookManager.TAG, "[SettingsActivity] User logged out");

        if (mConnectionProgressDialog.isShowing()) {
            mConnectionProgressDialog.cancel();
        }

        updateFacebookUIState(null);
    }

    @Override
    public void onFacebookPendingRequest() {
        Log.d(FacebookManager.TAG, "[SettingsActivity] Pending request");

        if (mConnectionProgressDialog.isShowing()) {
            mConnectionProgressDialog.cancel();
        }
    }

    @Override
    public void onFacebookPostPermissionsGranted() {

    }

    /**
     * Links the Facebook id with JalmeVioCore only when this fetch follows a login started here,
     * then clears the flag so later fetches, such as the one from setupFacebookManager, only
     * refresh the label.
     */
    @Override
    public void onGetFacebookUserProfileRequestSucceeded(FacebookUser user) {

        if (mConnectionProgressDialog.isShowing()) {
            mConnectionProgressDialog.cancel();
        }

        if (updateUserData)
        {
            Log.d(FacebookManager.TAG, "[SettingsActivity] Link Facebook Account");
            JalmeVioCore.getInstance().onFacebookAccountLink(user.getId());
            updateUserData = false;
        }

        Log.d(FacebookManager.TAG, "[SettingsActivity] Update User Profile");
        updateFacebookUIState(user);
    }

    @Override
    public void onGetFacebookUserProfileRequestFailed(FacebookRequestError error) {
        Log.d(FacebookManager.TAG, "[SettingsActivity] Get User Profile Request Failed: " + error.getErrorMessage());

        if (mConnectionProgressDialog.isShowing()) {
            mConnectionProgressDialog.cancel();
        }
    }
}
