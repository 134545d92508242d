/*
 * Runs the settings screen, where the user signs in, opens the account page, switches the lock
 * screen, notification and Wi-Fi-only options and searches for friends. onCreate looks up the
 * views and attaches the click handlers, and each toggle reads a boolean from preferences, flips
 * it, writes it back and updates its switch. Sign-in and friend search run through activity
 * results and local broadcasts, and flags such as isLoggingIn and hasPendingFindFriends carry
 * state from onActivityResult to a later onResume or broadcast. The navigation flags are read in
 * onPause to decide whether the screen finishes. Friend search ends in OnFriendsDispatcherResult,
 * which closes the shared progress dialog.
 */
package co.jalmevio.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.account.AccountActivity;
import co.jalmevio.core.FindFriendsDispatcher;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.auth.google.ChooseAccountFragment;
import co.jalmevio.core.models.JalmeVioFriend;
import co.jalmevio.core.models.JalmeVioFriendSourceType;
import co.jalmevio.core.models.UserData;
import co.jalmevio.dialogs.AlertDialogFragment;
import co.jalmevio.dialogs.FindFriendsDialogFragment;
import co.jalmevio.invites.TellFriendHelper;
import co.jalmevio.lockscreen.KeyguardService;
import co.jalmevio.utils.PhoneNumberHelper;
import co.jalmevio.utils.Utils;

import com.ixlatia.facebook.FacebookManager;
import com.ixlatia.twitter.TwitterManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Settings screen: account sign-in, lock screen, notifications, Wi-Fi only and find-friends
 * options. It closes itself on pause unless it started the navigation itself, and it also closes
 * when the broadcast "JalmeVioActivity.activityOpened" arrives.
 */
public class SettingsActivity extends FragmentActivity implements ChooseAccountFragment.ChooseAccountDialogListener, DialogInterface.OnCancelListener, FindFriendsDispatcher.FindFriendsListener {

    private final static String TAG = "SettingsActivity";

    /**
     * Serves as the request code for the account selection activity. It is also compared with the
     * "requestId" extra of the "ALSC" broadcast, which tells whether a login-state change came
     * from this screen.
     */
    private final static int REQUEST_LOGIN = 205;

    /**
     * The two values accepted by changeUIState, chosen in updateConnectionStatusLayout from
     * JalmeVioCore.isLoggedIn().
     */
    private final static int STATE_LOGGED_OUT = 0;
    private final static int STATE_LOGGED_IN = 1;

    /**
     * The about page opens only when the tap count equals this value exactly. The fifth tap opens
     * it, and the sixth and later taps do nothing until onCreate or onResume resets the counter.
     */
    private static final int CLICK_COUNT_TO_TREX = 5;

    private View alphaTextView;
    private View signInButton;
    private View loginHelpButton;
    private Switch lockScreenSwitch;
    private View lockScreenButtonGroup;
    private View lockScreenPageButtonGroup;
    private Switch notificationsSwitch;
    private View notificationsButtonGroup;
    private Switch wifiSwitch;
    private View wifiButtonGroup;
    private View tellaFriendButtonGroup;
    private View feedbackButtonGroup;
    private View faqButtonGroup;
    private View backButton;
    private TextView descriptionTextView;
    private View loggedInGroup;
    /**
     * One dialog is shared by the sign-in and friend-search flows. Canceling it by touching
     * outside calls onCancel(DialogInterface), which clears isLoggingIn.
     */
    private ProgressDialog mConnectionProgressDialog;
    /**
     * Set to true only when the login activity returns RESULT_OK. onConnected reads it and clears
     * it, so an account page opens once for each completed login.
     */
    private boolean isLoggingIn = false;

    private View findPhoneFriendsButton;

    private FindFriendsDispatcher findFriendsDispatcher;

    private int signInRetries = 0;

    /**
     * Counts taps on the alpha label for the about page shortcut.
     */
    private int currentClickCount = 0;

    private View findPhoneFriendsGroup;

    /**
     * Set only by the back button. When it is true, onStop leaves analytics initialized instead of
     * deinitializing them.
     */
    boolean flurryNavigateToAnotherActivity=false;
    /**
     * onPause reads this flag and the two below it; if any of them is true, the screen stays open
     * instead of finishing. hasPendingRequest is set while the share chooser covers the screen.
     */
    boolean hasPendingRequest = false;
    boolean importingWallpaper = false;
    boolean isOpeningActivityPage = false;

    /**
     * onActivityResult sets this flag when the account page or the linking page returns RESULT_OK.
     * Results arrive before onResume, so the search itself runs there, once the screen is in front
     * again.
     */
    private boolean hasPendingFindFriends = false;

    /**
     * onConnected can start the account page from inside onActivityResult, and onResume would then
     * reset isOpeningActivityPage before the pause that this launch causes. onResume copies this
     * flag into isOpeningActivityPage so that pause does not finish the screen, and onPause then
     * clears it.
     */
    private boolean accountPageLaunchPending = false;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupStatusBarColor();

        // Callers get RESULT_CANCELED unless a later setResult replaces it.
        setResult(Activity.RESULT_CANCELED);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.settings_activity);

        // Views must be looked up before setupListeners, because setupListeners attaches handlers
        // to them and reads their first switch states.
        setupLayout();

        setupListeners();

        // Created once here and reused for every sign-in and search message, so later calls only
        // change its text and show or dismiss it.
        this.mConnectionProgressDialog = new ProgressDialog(this);
        this.mConnectionProgressDialog.setCanceledOnTouchOutside(true);
        this.mConnectionProgressDialog.setOnCancelListener(this);

        // This activity is passed as the listener. The dispatcher is unregistered in onDestroy.
        findFriendsDispatcher = new FindFriendsDispatcher(this, this);

        currentClickCount = 0;

        // Set up the broadcast receiver passing the context we need
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                jalmevioActivityOpenReceiver,
                new IntentFilter("JalmeVioActivity.activityOpened"));

        // The FacebookManager UI helper is bound to this activity. onResume, onPause, onStop,
        // onDestroy and the fallback branch of onActivityResult forward to it.
        FacebookManager.getInstance().initUiLifecycleHelper(this);

    }

    private void setupLayout() {

        // Looks up every view the handlers use. It also sets the account group to open the account
        // page with request code 64208, whose RESULT_OK result queues a friend search.
        alphaTextView = findViewById(R.id.alphaTextView);
        signInButton = findViewById(R.id.signInButton);
        loginHelpButton = findViewById(R.id.loginHelpButton);
        lockScreenButtonGroup = findViewById(R.id.lockScreenEnableButtonGroup);
        lockScreenSwitch = (Switch) findViewById(R.id.lockScreenEnableSwitch);
        lockScreenPageButtonGroup = findViewById(R.id.lockScreenSettingsButtonGroup);
        notificationsButtonGroup = findViewById(R.id.notificationsButtonGroup);
        notificationsSwitch = (Switch)findViewById(R.id.notificationsSwitch);
        wifiButtonGroup = findViewById(R.id.wifiButtonGroup);
        wifiSwitch = (Switch)findViewById(R.id.wifiSwitch);
        tellaFriendButtonGroup = findViewById(R.id.tellaFriendButtonGroup);
        feedbackButtonGroup = findViewById(R.id.feedbackButtonGroup);
        faqButtonGroup = findViewById(R.id.faqButtonGroup);
        backButton = findViewById(R.id.okButton);
        loggedInGroup = findViewById(R.id.accountButtonGroup);
        descriptionTextView = (TextView)findViewById(R.id.accountLabel);
        findPhoneFriendsGroup = findViewById(R.id.findPhoneFriendsGroup);
        findPhoneFriendsButton = findViewById(R.id.findPhoneFriendsButton);

        loggedInGroup.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Marks this as a navigation started by the screen, so the onPause that follows
                // does not finish it.
                isOpeningActivityPage = true;
                Intent intent = new Intent(getApplicationContext(), SettingsAccountActivity.class);
                startActivityForResult(intent, 64208);
                overridePendingTransition(R.anim.intro_from_right, R.anim.outro_to_left);
            }
        });

        // Hidden from the start. changeUIState only hides it again, so the button stays out of
        // view in every state.
        loginHelpButton.setVisibility(View.GONE);

    }

    /**
     * On Lollipop and later, colors the status bar. The status bar background is drawn by the
     * window only when the translucent flag is cleared.
     */
    @SuppressLint("InlinedApi")
    private void setupStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // draw the status bar background and clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color.  Accessing the resource here is safe because we are guarded by runtime checks
            // for min API >= LOLLIPOP in the outer "if" condition.
            getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.status_bar));
        }
    }

    /**
     * Reads the first switch states from the "pairdPrefs" preferences (mode 0 is MODE_PRIVATE) and
     * attaches every click handler. Handlers read preferences again on each tap instead of using
     * the values captured here.
     */
    private void setupListeners() {

        alphaTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentClickCount++;

                // Example: the counter starts at 0, so the fifth tap makes it 5, reports the
                // easter egg event and opens the about page.
                if (currentClickCount == CLICK_COUNT_TO_TREX) {
                    isOpeningActivityPage = true;
                    PairdConstants.Analytics.reportEventFlurry("LL_View_EasterEgg", null, false, getApplicationContext());
                    Intent intent = new Intent(getApplicationContext(), SettingsAboutActivity.class);
                    startActivity(intent);
                }
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Account selection needs a network connection; without one, the user only sees a
                // toast and no activity starts.
                if (Utils.isNetworkConnected(getApplicationContext())) {

                    Intent accountIntent = AccountActivity.getShowAccountSelectionIntent(getApplicationContext(), "");
                    isOpeningActivityPage = true;
                    // The result comes back in onActivityResult under REQUEST_LOGIN. On RESULT_OK,
                    // that branch sets isLoggingIn and runs onLoginStateChanged(true).
                    startActivityForResult(accountIntent, REQUEST_LOGIN);
                }
                else {

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_network_connection_message), Toast.LENGTH_SHORT).show();
                }
            }
        });

        loginHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String loginHelpUrl = getResources().getString(R.string.walkthrough_login_web_help_link);

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(loginHelpUrl));
                startActivity(i);
            }
        });

        tellaFriendButtonGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Keeps the screen open while the share intent covers it. onResume clears the flag
                // again.
                hasPendingRequest = true;

                TellFriendHelper.triggerShareIntent(SettingsActivity.this, null);
            }
        });

        feedbackButtonGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                isOpeningActivityPage = true;
                Intent intent = new Intent(getApplicationContext(), SettingsFeedbackActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.intro_from_right, R.anim.outro_to_left);
            }
        });

        faqButtonGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Checks connectivity through JalmeVioCore here, while the sign-in button uses
                // Utils.isNetworkConnected.
                if (JalmeVioCore.getInstance().isConnectedToInternet()) {
                    isOpeningActivityPage = true;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://faq.example/how-to/"));
                    startActivity(browserIntent);
                }
                else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_network_connection_message), Toast.LENGTH_SHORT).show();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Finishing here still triggers onPause and onStop. This flag makes onStop keep
                // analytics initialized.
                flurryNavigateToAnotherActivity = true;
                SettingsActivity.this.finish();
            }
        });

        SharedPreferences settings = this.getSharedPreferences("pairdPrefs", 0);

        // default is ON
        boolean isLockscreenActive = settings.getBoolean("jalmevioLockScreenActive", true);
        // A missing lock screen key counts as on, so a fresh install shows the switch checked.
        lockScreenSwitch.setChecked(isLockscreenActive);

        // make sure the lockscreen button group reflects the lockscreen active configuration:
        lockScreenButtonGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences settings = PairdConstants.getPreferences(SettingsActivity.this.getApplicationContext());
                boolean isSafemodeActive = settings.getBoolean("lokloksafemode", false);
                // The new state is the negation of the stored one. Example: if the key is absent,
                // the default true is read, so the stored and shown value becomes false.
                boolean isLockscreenActive = !settings.getBoolean("jalmevioLockScreenActive", true);
                boolean areNotificationsActive = settings.getBoolean("jalmevioDrawNotificationsActive", false);

                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("jalmevioLockScreenActive", isLockscreenActive);
                editor.apply();
                // The lock screen settings page can be opened only while the lock screen is on.
                lockScreenPageButtonGroup.setEnabled(isLockscreenActive);
                lockScreenSwitch.setChecked(isLockscreenActive);
                Map<String, String> fParams = new HashMap<>();
                String state="";
                if(isLockscreenActive){
                    state="OFF-ON";
                    // In safe mode the preference and switch still change, but the keyguard
                    // service is not started. Both directions send the same restart request.
                    if(!isSafemodeActive){
                        Intent restartKeyguard = new Intent(getApplicationContext(), KeyguardService.class);
                        restartKeyguard.setAction(getClass().getSimpleName());
                        restartKeyguard.putExtra("IGNORE", false);
                        restartKeyguard.putExtra("RESTARTKEYGUARD", true);
                        startService(restartKeyguard);
                    }
                }else{
                    state="ON-OFF";
                    if(!isSafemodeActive){
                        Intent restartKeyguard = new Intent(getApplicationContext(), KeyguardService.class);
                        restartKeyguard.setAction(getClass().getSimpleName());
                        restartKeyguard.putExtra("IGNORE", false);
                        restartKeyguard.putExtra("RESTARTKEYGUARD", true);
                        startService(restartKeyguard);
                    }
                }

                // Reports the change as "OFF-ON" or "ON-OFF" under the "toggle" key.
                fParams.put("toggle", state);
                PairdConstants.Analytics.reportEventFlurry("LL_Toggle_Lockscreen", fParams, false ,getApplicationContext());

                // Turning the lock screen off while notifications are off offers to turn
                // notifications on. Confirming stores true and checks the notifications switch.
                if(!isLockscreenActive && !areNotificationsActive){
                    AlertDialogFragment.createQuestion(SettingsActivity.this, R.string.popup_notifications_create_title, R.string.popup_notifications_create_body, R.string.popup_notifications_create_ok,
                            new Runnable() {

                                @Override
                                public void run() {

                                    SharedPreferences settings = PairdConstants.getPreferences(getApplicationContext());

                                    settings.edit().putBoolean("jalmevioDrawNotificationsActive", true).apply();

                                    notificationsSwitch.setChecked(true);
                                }
                            }).show();
                }
                else if(isLockscreenActive && areNotificationsActive){
                    AlertDialogFragment.createQuestion(SettingsActivity.this, R.string.popup_notifications_disable_create_title, R.string.popup_notifications_disable_create_body, R.string.popup_notifications_create_ok,
                            new Runnable() {

                                @Override
                                public void run() {

                                    SharedPreferences settings = PairdConstants.getPreferences(getApplicationContext());

                                    settings.edit().putBoolean("jalmevioDrawNotificationsActive", false).apply();

                                    notificationsSwitch.setChecked(false);
                                }
                            }).show();
                }
            }
        });

        // Matches the first enabled state to the stored lock screen flag, in the same way the
        // toggle handler does after each tap.
        lockScreenPageButtonGroup.setEnabled(isLockscreenActive);
        lockScreenPageButtonGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SettingsLockscreenActivity.class);
                isOpeningActivityPage = true;
                startActivity(intent);
                overridePendingTransition(R.anim.intro_from_right, R.anim.outro_to_left);
            }
        });

        // Writes an explicit false the first time, so the key exists from then on.
        if (!settings.contains("jalmevioDrawNotificationsActive")) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("jalmevioDrawNotificationsActive", false);
            editor.apply();

        }

        Boolean areNotificationsActive = settings.getBoolean("jalmevioDrawNotificationsActive", false);
        notificationsSwitch.setChecked(areNotificationsActive);

        notificationsButtonGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences settings = getSharedPreferences("pairdPrefs", 0);

                // Flips the stored notification flag and mirrors it on the switch. A missing key
                // reads as false, so the first tap turns notifications on.
                boolean areNotificationsEnabled = settings.getBoolean("jalmevioDrawNotificationsActive", false);

                if (areNotificationsEnabled) {
                    areNotificationsEnabled = false;
                }
                else {
                    areNotificationsEnabled = true;
                }

                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("jalmevioDrawNotificationsActive", areNotificationsEnabled);
                editor.apply();

                notificationsSwitch.setChecked(areNotificationsEnabled);
            }
        });

        //Analytics intialization/deinitialization depending on Wifi only option

        // WiFi Only LokLoks
        boolean isWifiOnly = settings.getBoolean("jalmevioWifiOnlyActive", false);
        wifiSwitch.setChecked(isWifiOnly);

        wifiButtonGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences settings = getSharedPreferences("pairdPrefs", 0);

                // Flips the Wi-Fi-only flag, using the same read, invert and write pattern as the
                // notification toggle.
                boolean isWifiOnly = settings.getBoolean("jalmevioWifiOnlyActive", false);

                if (isWifiOnly) {
                    isWifiOnly = false;
                }
                else {
                    isWifiOnly = true;
                }

                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("jalmevioWifiOnlyActive", isWifiOnly);
                editor.apply();

                wifiSwitch.setChecked(isWifiOnly);

                // Turning Wi-Fi only on deinitializes analytics only when shouldAllowEvents
                // reports that events are not allowed. Turning it off restarts network-driven
                // uploads and downloads and initializes analytics again.
                if (isWifiOnly) {
                    if(!PairdConstants.Analytics.shouldAllowEvents(getApplicationContext()))
                    {
                        PairdConstants.Analytics.deinitializeAnalytics(getBaseContext());
                    }
                }
                else {
                    JalmeVioCore.getInstance().manageUploadAndDownloadOnNetworkChanges();
                    PairdConstants.Analytics.initializeAnalytics(getBaseContext());
                }
            }
        });


        // The inner button does not take taps, but it shows the group's pressed state. The group's
        // listener below handles the tap.
        findPhoneFriendsButton.setClickable(false);
        findPhoneFriendsButton.setDuplicateParentStateEnabled(true);

        findPhoneFriendsGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                EnumSet<JalmeVioFriendSourceType> types = getFindFriendTypes();

                // A set of size two means both FACEBOOK and PHONE_NUMBER are available, so the
                // search starts right away. Otherwise the linking page opens and skips the sources
                // that are already usable. Example: with only a phone number,
                // skip_phonenumber_link is true and skip_facebook_link is false.
                if (types.size() == 2) {
                    JalmeVioFriendSourceType[] typesArray = new JalmeVioFriendSourceType[types.size()];
                    SettingsActivity.this.showFindFriends(types.toArray(typesArray));
                } else {
                    isOpeningActivityPage = true;
                    Intent intent = new Intent(getApplicationContext(), FindFriendsLinkingActivity.class);

                    // Set the activity details with extra values
                    Bundle params = new Bundle();
                    params.putBoolean("skip_phonenumber_link", types.contains(JalmeVioFriendSourceType.PHONE_NUMBER));
                    params.putBoolean("skip_facebook_link", types.contains(JalmeVioFriendSourceType.FACEBOOK));
                    intent.putExtras(params);

                    // A RESULT_OK result from this page sets hasPendingFindFriends, and the next
                    // onResume runs the search.
                    SettingsActivity.this.startActivityForResult(intent, PairdConstants.REQUEST_FINDFRIENDS);
                }
            }
        });


    }


    /**
     * Gets the way we can use to find friends
     * @return the types enumerated in a EnumSet
     */
    private EnumSet<JalmeVioFriendSourceType> getFindFriendTypes(){

        // Adds FACEBOOK when FacebookManager reports a login, and PHONE_NUMBER when the current
        // user's number is not empty. An empty set means neither source is available.
        EnumSet<JalmeVioFriendSourceType> types = EnumSet.noneOf(JalmeVioFriendSourceType.class);

        if (FacebookManager.getInstance().isLoggedIn()) {
            types.add(JalmeVioFriendSourceType.FACEBOOK);
        }

        String myNumber = JalmeVioCore.getInstance().getCurrentUser().getPhoneNumber();
        if (!myNumber.isEmpty()){
            types.add(JalmeVioFriendSourceType.PHONE_NUMBER);
        }

        return types;
    }


    /**
     * Shows or hides the sign-in button, account group and find-friends group for the given state.
     * Values other than the two state constants change nothing.
     */
    private void changeUIState(int state) {

        switch (state) {
            case STATE_LOGGED_OUT:
                signInButton.setVisibility(View.VISIBLE);
                loggedInGroup.setVisibility(View.GONE);
                findPhoneFriendsGroup.setVisibility(View.GONE);
                break;
            case STATE_LOGGED_IN:

                if (mConnectionProgressDialog.isShowing()) {
                    // cancel(), unlike dismiss(), also calls the OnCancelListener. That runs
                    // onCancel(DialogInterface), which clears isLoggingIn. onConnected reads that
                    // flag before it calls this method.
                    mConnectionProgressDialog.cancel();
                }

                signInButton.setVisibility(View.GONE);
                loginHelpButton.setVisibility(View.GONE);
                loggedInGroup.setVisibility(View.VISIBLE);

                findPhoneFriendsGroup.setVisibility(View.VISIBLE);

                updatePersonInformation();

                break;
        }
    }


    /**
     * Returns the status of the find phone friends button
     * @return If Find Phone Friends is enabled or not
     */
    private boolean updateFindPhoneFriendsState(){

        // Returns true only when a user is logged in and has a phone number that is not blank
        // after trimming. Example: a number of "  " gives false.
        boolean enabled = false;

        if(JalmeVioCore.getInstance().isLoggedIn()){

            UserData currentUser = JalmeVioCore.getInstance().getCurrentUser();
            if (currentUser != null && currentUser.getPhoneNumber() != null &&
                    !currentUser.getPhoneNumber().trim().isEmpty()){

                enabled = true;
            }
        }

        return enabled;
    }

    private void updatePersonInformation() {

        Log.d("SettingsActivity", "updatePersonInformation");

        // Fills the account label only while logged in. Otherwise the label keeps its previous
        // text.
        if (JalmeVioCore.getInstance().isLoggedIn()) {

            String message = String.format(getResources().getString(R.string.settings_account_logged_in_as), JalmeVioCore.getInstance().getCurrentUser().getEmail());
            descriptionTextView.setText(message);
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Analytics are initialized on each start. onStop deinitializes them again unless the back
        // button set flurryNavigateToAnotherActivity.
        PairdConstants.Analytics.initializeAnalytics(getBaseContext());
    }

    @Override
    protected void onResume() {
        super.onResume();

        PairdConstants.Analytics.startAnalyticsActivity(this);

        // Closes any progress dialog still open from before the screen was left.
        this.mConnectionProgressDialog.dismiss();

        // broadcastReceiver is registered only between onResume and onPause, so broadcasts sent
        // while the screen is in the background are missed. updateConnectionStatusLayout below
        // catches up on the login state.
        IntentFilter filter = new IntentFilter("AIU");
        filter.addAction("ARLI");
        filter.addAction("ALSC");
        filter.addAction("ANSC");
        filter.addAction("ACTF");

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, filter);

        // The login state may have changed while another page was in front, so the layout is
        // rebuilt from the current state.
        this.updateConnectionStatusLayout();


        PairdConstants.Analytics.reportEventFlurry("LL_View_Settings", null, false, getApplicationContext());

        currentClickCount = 0;

        FacebookManager.getInstance().onResume();


        // Clear the navigation flags, so the next onPause finishes the screen unless a new click
        // sets a flag again or the account page was just started from onActivityResult.
        hasPendingRequest = false;
        isOpeningActivityPage = accountPageLaunchPending;

        updateFindPhoneFriendsState();

        //If there is a pending find friends request execute now
        if(hasPendingFindFriends){

            // Cleared before running, so a later resume does not search again.
            hasPendingFindFriends = false;

            EnumSet<JalmeVioFriendSourceType> types = getFindFriendTypes();

            // Any non-empty set of sources starts the search here, while the click handler needs
            // both sources before it skips the linking page.
            if(types.size() > 0) {
                JalmeVioFriendSourceType[] typesArray = new JalmeVioFriendSourceType[types.size()];
                showFindFriends(types.toArray(typesArray));
            }
        }
    }

    @Override
    protected void onPause() {
        // The status receiver is removed on every pause and added back in onResume.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(this.broadcastReceiver);
        super.onPause();

        PairdConstants.Analytics.stopAnalyticsActivity(this);

        FacebookManager.getInstance().onPause();

        // Example: tapping FAQ sets isOpeningActivityPage, so the browser opens and this screen
        // stays. Pressing Home with no flag set finishes the screen.
        if (!hasPendingRequest && !isOpeningActivityPage && !importingWallpaper) {
            finish();
        }
        // Clears the flag after the one pause it was meant to cover.
        accountPageLaunchPending = false;
    }

    @Override
    protected void onStop(){
        // Skipped when the back button closed the screen, so analytics stay initialized.
        if(!flurryNavigateToAnotherActivity){
            PairdConstants.Analytics.deinitializeAnalytics(getBaseContext());
        }
        super.onStop();

        FacebookManager.getInstance().onStop();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Of the actions registered in onResume, this receiver handles "ANSC", "ALSC" and
            // "ACTF". "ANSC" refreshes the account label. "ALSC" runs the login-state handling,
            // marked as this screen's own when requestId equals REQUEST_LOGIN; a missing extra
            // reads as 0.
            String action = intent.getAction();

            if (action.equals("ANSC")) {
                onConnectionStateChanged();
            } else if (action.equals("ALSC")) {
                boolean isMyRequest = false;
                if (REQUEST_LOGIN == intent.getIntExtra("requestId", 0)) {
                    isMyRequest = true;
                }
                onLoginStateChanged(isMyRequest);
            } else if (intent.getAction().equals("ACTF")) {
                // Looks up the unverified numbers for the user's number. If there are any, the
                // dialog moves to its step-two message and a phone search starts; if there are
                // none, the phone search reports success to the core with null.
                String phoneNumber = JalmeVioCore.getInstance().getCurrentUser().getPhoneNumber();
                Set<String> unverifiedNumbers = PhoneNumberHelper.getUnverifiedNumbers(phoneNumber, context);
                if(unverifiedNumbers.size() > 0){
                    mConnectionProgressDialog.setMessage(getResources().getString(R.string.finding_phone_friends_step2));
                    List<String> phoneNumbers = new ArrayList<String>(unverifiedNumbers);
                    JalmeVioCore.getInstance().findPhoneFriends(phoneNumbers);
                } else {
                    JalmeVioCore.getInstance().onPhoneFriendsSuccess(null);
                }
            }
        }
    };


    //receiver that listens to an activity open (JalmeVio) in order to be closed in background
    private BroadcastReceiver jalmevioActivityOpenReceiver = new BroadcastReceiver() {
        // Registered in onCreate and removed only in onDestroy, so it can finish this screen even
        // while the screen is paused or stopped.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("JalmeVioActivity.activityOpened")) {
                SettingsActivity.this.finish();
            }
        }
    };

    /**
     * Only the account label depends on this change, so only that is refreshed.
     */
    private void onConnectionStateChanged() {

        updatePersonInformation();
    }

    /**
     * When logged in, opens the account page if the login just finished, then refreshes the share
     * cache and the phone number helper. When logged out, resets the layout and also logs out of
     * FacebookManager.
     */
    private void onLoginStateChanged(boolean isMyRequest) {

        if (JalmeVioCore.getInstance().isLoggedIn()) {
            onConnected(isMyRequest);
            TellFriendHelper.refreshCache(this);
            JalmeVioCore.getInstance().refreshPhoneNumberHelper();
        } else {
            onDisconnect(isMyRequest);
            FacebookManager.getInstance().logout();
        }
    }

    public void onConnected(boolean isMyRequest) {

        // The account page opens only when both conditions hold. Example: after REQUEST_LOGIN
        // returns RESULT_OK, isLoggingIn is true and isMyRequest is true, so the page opens. An
        // "ALSC" broadcast carrying another requestId only refreshes the layout.
        boolean loginFinished = isLoggingIn && isMyRequest;
        // Cleared before the layout update, so a later broadcast cannot open the account page a
        // second time.
        isLoggingIn = false;

        updatePersonInformation();

        this.updateConnectionStatusLayout();
        if (loginFinished) {
            isOpeningActivityPage = true;
            accountPageLaunchPending = true;
            Intent intent = new Intent(getApplicationContext(), SettingsAccountActivity.class);
            startActivityForResult(intent, 64208);
            overridePendingTransition(R.anim.intro_from_right, R.anim.outro_to_left);
        }
    }

    private void onDisconnect(boolean isMyRequest) {

        if (mConnectionProgressDialog.isShowing()) {
            mConnectionProgressDialog.dismiss();
        }

        // A disconnect caused by this screen's own request leaves isLoggingIn as it is. Any other
        // disconnect ends the pending login.
        if (!isMyRequest) {
            //if the disconnect is caused by someone else then update this
            isLoggingIn = false;
        }

        this.updateConnectionStatusLayout();
    }


    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {

        Log.d(TAG, "is Connected onActivityResult: " + JalmeVioCore.getInstance().isLoggedIn() + " (" + requestCode + " - " + responseCode + ")");

        // A canceled permission request logs the user out. Any other result retries the login with
        // REQUEST_LOGIN.
        if (requestCode == PairdConstants.REQUEST_PERMISSION_CODE) {

            if (responseCode == RESULT_CANCELED) {
                JalmeVioCore.getInstance().logOut();
            } else {
                JalmeVioCore.getInstance().logIn(this, REQUEST_LOGIN);
            }
        } else if (requestCode == 112) {
            if (responseCode == Activity.RESULT_OK) {
                finish();
            }
        } else if (requestCode == 64207) {
            super.onActivityResult(requestCode, responseCode, intent);
            if(intent != null) {
                TwitterManager.getInstance().onAccessGranted(intent.getData());
            }
        }
        else if (requestCode == 64208) {
            super.onActivityResult(requestCode, responseCode, intent);
            if(responseCode == RESULT_OK) {
                hasPendingFindFriends = true;
            }
        }
        else if (requestCode == PairdConstants.REQUEST_FINDFRIENDS) {

            if(responseCode == RESULT_OK) {
                hasPendingFindFriends = true;
            }


        }
        else if(requestCode == REQUEST_LOGIN){
            // Runs the login-state handling right away as this screen's own request, instead of
            // waiting for an "ALSC" broadcast.
            if(responseCode == RESULT_OK){
                isLoggingIn = true;
                onLoginStateChanged(true);
            }
        }
        else {
            // Any other request code goes to FacebookManager, which receives every result it might
            // own.
            super.onActivityResult(requestCode, responseCode, intent);
            FacebookManager.getInstance().onActivityResult(requestCode, responseCode, intent);
        }
    }


    /**
     * This method should be launched after selecting way of finding friends
     *
     * @param types Way of finding friends selected (such as select both or only Facebook or Phone Number)
     */
    private void showFindFriends(JalmeVioFriendSourceType... types) {

        // Does nothing when logged out. Without a network connection, only a toast is shown.
        // Otherwise the progress dialog shows its step-one message until OnFriendsDispatcherResult
        // cancels it.
        if(JalmeVioCore.getInstance().isLoggedIn()) {

            if (!Utils.isNetworkConnected(this)) {

                Toast.makeText(this, getResources().getString(R.string.no_network_connection_message), Toast.LENGTH_SHORT).show();
            } else {
                mConnectionProgressDialog.setMessage(getResources().getString(R.string.finding_phone_friends_step1));
                mConnectionProgressDialog.show();
                findFriendsDispatcher.findFriends(types);
            }
        }
    }

    /**
     * Picks the UI state from the current login state. onResume, onConnected and onDisconnect call
     * it.
     */
    private void updateConnectionStatusLayout() {
        if (JalmeVioCore.getInstance().isLoggedIn()) {
            changeUIState(STATE_LOGGED_IN);
        }
        else {
            changeUIState(STATE_LOGGED_OUT);
        }
    }

    @Override
    protected void onDestroy() {

        // Matches the registration in onCreate. This receiver outlives pause and stop, so it is
        // removed only here.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(this.jalmevioActivityOpenReceiver);

        FacebookManager.getInstance().onDestroy();
        findFriendsDispatcher.unregisterListener();

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

    }

    @Override
    public void onChooseAccount(ChooseAccountFragment dialog, int which) {
        // A finishing activity cannot reliably show a dialog window, so the "signing in" message
        // is skipped in that case.
        if(!this.isFinishing()) {
            mConnectionProgressDialog.setMessage(
                    getResources().getString(R.string.settings_account_signing_in));
            mConnectionProgressDialog.show();
        }
    }

    @Override
    public void onCancel(ChooseAccountFragment dialog) {
        // Dismissing the account chooser ends the pending login, so a later login broadcast will
        // not open the account page.
        mConnectionProgressDialog.dismiss();
        isLoggingIn = false;
        Log.d("KW", " ON CANCEL");
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the progress dialog is canceled, either by a touch outside or by cancel() in
        // changeUIState. Either way the pending login ends.
        Log.d("KW", "onCancelDialog");
        mConnectionProgressDialog.dismiss();
        isLoggingIn = false;

    }


    @Override
    public void OnFriendsDispatcherResult(final ArrayList<JalmeVioFriend> friends) {

        // Posts the work to the UI thread, because it changes dialogs and fragments whichever
        // thread delivers the result.
        runOnUiThread(new Runnable() {
            public void run() {

                mConnectionProgressDialog.cancel();
                HashMap<String, List<JalmeVioFriend>> sections = new HashMap<>();

                // A null or empty list shows a "no friends" alert. Otherwise the friends dialog
                // opens and the core is told about the friends that were found.
                if (friends == null || friends.size() == 0) {

                    AlertDialogFragment.createAlert(SettingsActivity.this, R.string.no_friends_title, R.string.find_phone_friends_no_friends_message, R.string.ok)
                            .show();
                } else {

                    FindFriendsDialogFragment fragment = new FindFriendsDialogFragment(friends);

                    fragment.show(getSupportFragmentManager(), "showContacts");

                    JalmeVioCore.getInstance().notifyJalmeVioFriends(friends);
                }

            }
        });
    }
}
