/*
 * Runs the first-run walkthrough as a four-page ViewPager of step fragments, with a radio-button
 * breadcrumb that follows the scrolled page and login and account screens launched from those
 * pages. Login outcomes arrive two ways: as activity results from the account screens, and as
 * local broadcasts from JalmeVioCore while the activity is in the foreground. A successful login
 * on either path reaches onContinueWalkthrough, which moves a logged-in user on to
 * WalkthroughFriendsActivity. A second receiver, registered with a permission for the whole life
 * of the activity, reacts to validation and password-reset codes by closing any open account
 * screen and starting the matching request. The progressDialog field is shared by the login,
 * receiver and pause paths, and only showConnectionDialog and hideConnectionDialog show or dismiss
 * it.
 */
package co.jalmevio.walkthrough;

import android.accounts.Account;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import co.jalmevio.JalmeVioActivity;
import co.jalmevio.Manifest;
import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.account.AccountActivity;
import co.jalmevio.core.JalmeVioCore;

import com.ixlatia.facebook.FacebookManager;

import java.util.ArrayList;
import java.util.List;

public class WalkthroughActivity extends FragmentActivity 
{

	/**
	 * Passed as the request id to JalmeVioCore.logIn, and compared with the "requestId" extra of
	 * "ARLI" broadcasts to tell login replies apart from email-validation replies
	 * (CORE_REQUEST_EMAIL_VALIDATION).
	 */
	public static final int CORE_REQUEST_LOGIN = 303;
	private static final String TAG = "WalkthroughActivity";
    /**
     * The four STATE_STEP values are ViewPager page indices 0 to 3; updateBreadcrumb switches on
     * them, and onConnectionResult uses STATE_STEP_4 to find the last page's fragment.
     */
    private static final int STATE_STEP_1 = 0;
    private static final int STATE_STEP_2 = 1;
    private static final int STATE_STEP_3 = 2;
    private static final int STATE_STEP_4 = 3;
    
	/**
	 * When true, onCreate opens the last page and marks the intro as played, so the logo preview
	 * is hidden on resume.
	 */
	public static final String EXTRA_JUMP_TO_LAST_PAGE = "WalkthroughActivity.jumpToLastPage";
	
    public static final String ACTION_BETA_UNLOCK = "WalkthroughActivity.Beta";
    public static final String ACTION_WALKTHROUGH_OPEN = "WalkthroughActivity.Open";
    
    /**
     * A RESULT_OK under either account request code continues the walkthrough in onActivityResult,
     * and codeReceiver passes both codes to finishActivity to close whichever account screen is
     * open.
     */
    public static final int REQUEST_CODE_LOGIN = 202; 
    public static final int REQUEST_CODE_CREATE_ACCOUNT = 203;
    public static final int CORE_REQUEST_EMAIL_VALIDATION = 304;
	
    private RadioGroup breadcrumbGroup;
    private RadioButton breadcrumbStep1Button;
    private RadioButton breadcrumbStep2Button;
    private RadioButton breadcrumbStep3Button;
    private RadioButton breadcrumbStep4Button;
    
	private ViewPager viewPager;
	
    private PagerAdapter viewPagerAdapter;
    
    /**
     * Set once the logo fade has been scheduled, or when jumping to the last page, so later
     * onResume calls hide the logo at once instead of replaying the intro.
     */
    private boolean playedIntro = false;
    
    private View logoPreview;
    
    ProgressDialog progressDialog;

    /**
     * When true, onStop leaves analytics initialized because the flow has moved on to another
     * activity.
     */
    boolean flurryNavigateToAnotherActivity = false; 
    
    /**
     * Can be called from a non-activity context, which is why FLAG_ACTIVITY_NEW_TASK is added.
     */
    public static final void startWalkthroughWithProperFlags(Context context, boolean forceJumpToLastPage)
    {
	    Intent walkthroughIntent = new Intent(context, WalkthroughActivity.class);
	    if(forceJumpToLastPage) {
	    	walkthroughIntent.putExtra(EXTRA_JUMP_TO_LAST_PAGE, true);
	    }
	    walkthroughIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	    						   Intent.FLAG_ACTIVITY_SINGLE_TOP |
	    						   Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	    // setFlags replaces the whole flag set, so the current flags are read back and only
	    // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS is masked out, keeping the three flags added above.
	    walkthroughIntent.setFlags(walkthroughIntent.getFlags() & ~Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    context.startActivity(walkthroughIntent);    	
    	
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.walkthrough_activity);
        
    	PairdConstants.Analytics.initializeAnalytics(this.getBaseContext());
    	        
        SharedPreferences settings = getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
    	
        setupFacebookManager(savedInstanceState);
        
        //Get layout components and setup event handlers
        setupLayout();

        // A missing key reads as true, so a fresh install counts as the first start; the key is
        // cleared only on a first start that is not forced to the last page.
        boolean isFirstStart = settings.getBoolean("firstInstallOOBE", true);
        boolean forceJumpToEnd = getIntent().getBooleanExtra(EXTRA_JUMP_TO_LAST_PAGE, false);

        if(isFirstStart && !forceJumpToEnd)
        {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("firstInstallOOBE", false);
            editor.apply();            
        }
        else
        if(JalmeVioCore.getInstance().isLoggedIn() && !JalmeVioCore.getInstance().getCurrentUser().getId().isEmpty() || forceJumpToEnd)
        {
            if(forceJumpToEnd) {
    	        // Index 3 is STATE_STEP_4, the account page. Example: a launch with the extra on a
    	        // device that has already started once reaches this branch and opens on page 3
    	        // with no logo intro.
    	        viewPager.setCurrentItem(3);
            	playedIntro = true;
            }
        }
       
        // Cancels notification id 1001; onContinueWalkthrough cancels the same id again.
        dismissNotification();
        Intent openIntent = new Intent();
        openIntent.setAction(ACTION_WALKTHROUGH_OPEN);
        this.sendBroadcast(openIntent);
        IntentFilter iFilter = new IntentFilter("AAVCR");
        iFilter.addAction("AUPRCR");
        // Registered here and unregistered in onDestroy, so unlike updateStateReceiver it keeps
        // receiving while the activity is paused or stopped; senders must hold APP_BROADCAST.
        registerReceiver(codeReceiver, iFilter, Manifest.permission.APP_BROADCAST, null);

    }
    
    /**
     * Must run after setContentView, because every view lookup here reads the inflated walkthrough
     * layout.
     */
    private void setupLayout() {
        //Breadcrumb
        breadcrumbGroup  = (RadioGroup) findViewById(R.id.breadcrumbGroup);
        breadcrumbStep1Button  = (RadioButton) findViewById(R.id.breadcrumbStep1Button);
        breadcrumbStep2Button  = (RadioButton) findViewById(R.id.breadcrumbStep2Button);
        breadcrumbStep3Button  = (RadioButton) findViewById(R.id.breadcrumbStep3Button);
        breadcrumbStep4Button  = (RadioButton) findViewById(R.id.breadcrumbStep4Button);
        
        viewPager = (ViewPager)findViewById(R.id.viewPager);
        viewPagerAdapter = new FragmentAdapter(getSupportFragmentManager(), getFragments());
        viewPager.setAdapter(viewPagerAdapter);
        
        logoPreview = findViewById(R.id.logoPreview);
        
        // Clearing first ensures this listener is the only one attached to the pager.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// In onPageScrolled, position is the leftmost visible page. While swiping from
				// index 1 toward 2 the breadcrumb stays on the step 2 button, and it moves to step
				// 3 only once page 2 fills the screen.
				updateBreadcrumb(position);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
    }
    
    /**
     * List order is page order. Index 3 must stay a WalkthroughStep4Fragment, because
     * onConnectionResult casts the item at STATE_STEP_4 to that type.
     */
    private List<Fragment> getFragments(){
        List<Fragment> fragmentList = new ArrayList<Fragment>();
         
        //Add Fragments to list
		fragmentList.add(new WalkthroughStep1Fragment());
		fragmentList.add(new WalkthroughStep2Fragment());
		fragmentList.add(new WalkthroughStep3Fragment());
        fragmentList.add(WalkthroughStep4Fragment.createFragment(getApplicationContext()));
         
        return fragmentList;
    }
   
    /**
     * Serves fragments built up front. FragmentPagerAdapter calls getItem only for positions whose
     * fragment is not already in the FragmentManager.
     */
    private class FragmentAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;
        
        public FragmentAdapter(FragmentManager fm,
                List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }
         
        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }
         
        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }

    /**
     * Checking one button in the RadioGroup unchecks the others; values outside 0 to 3 leave the
     * breadcrumb as it is.
     */
    private void updateBreadcrumb(int state)
    {
        switch (state)
        {
            case STATE_STEP_1:
                breadcrumbStep1Button.setChecked(true);
                break;
            case STATE_STEP_2:
                breadcrumbStep2Button.setChecked(true);
                break;
            case STATE_STEP_3:
                breadcrumbStep3Button.setChecked(true);
                break;
            case STATE_STEP_4:
                 breadcrumbStep4Button.setChecked(true);
                 break;
        }
    }

    /**
     * ViewPager clamps the index to the valid range, so calling this on the last page leaves the
     * pager where it is.
     */
    public void moveToNextPage()
    {
    	viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }
    
    public void moveToPrevious()
    {
    	viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
    }
    @Override
    public void onBackPressed()
    {
    	// On the first page, back closes the activity with RESULT_CANCELED; on any other page it
    	// goes back one page.
    	if(viewPager.getCurrentItem() == 0) {
    		setResult(Activity.RESULT_CANCELED, this.getIntent());
    		super.onBackPressed();
    	}
    	else
    	{
    		moveToPrevious();
    	}
    }

    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        PairdConstants.Analytics.stopAnalyticsActivity(this);
        
        // Hides a waiting dialog so it does not stay up over a paused activity.
        hideConnectionDialog();

        //Unregister broadcast receiver
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(updateStateReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        JalmeVioCore.getInstance().refreshPhoneNumberHelper();        
        PairdConstants.Analytics.startAnalyticsActivity(this);
        PairdConstants.Analytics.initializeAnalytics(this.getBaseContext());
        
        //Register broadcast receiver
        IntentFilter filter = new IntentFilter(WalkthroughActivity.ACTION_BETA_UNLOCK);
        // Replies from JalmeVioCore come back as "ARLI" broadcasts and are routed by their
        // requestId in updateStateReceiver.
        filter.addAction("ARLI");
        filter.addAction("ALSC");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(updateStateReceiver, filter);

        
        // On the first resume, the logo stays visible for 3000 ms and then fades over 500 ms.
        // Without fillAfter the view reappears after an AlphaAnimation ends, so onAnimationEnd
        // sets it to GONE to keep it hidden.
        if(playedIntro == false) {
        	playedIntro = true;
        	logoPreview.setVisibility(View.VISIBLE);
        	logoPreview.postDelayed(new Runnable() {
				@Override
				public void run() {
					 AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
					 anim.setDuration(500);
					 anim.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							logoPreview.setVisibility(View.GONE);
						}
					});
					 logoPreview.startAnimation(anim);	
				}
			}, 3000);       	
        } else {
        	logoPreview.setVisibility(View.GONE);
        }
 	
    }
    
   
    
    BroadcastReceiver updateStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("ARUV"))
            {
                // A missing result extra defaults to 1, so it counts as a failure and shows the
                // server toast.
                int resultVal = intent.getIntExtra("result", 1);
                if (resultVal != 0)
                {
                    // Toast to inform that we were unable to contact the server
                    Toast.makeText(getApplicationContext(), R.string.unable_to_contact_server, Toast.LENGTH_LONG ).show();
                    hideConnectionDialog();
                }

            }
            else if(intent.getAction().equals("ARLI"))
            {
                // A missing requestId reads as 0, which matches neither request code, so the
                // broadcast is ignored. A missing result reads as 2, which onConnectionResult
                // treats as a cancelled login.
                if(intent.getIntExtra("requestId", 0) == CORE_REQUEST_LOGIN) {     
                    int resultVal = intent.getIntExtra("result", 2);
                    if (resultVal == 0)
                    	onContinueWalkthrough();
			        // Runs for every login reply, success or failure, after the walkthrough may
			        // already have moved on to the friends activity.
			        onConnectionResult(intent);
                }				
            	else if(intent.getIntExtra("requestId", 0) == CORE_REQUEST_EMAIL_VALIDATION) 
                {
                	int resultVal = intent.getIntExtra("result", 2);
                	if(resultVal == 0)
                	{
                        // The success screen is started under REQUEST_CODE_LOGIN, so its RESULT_OK
                        // continues the walkthrough through onActivityResult.
                        Intent accountIntent = AccountActivity.getShowAccountValidationSuccessIntent(getApplicationContext());
                        startActivityForResult(accountIntent, REQUEST_CODE_LOGIN);
                	}
                	// Dismisses the dialog that codeReceiver shows for validation, whatever the
                	// result.
                	hideConnectionDialog();
                }
            }

        }
	};

    private BroadcastReceiver codeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            if(intent.getAction().equals("AAVCR"))
            {
                // Both branches first close any account screen started with either request code,
                // so the screen started next is the only account screen left.
                setResultCode(Activity.RESULT_CANCELED);
                finishActivity(REQUEST_CODE_LOGIN);    
                finishActivity(REQUEST_CODE_CREATE_ACCOUNT);
            	String validationCode = intent.getStringExtra("validationCode");

                // The reply to this request arrives as an "ARLI" broadcast carrying
                // CORE_REQUEST_EMAIL_VALIDATION, and that reply hides the dialog shown next.
                JalmeVioCore.getInstance().confirmJalmeVioUser(validationCode, CORE_REQUEST_EMAIL_VALIDATION); 
    			showConnectionDialog();
            }
            else if(intent.getAction().equals("AUPRCR"))
            {
                setResultCode(Activity.RESULT_CANCELED);
                finishActivity(REQUEST_CODE_LOGIN);    
                finishActivity(REQUEST_CODE_CREATE_ACCOUNT);

                Intent passwordIntent = AccountActivity.getShowPasswordResetIntent(context, intent.getStringExtra("resetCode"));
                // The reset screen uses REQUEST_CODE_LOGIN, so a RESULT_OK from it continues the
                // walkthrough like a normal login.
                startActivityForResult(passwordIntent, REQUEST_CODE_LOGIN);
            }
        }
    };	
	
	
    private void onConnectionResult(Intent data)
    {    	
	
		WalkthroughStep4Fragment step4Fragment = null;
		
    	// Result 2 means the login was cancelled. The toast appears only if the dialog was
    	// showing, meaning the user was waiting on this login; the dialog is then hidden in either
    	// case.
    	if(data.getIntExtra("result", 2) == 2) {
			// User cancelled login.
		    if(progressDialog != null && progressDialog.isShowing()) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.walkthrough_error_login), Toast.LENGTH_SHORT).show();
		    }
			hideConnectionDialog();
		}
    	
		// instantiateItem returns the fragment already in the FragmentManager for page 3, or
		// creates it through getItem, so step 4 receives every login result.
		Fragment f = (Fragment)viewPagerAdapter.instantiateItem(viewPager, STATE_STEP_4);
		if(f != null) {
			step4Fragment = (WalkthroughStep4Fragment)f;
			step4Fragment.onConnectionResult(data);
		}
	}

	/**
	 * Turns the lock-screen flag off while the friends steps run;
	 * WalkthroughFriendsActivity.finishOOBE turns it back on. This activity is not finished here.
	 */
	private void startWalkthroughFriendsOOBE()
    {
        setResult(Activity.RESULT_OK, getIntent());
        SharedPreferences settings = getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();        
    	editor.putBoolean("jalmevioLockScreenActive", false);
        editor.apply();
        
    	WalkthroughFriendsActivity.startWalkthroughFriendsWithProperFlags(getApplicationContext());
        
        flurryNavigateToAnotherActivity = true;
    }
    
	/**
	 * The skip path ends onboarding directly. It writes the same completion keys as
	 * WalkthroughFriendsActivity.finishOOBE, reports completion, starts the main screen and
	 * finishes.
	 */
	private void finishOOBE() {
    	
    	setResult(Activity.RESULT_OK, this.getIntent());
        
        SharedPreferences settings = getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("firstStart", false);
        editor.putBoolean("jalmevioLockScreenActive", true);
        editor.apply();

        PairdConstants.Analytics.reportEventFlurry("LL_OOBE_Completed", null, false, getApplicationContext());

        JalmeVioActivity.startJalmeVioFromOOBE(getApplicationContext());
        flurryNavigateToAnotherActivity = true;
		finish();
    	
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == PairdConstants.REQUEST_PERMISSION_CODE)
        {
            // The permission screen was opened during login. A cancel logs the user out and drops
            // the dialog; any other result retries logIn, whose reply comes back as an "ARLI"
            // broadcast.
            Log.d("KW", "CALLING ReQUeST PERMISSION CODE ONSCTIVITYRESUME with responsecode: " + resultCode);
            //if user cancelled, 
            if(resultCode == RESULT_CANCELED) {            
            	JalmeVioCore.getInstance().logOut();
            	hideConnectionDialog();
                Log.d("KW", "Login Cancelled");
            } else {
            	JalmeVioCore.getInstance().logIn(this, CORE_REQUEST_LOGIN);
            }
        }
        else if(requestCode == REQUEST_CODE_LOGIN || requestCode == REQUEST_CODE_CREATE_ACCOUNT) {
        	// Only RESULT_OK from an account screen continues; any other result leaves the user on
        	// the current page.
        	if(resultCode == Activity.RESULT_OK) {
        		onContinueWalkthrough();
        	}
        }

    }

	/* Remove the pending notification when the walkthrough is launched */
	private void dismissNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Same notification id that onContinueWalkthrough cancels.
        notificationManager.cancel(1001);
	}

    @Override
    protected void onStart()
    {
        super.onStart();
        PairdConstants.Analytics.initializeAnalytics(this.getBaseContext());
    }

    @Override
    protected void onStop()
    {
        // Skips deinitialization when the flow has handed off to another activity, so analytics
        // stay up across that transition.
        if(flurryNavigateToAnotherActivity == false) {
            PairdConstants.Analytics.deinitializeAnalytics(this.getBaseContext());
        }	
        
        if(FacebookManager.getInstance() != null)
        	FacebookManager.getInstance().onStop();
        
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(codeReceiver);
        super.onDestroy();
    }
    
    // **********************************************************
 	// UI
 	// **********************************************************
     
 	public void showConnectionDialog()
 	{
 	    // A new dialog is created only when none is showing, so repeated calls while waiting do
 	    // not stack dialogs.
 	    if(progressDialog == null || progressDialog.isShowing() == false) {
 	        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.waiting_for_server));
 	        progressDialog.getWindow().setGravity(Gravity.CENTER);
 	    }
 	}
 
 	public void hideConnectionDialog()
 	{
 	    if(progressDialog != null && progressDialog.isShowing() == true)
 	        progressDialog.dismiss();
 	}
 	
 	    
	private void setupFacebookManager(Bundle savedInstanceState)
    {
        // Called from onCreate before setupLayout. Unlike the friends activity, this does not
        // null-check FacebookManager.getInstance().
        FacebookManager.getInstance().initUiLifecycleHelper(this);
        FacebookManager.getInstance().onCreate(savedInstanceState);
        Log.d(FacebookManager.TAG, "[WalkthroughActivity] Setup");
    }

 	
 	
// *************************** EVENT HANDLERS *****************************
	
	public void onUserRequestedLogin(Account currentSelectedAccount)
	{
 	    // The dialog stays up until an "ARLI" reply with CORE_REQUEST_LOGIN, a cancelled
 	    // permission request, or onPause hides it.
 	    showConnectionDialog();
	    JalmeVioCore.getInstance().logIn(this, CORE_REQUEST_LOGIN); 		
	}
	
	public void onUserRequestedLogin(String currentSelectedEmail) 
	{
    	// The login screen's result arrives in onActivityResult under REQUEST_CODE_LOGIN.
    	Intent accountIntent = AccountActivity.getShowAccountLoginIntent(getApplicationContext(), currentSelectedEmail);
    	startActivityForResult(accountIntent, REQUEST_CODE_LOGIN);		
	}
	
	public void onUserRequestedAccountSelection(String currentSelectedEmail) 
	{
		// Account selection shares REQUEST_CODE_LOGIN, so its RESULT_OK is handled exactly like a
		// login.
		Intent accountIntent = AccountActivity.getShowAccountSelectionIntent(getApplicationContext(), currentSelectedEmail);
    	startActivityForResult(accountIntent, REQUEST_CODE_LOGIN);		
	}
	
	public void onUserRequestedAccountCreation(String currentSelectedEmail) 
	{
	    Intent accountIntent = AccountActivity.getShowAccountCreationIntent(getApplicationContext(), currentSelectedEmail);
	    // Account creation reports under its own code, but onActivityResult treats a RESULT_OK the
	    // same way.
	    startActivityForResult(accountIntent, REQUEST_CODE_CREATE_ACCOUNT);		
	}
	
	public void onContinueWalkthrough() 
	{
		// Does nothing unless JalmeVioCore reports a logged-in user, so a RESULT_OK from an
		// account screen without a session leaves the walkthrough where it is.
		if(JalmeVioCore.getInstance().isLoggedIn()) {
            ((NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1001);
			startWalkthroughFriendsOOBE();
		}		
	}
	

	public void onUserRequestedWalkthroughSkip() 
	{
		// Reports the skip event, then ends onboarding without showing the friends steps.
		PairdConstants.Analytics.reportEventFlurry("LL_OOBE_Skip_Google_Login", null, false, getApplicationContext());
		finishOOBE();
	}
}
