/*
 * Runs the account settings screen, where the user signs in or out and links or unlinks Facebook,
 * Twitter and a phone number, and can open a password change screen. Local broadcasts and
 * callbacks from the Facebook, Twitter, Digits and find-friends helpers drive the UI. The main
 * receiver and the helper listeners are registered in onResume and removed in onPause, so those
 * events reach the screen only while it is in the foreground. A single shared progress dialog is
 * shown when a request starts and is cancelled by whichever callback ends it. The flags
 * pendingRequest, openingPhoneConfirmation and openingPasswordChange decide whether onPause
 * finishes the screen, so that it survives a trip to a login or confirmation screen and closes
 * when the user leaves for any other reason.
 */
package co.jalmevio.settings;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.FindFriendsDispatcher;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.auth.TokenManager;
import co.jalmevio.core.models.JalmeVioFriend;
import co.jalmevio.core.models.JalmeVioFriendSourceType;
import co.jalmevio.core.models.UserData;
import co.jalmevio.core.models.database.DAO;
import co.jalmevio.dialogs.AlertDialogFragment;
import co.jalmevio.dialogs.FindFriendsDialogFragment;
import co.jalmevio.invites.TellFriendHelper;
import co.jalmevio.utils.PictureStorage;

import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsAuthButton;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;
import com.facebook.FacebookRequestError;
import com.ixlatia.facebook.FacebookManager;
import com.ixlatia.facebook.entities.FacebookUser;
import com.ixlatia.facebook.listeners.FacebookSessionManagerListener;
import com.ixlatia.facebook.listeners.GetFacebookUserProfileRequestListener;
import com.ixlatia.twitter.TwitterCredentialsCallback;
import com.ixlatia.twitter.TwitterManager;
import com.ixlatia.twitter.entities.TwitterUser;
import com.ixlatia.twitter.listeners.TwitterSessionManagerListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the session and profile listeners so FacebookManager, TwitterManager and
 * FindFriendsDispatcher can call back into this screen. The same instance is registered and
 * unregistered with each helper as the lifecycle moves.
 */
public class SettingsAccountActivity extends FragmentActivity
                                    implements FacebookSessionManagerListener,
                                               GetFacebookUserProfileRequestListener,
                                               TwitterSessionManagerListener,
                                        FindFriendsDispatcher.FindFriendsListener {

    /**
     * Request id passed to JalmeVioCore.logIn. An ARLI broadcast is handled only when its requestId
     * matches this value.
     */
    private static final int REQUEST_LOGIN = 205;
    /**
     * Only these two values are acted on by changeUIState, and any other int leaves the views
     * unchanged.
     */
    private static final int STATE_LOGGED_OUT = 0;
    private static final int STATE_LOGGED_IN = 1;
    private static final String TAG = "AccountActivity";
    /**
     * Set only by the OK button. When true, onStop keeps analytics running instead of
     * deinitializing it.
     */
    boolean flurryNavigateToAnotherActivity = false;

    private View signInButton;
    private View loginHelpButton;
    private View okButton;
    private View loggedInGroup;
    private ImageView pictureImageView;
    private TextView nameTextView;
    private TextView descriptionTextView;

    private View logoutButton;
    private View facebookButtonGroup;
    private TextView facebookTextView;
    private Switch facebookSwitch;

    private View twitterButtonGroup;
    private TextView twitterTextView;
    private Switch twitterSwitch;

    private View mobileNumberButtonGroup;
    private View mobileNumberButton;
    private TextView mobileNumberDescriptionTextView;
    private DigitsAuthButton mDigitsAuthButton;

    private View passwordChangeButtonGroup;

    /**
     * One dialog shared by sign-in, linking, unlinking and the friend search. Created in onCreate
     * after the listeners are attached, which works because they read it only when clicked.
     */
    private ProgressDialog mConnectionProgressDialog;
    private FindFriendsDispatcher findFriendsDispatcher;
    /**
     * Set when a Facebook or Twitter link starts so onPause does not finish the screen while the
     * external login UI covers it. onResume clears it, so it protects only one pause.
     */
    boolean pendingRequest = false;
    /**
     * Tells the next successful Facebook profile fetch to link the account and search for friends.
     * That handler clears it, so later fetches only refresh the label.
     */
    boolean updateUserData = false;
    /**
     * Set just before the Digits flow opens so onPause keeps the screen alive. Cleared in
     * onResume.
     */
    boolean openingPhoneConfirmation = false;
    /**
     * Set before the password change screen starts so onPause does not finish this one. Cleared in
     * onResume.
     */
    boolean openingPasswordChange = false;
    /**
     * Set by a successful Digits verification. The next onResume then returns RESULT_OK and
     * finishes.
     */
    boolean mPhoneConfirmed = false;

    /**
     * Registered in onResume for its action list and unregistered in onPause, so none of these
     * branches run while the screen is paused.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (action.equals("ARLI")) {
                // A missing requestId reads as 0 and a missing result as 1, and neither matches
                // any branch, so such a broadcast changes nothing. Example: requestId 205 with
                // result 0 sends the analytics event and hides the help button, result 2 shows it,
                // and any other result leaves it as it was.
                int requestCode = intent.getIntExtra("requestId", 0);
                if (requestCode == REQUEST_LOGIN) {
                    int result = intent.getIntExtra("result", 1);
                    if (result == 0) {
                        Map<String, String> fParams = new HashMap<>();
                        fParams.put("previous activity", "settings");
                        PairdConstants.Analytics.reportEventFlurry("LL_Google_Account_Login", fParams, false, getApplicationContext());
                        // Guards against a broadcast arriving before setupLayout has assigned the
                        // view.
                        if (loginHelpButton != null) {
                            loginHelpButton.setVisibility(View.GONE);
                        }
                    } else if (intent.getIntExtra("result", 1) == 2) {
                        if (loginHelpButton != null) {
                            loginHelpButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else if (action.equals("ANSC")) {
                // Refreshes only the name, email, avatar and phone text. The logged-in or
                // logged-out layout is left unchanged.
                onConnectionStateChanged();
            } else if (action.equals("ALSC")) {
                // Posted with runOnUiThread because onLoginStateChanged changes views and can
                // finish the activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoginStateChanged();
                    }
                });
            } else if (action.equals("APNU")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Closes a dialog left open by a phone link or unlink before the new user
                        // data is drawn.
                        if (mConnectionProgressDialog != null){
                            if (mConnectionProgressDialog.isShowing()){
                                mConnectionProgressDialog.cancel();
                            }
                        }
                        updatePersonInformation();
                    }
                });
            }
        }
    };
    /**
     * Registered in onCreate and removed in onDestroy, unlike the main receiver, so it can close
     * this screen even while it is paused.
     */
    private BroadcastReceiver jalmevioActivityOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("JalmeVioActivity.activityOpened")) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Makes cancelled the default result. Only onResume after a confirmed phone number
        // replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.settings_account_activity);

        // Must run after setContentView and before setupListeners, because the listeners are
        // attached to the views found here.
        setupLayout();
        setupListeners();
        mConnectionProgressDialog = new ProgressDialog(this);

        // Created before setupFacebookManager because a profile callback that links an account
        // goes on to call findFriends on this dispatcher.
        findFriendsDispatcher = new FindFriendsDispatcher(this, this);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(jalmevioActivityOpenReceiver,
                new IntentFilter("JalmeVioActivity.activityOpened"));
        // May start a profile request right away. Its result comes back through this activity's
        // GetFacebookUserProfileRequestListener methods.
        setupFacebookManager(savedInstanceState);

        // Sets the Twitter label at startup. Example: valid credentials for a user named "Ann"
        // show the linked text with that name, while invalid credentials pass null and show the
        // not-linked text.
        TwitterManager.getInstance().verifyCredentials(new TwitterCredentialsCallback() {
            @Override
            public void onCredentialsVerified(boolean hasValidCredentials) {
                TwitterUser user = null;
                if (hasValidCredentials) {
                    user = TwitterManager.getInstance().getTwitterUser();
                }
                String s = user != null ? user.getName() : null;
                updateTwitterUIState(s);
            }
        });
    }

    private void setupLayout()
    {
        signInButton = findViewById(R.id.signInButton);
        loginHelpButton = findViewById(R.id.loginHelpButton);
        okButton = findViewById(R.id.okButton);
        loggedInGroup = findViewById(R.id.loggedInGroup);
        pictureImageView = (ImageView) findViewById(R.id.pictureImageView);
        nameTextView = (TextView) findViewById(R.id.nameTextView);
        descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);

        logoutButton = findViewById(R.id.logoutButton);

        facebookButtonGroup = findViewById(R.id.facebookButtonGroup);
        facebookTextView = (TextView) findViewById(R.id.facebookTextView);
        facebookSwitch = (Switch)findViewById(R.id.facebookSwitch);

        twitterButtonGroup = findViewById(R.id.twitterButtonGroup);
        twitterTextView = (TextView) findViewById(R.id.twitterTextView);
        twitterSwitch = (Switch)findViewById(R.id.twitterSwitch);

        mobileNumberButtonGroup = findViewById(R.id.mobileNumberButtonGroup);
        mobileNumberButton = findViewById(R.id.mobileNumberButton);
        mobileNumberDescriptionTextView = (TextView) findViewById(R.id.mobileNumberDescriptionTextView);
        mDigitsAuthButton = (DigitsAuthButton) findViewById(R.id.digits_auth_button);

        passwordChangeButtonGroup = findViewById(R.id.changePasswordButtonGroup);

        // The help button stays hidden until an ARLI broadcast for REQUEST_LOGIN reports result 2.
        loginHelpButton.setVisibility(View.GONE);
    }

    private void setupListeners()
    {
        // Logs out first, then logs in with REQUEST_LOGIN so that the ARLI reply is recognised by
        // the receiver. The dialog opened here is cancelled when changeUIState reaches the
        // logged-in state, or dismissed in the next onResume.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkConnected()){
                    JalmeVioCore.getInstance().logOut();
                    JalmeVioCore.getInstance().logIn(SettingsAccountActivity.this, REQUEST_LOGIN);
                    mConnectionProgressDialog.setMessage(getResources().getString(R.string.settings_account_signing_in));
                    mConnectionProgressDialog.show();
                }else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_network_connection_message), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Opens the help link in whatever app handles ACTION_VIEW for that URL.
        loginHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getResources().getString(R.string.walkthrough_login_web_help_link);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On confirmation, logs out and resets the stored picture to its default. The
                // screen itself closes later, when a logged-out state reaches onLoginStateChanged.
                AlertDialogFragment.createQuestion(SettingsAccountActivity.this, R.string.logout_popup_title,
                        R.string.logout_popup_message, R.string.settings_account_logout_title, mConnectionProgressDialog,
                        R.string.settings_account_signing_out, new Runnable() {
                            @Override
                            public void run() {
                                JalmeVioCore.getInstance().logOut();
                                PictureStorage.resetToDefaultPicture(SettingsAccountActivity.this,
                                        "default");
                            }
                        }).show();
            }
        });

        passwordChangeButtonGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before startActivity, because the onPause that follows reads it to
                // avoid finishing this screen.
                openingPasswordChange = true;
                Intent startIntent = new Intent(getApplicationContext(),
                                               SettingsChangePasswordActivity.class);
                startActivity(startIntent);
                overridePendingTransition(R.anim.intro_from_right, R.anim.outro_to_left);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps analytics running when the user leaves with OK. Without it onStop would
                // deinitialize analytics.
                flurryNavigateToAnotherActivity = true;
                finish();
            }
        });

        facebookButtonGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when the app user is logged out, because the linked-account groups
                // are then hidden.
                if(JalmeVioCore.getInstance().isLoggedIn()){
                    if(!isNetworkConnected()){
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_network_connection_message), Toast.LENGTH_SHORT).show();
                    }else {
                        if (!FacebookManager.getInstance().isLoggedIn()) {
                            // Logs out of Facebook before logging in, so the login starts without
                            // a previous Facebook session. pendingRequest keeps the screen alive
                            // through the login UI, and updateUserData makes the later profile
                            // callback link the account.
                            FacebookManager.getInstance().logout();
                            pendingRequest = true;
                            updateUserData = true;
                            FacebookManager.getInstance().login();

                            Map<String, String> fParams = new HashMap<String, String>();
                            fParams.put("previous activity", "settings");
                            PairdConstants.Analytics.reportEventFlurry("LL_Link_Facebook_Account", fParams, false, getApplicationContext());

                            mConnectionProgressDialog.setMessage(getResources().getString(R.string.facebook_linking));
                            mConnectionProgressDialog.show();
                        } else {
                            // Facebook is already linked, so the click asks whether to unlink. On
                            // confirmation the unlink goes through JalmeVioCore rather than
                            // through FacebookManager.
                            AlertDialogFragment.createQuestion(SettingsAccountActivity.this, R.string.facebook_unlink_dialog_title,
                                    R.string.facebook_unlink_dialog_message, R.string.facebook_unlink_dialog_ok_button,
                                    mConnectionProgressDialog, R.string.facebook_unlinking,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                           JalmeVioCore.getInstance().unlinkFacebookAccount();
                                        }
                                    }).show();
                        }
                    }
                }
            }
        });

        twitterButtonGroup.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(JalmeVioCore.getInstance().isLoggedIn()) {
                    if (!isNetworkConnected()) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_network_connection_message), Toast.LENGTH_SHORT).show();
                    } else {
                        // Checks the credentials again at click time, because the Twitter session
                        // may have changed since onCreate. The callback's thread is not fixed
                        // here, so the UI work is posted to the main thread.
                        TwitterManager.getInstance().verifyCredentials(new TwitterCredentialsCallback() {
                            @Override
                            public void onCredentialsVerified(final boolean hasValidCredentials) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!hasValidCredentials){
                                            pendingRequest = true;
                                            updateUserData = true;

                                            Map<String, String> fParams = new HashMap<String, String>();
                                            fParams.put("previous activity", "settings");
                                            PairdConstants.Analytics.reportEventFlurry("LL_Link_Twitter_Account", fParams, false, getApplicationContext());

                                            // Request code 64207 matches the onActivityResult
                                            // branch that passes the returned data URI to
                                            // TwitterManager.onAccessGranted.
                                            TwitterManager.getInstance().login(SettingsAccountActivity.this, 64207);
                                            mConnectionProgressDialog.setMessage(getResources().getString(R.string.twitter_linking));
                                            mConnectionProgressDialog.show();
                                        }else{
                                            AlertDialogFragment.createQuestion(SettingsAccountActivity.this, R.string.twitter_unlink_dialog_title,
                                                    R.string.twitter_unlink_dialog_message, R.string.twitter_unlink_dialog_ok_button,
                                                    mConnectionProgressDialog, R.string.twitter_unlinking,
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Logging out of Twitter ends in
                                                            // onTwitterUserLoggedOut, which resets the label and
                                                            // the switch.
                                                            TwitterManager.getInstance().logout();
                                                        }
                                                    }).show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }));

        mobileNumberButtonGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty number means no phone is linked. That case starts Digits verification,
                // and any other value offers to unlink.
                String phoneNumber = JalmeVioCore.getInstance().getCurrentUser().getPhoneNumber();
                if (phoneNumber.isEmpty()) {
                    openingPhoneConfirmation = true;
                    // Triggers the hidden Digits button from code so its configured callback
                    // handles the result. openingPhoneConfirmation keeps onPause from finishing
                    // the screen meanwhile.
                    mDigitsAuthButton.callOnClick();
                } else {
                    AlertDialogFragment.createQuestion(SettingsAccountActivity.this, R.string.mobile_number_delete_title,
                            R.string.mobile_number_delete_message, R.string.mobile_number_delete_ok,
                            mConnectionProgressDialog, R.string.facebook_unlinking,
                            new Runnable() {
                                @Override
                                public void run() {
                                    PhoneNumberValidationActivity.unlinkValidatedPhoneNumber(getApplicationContext());
                                }
                            }).show();
                }
            }
        });
        // The inner button takes no clicks of its own, so taps reach the group's listener.
        // Duplicating the parent state makes it show the group's pressed look.
        mobileNumberButton.setClickable(false);
        mobileNumberButton.setDuplicateParentStateEnabled(true);

        mDigitsAuthButton.setCallback(new AuthCallback() {
            @Override
            public void success(DigitsSession session, String phoneNumber) {
                // The number comes from the Digits session. mPhoneConfirmed then makes the next
                // onResume close the screen with RESULT_OK.
                JalmeVioCore.getInstance().linkPhoneNumber(phoneNumber);
                mPhoneConfirmed = true;
            }

            @Override
            public void failure(DigitsException exception) {
                // Ends the failed Digits session, so the next attempt starts without it, and
                // clears the confirmation flag so onResume keeps the screen open.
                Digits.logout();
                mPhoneConfirmed = false;
                Toast.makeText(getApplicationContext(), R.string.mobile_number_phone_verification_error_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Switches between the two layouts. The logged-out layout hides every linked-account group,
     * and the logged-in layout cancels any sign-in dialog, shows the groups and fills in the user
     * details.
     */
    private void changeUIState(int state)
    {
        switch (state) {
            case STATE_LOGGED_OUT:
                signInButton.setVisibility(View.VISIBLE);
                loggedInGroup.setVisibility(View.GONE);
                // linked accounts
                facebookButtonGroup.setVisibility(View.GONE);
                twitterButtonGroup.setVisibility(View.GONE);
                mobileNumberButtonGroup.setVisibility(View.GONE);
                break;
            case STATE_LOGGED_IN:
                if(mConnectionProgressDialog.isShowing()) {
                    mConnectionProgressDialog.cancel();
                }
                signInButton.setVisibility(View.GONE);
                loggedInGroup.setVisibility(View.VISIBLE);
                // linked accounts
                facebookButtonGroup.setVisibility(View.VISIBLE);
                twitterButtonGroup.setVisibility(View.VISIBLE);
                mobileNumberButtonGroup.setVisibility(View.VISIBLE);
                updatePersonInformation();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing while logged out. An empty avatar skips the image load, so the view keeps
     * whatever picture it already had, and an empty phone number shows the help text instead.
     */
    private void updatePersonInformation()
    {
        Log.d(TAG, "updatePersonInformation");
        if (JalmeVioCore.getInstance().isLoggedIn()) {
            UserData userData = JalmeVioCore.getInstance().getCurrentUser();
            nameTextView.setText(userData.getName());

            if (!userData.getAvatar().equals("")) {
                Picasso.with(getBaseContext()).load(userData.getAvatar()).into(pictureImageView);
            }
            descriptionTextView.setText(userData.getEmail());

            String phoneNumber = userData.getPhoneNumber();
            if (phoneNumber.isEmpty()) {
                mobileNumberDescriptionTextView.setText(R.string.mobile_number_help);
            } else {
                mobileNumberDescriptionTextView.setText(phoneNumber);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        PairdConstants.Analytics.initializeAnalytics(getBaseContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finish does not end this method, so the rest of onResume still runs after the result is
        // set.
        if (mPhoneConfirmed) {
            setResult(RESULT_OK);
            finish();
        }
        PairdConstants.Analytics.startAnalyticsActivity(this);
        // Dismisses any dialog still open from before the pause. A request that needs it again
        // shows it from its own callback.
        mConnectionProgressDialog.dismiss();
        // The filter lists five actions, and the matching unregister happens in onPause.
        // Broadcasts sent while paused are not received, so the layout is refreshed below.
        IntentFilter filter = new IntentFilter("AIU");
        filter.addAction("ARLI");
        filter.addAction("ALSC");
        filter.addAction("ANSC");
        filter.addAction("APNU");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, filter);
        // Brings the layout in line with the current login state, which may have changed while the
        // receiver was off.
        updateConnectionStatusLayout();
        PairdConstants.Analytics.reportEventFlurry("LL_View_Account", null, false, getApplicationContext());

        // Listeners are registered here and removed in onPause, so Facebook and Twitter callbacks
        // arrive only while this screen is resumed.
        FacebookManager.getInstance().onResume();
        registerFacebookEventListeners();
        registerTwitterEventListeners();

        // Together with the next two lines, this clears the keep-alive flags so that each one
        // protects a single pause.
        if(pendingRequest){
            pendingRequest = false;
        }
        openingPhoneConfirmation = false;
        openingPasswordChange = false;

        // Password change is offered only to users signed in with a JalmeVio access type.
        if (JalmeVioCore.getInstance().isLoggedIn() &&
            TokenManager.INSTANCE.getAccessType() == TokenManager.AccessType.JalmeVio) {
            passwordChangeButtonGroup.setVisibility(View.VISIBLE);
        } else {
            passwordChangeButtonGroup.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        // Unregisters the receiver first, so broadcasts sent during the pause are not delivered to
        // a screen that is going away.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
        super.onPause();
        PairdConstants.Analytics.stopAnalyticsActivity(this);

        FacebookManager.getInstance().onPause();
        unregisterFacebookEventListeners();
        TwitterManager.getInstance().unregisterSessionManagerListener(this);

        // Closes the screen on any pause that no flow marked. Example: tapping the Facebook row
        // sets pendingRequest, so the login UI covers the screen without finishing it, while
        // pressing Home with no flag set finishes it.
        if(pendingRequest == false && openingPhoneConfirmation == false && openingPasswordChange == false){
            finish();
        }
    }

    @Override
    protected void onStop() {
        // Analytics stays initialized only when the user left with OK.
        if (!flurryNavigateToAnotherActivity){
            PairdConstants.Analytics.deinitializeAnalytics(getBaseContext());
        }

        super.onStop();
        FacebookManager.getInstance().onStop();
    }

    private void onConnectionStateChanged()
    {
        updatePersonInformation();
    }

    /**
     * A logged-in state refreshes the layout and the TellFriendHelper cache. A logged-out state
     * closes the screen through onDisconnect and also logs out of Facebook.
     */
    private void onLoginStateChanged()
    {
        if (JalmeVioCore.getInstance().isLoggedIn()) {
            onConnected();
            TellFriendHelper.refreshCache(this);
        } else {
            onDisconnect();
            FacebookManager.getInstance().logout();
        }
    }

    public void onConnected()
    {
        updatePersonInformation();
        updateConnectionStatusLayout();
    }

    /**
     * Dismisses the dialog before finishing so it is not left attached to a closing activity.
     */
    private void onDisconnect()
    {
        if (mConnectionProgressDialog.isShowing()) {
            mConnectionProgressDialog.dismiss();
        }
        updateConnectionStatusLayout();
        finish();
    }

    @Override
    public void finish()
    {
        // Every exit path goes through here, so the slide-out animation and the dispatcher
        // unregistration happen on each close. onDestroy unregisters the dispatcher as well.
        super.finish();
        overridePendingTransition(R.anim.intro_from_left, R.anim.outro_to_right);
        findFriendsDispatcher.unregisterListener();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        Log.d(TAG, "is Connected onActivityResult: " + JalmeVioCore.getInstance().isLoggedIn() + " (" + requestCode
                + " - " + responseCode + ")");

        // A cancelled permission request logs the user out, and any other result retries the login
        // with REQUEST_LOGIN behind the signing-in dialog.
        if (requestCode == PairdConstants.REQUEST_PERMISSION_CODE) {
            if (responseCode == RESULT_CANCELED) {
                JalmeVioCore.getInstance().logOut();
            } else {
                mConnectionProgressDialog.setMessage(getResources().getString(R.string.settings_account_signing_in));
                mConnectionProgressDialog.show();
                JalmeVioCore.getInstance().logIn(this, REQUEST_LOGIN);
            }
        } else if (requestCode == 112) {
            // Only RESULT_OK on request 112 closes this screen, and other results are ignored.
            if(responseCode == RESULT_OK){
                finish();
            }
        } else if (requestCode == 64207) {
            // A null intent skips the access call, so the Twitter session is left as it was.
            super.onActivityResult(requestCode, responseCode, intent);
            if(intent != null){
                TwitterManager.getInstance().onAccessGranted(intent.getData());
            }
        } else {
            // Every request code not matched above is passed on to FacebookManager.
            super.onActivityResult(requestCode, responseCode, intent);
            FacebookManager.getInstance().onActivityResult(requestCode, responseCode, intent);
        }
    }

    /**
     * Chooses the layout from JalmeVioCore's login state alone.
     */
    private void updateConnectionStatusLayout()
    {
        if (JalmeVioCore.getInstance().isLoggedIn()) {
            changeUIState(STATE_LOGGED_IN);
        } else {
            changeUIState(STATE_LOGGED_OUT);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(jalmevioActivityOpenReceiver);

        FacebookManager.getInstance().onDestroy();
        findFriendsDispatcher.unregisterListener();
        super.onDestroy();
    }

    /**
     * Counts the mobile or Wi-Fi network as up when its NetworkInfo exists and its state is
     * neither DISCONNECTED nor UNKNOWN, so CONNECTING and SUSPENDED count as connected. && binds
     * tighter than ||, so each network is tested as its own group. Example: mobile info null and
     * Wi-Fi CONNECTED gives true, and both DISCONNECTED gives false.
     */
    private boolean isNetworkConnected()
    {
        boolean isNetworkConnected = false;

        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
                && conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != NetworkInfo.State.DISCONNECTED
                && conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != NetworkInfo.State.UNKNOWN ||
            conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
                && conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.DISCONNECTED
                && conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.UNKNOWN) {
            isNetworkConnected = true;
        }
        return isNetworkConnected;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    // *********  Facebook Connection Methods  *********//
    private void setupFacebookManager(Bundle savedInstanceState) {
        // Sets up the helper with this activity, then passes the saved state to the helper's
        // onCreate.
        FacebookManager.getInstance().initUiLifecycleHelper(this);    // Facebook init
        FacebookManager.getInstance().onCreate(savedInstanceState);

        // An existing Facebook session asks for id, name and picture, and the answer fills the
        // label through onGetFacebookUserProfileRequestSucceeded. Without a session the label is
        // set to not linked at once.
        if (FacebookManager.getInstance().isLoggedIn()) {
            FacebookManager.getInstance().getUserProfile(Arrays.asList("id", "name", "picture"), this);
        } else {
            updateFacebookUIState(null);
        }
        Log.d(FacebookManager.TAG, "[SettingsActivity] Setup");
    }

    private void registerTwitterEventListeners() {
        // Pairs with unregisterSessionManagerListener in onPause.
        TwitterManager.getInstance().registerSessionManagerListener(this);
        Log.d(FacebookManager.TAG, "[SettingsActivity] Registered FacebookEvent Listeners");
    }

    private void registerFacebookEventListeners() {
        // Registers both the session listener and the profile listener, which
        // unregisterFacebookEventListeners removes together in onPause.
        FacebookManager.getInstance().registerSessionManagerListener(this);
        FacebookManager.getInstance().registerGetUserProfileRequestListener(this);
        Log.d(FacebookManager.TAG, "[SettingsActivity] Registered FacebookEvent Listeners");
    }

    private void unregisterFacebookEventListeners() {
        FacebookManager.getInstance().unregisterSessionManagerListener(this);
        FacebookManager.getInstance().unregisterGetUserProfileRequestListener(this);
        Log.d(FacebookManager.TAG, "[SettingsActivity] Unregistered Event Listeners");
    }

    private void updateFacebookUIState(FacebookUser user) {

        // A null user shows the not-linked text with the switch off. Otherwise the user's name is
        // formatted into the linked string and the switch is turned on.
        if (user != null) {
            facebookTextView.setText(String.format(getResources().getString(R.string.facebook_linked), user.getName()));
            facebookSwitch.setChecked(true);
        } else {
            facebookTextView.setText(getResources().getString(R.string.facebook_invite_not_linked));
            facebookSwitch.setChecked(false);
        }
    }

    @Override
    public void onFacebookUserLoggedIn(String sessionAccessToken) {
        Log.d(FacebookManager.TAG,"[SettingsActivity] User logged in");
        // Fetches id and name, and the answer reaches the profile success handler, which links the
        // account when updateUserData is set.
        FacebookManager.getInstance().getUserProfile(Arrays.asList("id", "name"), this);
    }

    @Override
    public void onFacebookUserLoginRequestFailed() {
        Log.d(FacebookManager.TAG,"[SettingsActivity] Login Failed");
        if (mConnectionProgressDialog.isShowing()) {
            mConnectionProgressDialog.cancel();
        }
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.facebook_link_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFacebookUserLoginRequestCancelled() {
        Log.d(FacebookManager.TAG,"[SettingsActivity] Login Cancelled");
        if (mConnectionProgressDialog.isShowing()) {
            mConnectionProgressDialog.cancel();
        }
    }

    @Override
    public void onFacebookUserLoggedOut() {
        Log.d(FacebookManager.TAG,"[SettingsActivity] User logged out");
        if (mConnectionProgressDialog.isShowing()) {
            mConnectionProgressDialog.cancel();
        }
        updateFacebookUIState(null);
        // Besides resetting the label, this removes the Facebook contacts stored through DAO.
        DAO.getInstance().deleteFacebookContacts();
    }

    @Override
    public void onFacebookPendingRequest() {
        Log.d(FacebookManager.TAG,"[SettingsActivity] Pending request");
        if (mConnectionProgressDialog.isShowing()) {
            mConnectionProgressDialog.cancel();
        }
    }

    @Override
    public void onFacebookPostPermissionsGranted() {
    }

    @Override
    public void onGetFacebookUserProfileRequestSucceeded(FacebookUser user) {
        // Cancels the linking dialog. If a link follows, the dialog is shown again for the friend
        // search.
        if (mConnectionProgressDialog.isShowing()) {
            mConnectionProgressDialog.cancel();
        }

        if (updateUserData) {
            Log.d(FacebookManager.TAG,"[SettingsActivity] Link Facebook Account");
            // Links using the Facebook user id. Clearing updateUserData right after keeps later
            // profile fetches from linking again.
            JalmeVioCore.getInstance().linkFacebookAccount(user.getId());

            updateUserData = false;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the dialog again for the friend search started next.
                    // OnFriendsDispatcherResult cancels it.
                    if(!mConnectionProgressDialog.isShowing()){
                        mConnectionProgressDialog.show();
                    }
                }
            });
            findFriendsDispatcher.findFriends(JalmeVioFriendSourceType.FACEBOOK);
        }
        Log.d(FacebookManager.TAG, "[SettingsActivity] Update User Profile");
        updateFacebookUIState(user);
    }

    @Override
    public void onGetFacebookUserProfileRequestFailed(FacebookRequestError error) {
        // Only cancels the dialog, so the Facebook label keeps its previous state.
        Log.d(FacebookManager.TAG, "[SettingsActivity] Get User Profile Request Failed: " + error.getErrorMessage());
        if (mConnectionProgressDialog.isShowing()) {
            mConnectionProgressDialog.cancel();
        }
    }

    // Twitter methods
    private void updateTwitterUIState(final String user) {

        // Runs on the UI thread because callers include Twitter credential callbacks. A null,
        // empty or blank name all show the not-linked text, so "  " counts as not linked.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (user != null && !user.trim().isEmpty()) {
                    twitterTextView.setText(String.format(getResources().getString(R.string.twitter_linked),user));
                    twitterSwitch.setChecked(true);
                } else {
                    twitterTextView.setText(getResources().getString(R.string.twitter_share_not_linked));
                    twitterSwitch.setChecked(false);
                }
            }
        });
    }

    @Override
    public void onTwitterUserLoggedIn(String userName) {
        Log.d("Twitter","[SettingsActivity] User logged in");
        // Cancels the linking dialog, then shows the returned user name on the label.
        if (mConnectionProgressDialog.isShowing()) {
            mConnectionProgressDialog.cancel();
        }
        Log.d(TwitterManager.TAG, "[SettingsActivity] Update User Profile");
        updateTwitterUIState(userName);
    }

    @Override
    public void onTwitterPostPermissionsGranted() {

    }

    @Override
    public void onTwitterConnectiviyError() {

    }

    @Override
    public void onTwitterUserLoggedOut() {
        Log.d("Twitter","[SettingsActivity] User logged out");
        // Cancels any unlink dialog and resets the label and the switch to not linked.
        if (mConnectionProgressDialog.isShowing()) {
            mConnectionProgressDialog.cancel();
        }
        updateTwitterUIState(null);
    }

    @Override
    public void onTwitterUserLoginRequestFailed() {
        Log.d("Twitter", "[SettingsActivity] Login Cancelled");
        // A failed login leaves the label and switch at not linked.
        if (mConnectionProgressDialog.isShowing()) {
            mConnectionProgressDialog.cancel();
        }
        updateTwitterUIState(null);
    }

    @Override
    public void OnFriendsDispatcherResult(final ArrayList<JalmeVioFriend> friends) {
        // Only the dialog cancel is posted to the UI thread. The checks below run on the thread
        // that delivered the result.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mConnectionProgressDialog.isShowing()) {
                    mConnectionProgressDialog.cancel();
                }
            }
        });

        // A null or empty list shows no dialog and notifies nothing. Only found friends reach the
        // dialog and JalmeVioCore.
        if (friends != null) {
            Log.d("KW", "Get User Friends Request Success: " + friends.toString());

            if (friends.size() > 0) {
                // The same list is shown in a dialog tagged "showContacts" and then passed to
                // JalmeVioCore.notifyJalmeVioFriends.
                DialogFragment showFacebookFriendsFragment = new FindFriendsDialogFragment(friends);
                showFacebookFriendsFragment.show(getSupportFragmentManager(), "showContacts");
                JalmeVioCore.getInstance().notifyJalmeVioFriends(friends);
            }
        }
    }
}
