/*
 * Runs the friend-finding part of onboarding as two steps that share one container: a phone step
 * first, then a Facebook step. Each step is a WalkthroughFriendsStep object rather than a
 * framework fragment. This activity forwards back, pause and resume to whichever step is current,
 * and switches steps by disabling one and enabling the other. Skip and continue both move from the
 * phone step to the Facebook step; from the Facebook step, either one ends onboarding by writing
 * the completion preferences, starting the main screen and finishing. Activity results other than
 * the permission request are passed to the Facebook manager.
 */
package co.jalmevio.walkthrough;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import co.jalmevio.JalmeVioActivity;
import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.network.JalmeVioUriReceiver;
import co.jalmevio.walkthrough.facebook.WalkthroughFriendsStep2;
import co.jalmevio.walkthrough.phone.WalkthroughFriendsStep1;

import com.ixlatia.facebook.FacebookManager;

public class WalkthroughFriendsActivity extends WalkthroughFriendsActivityBase 
{

	private static final String TAG ="WalkthroughFriendsActivity";
	
    /**
     * Values for currentPage; it stays -1 until openPhonePage runs at the end of onCreate.
     */
    private static final int PAGE_PHONE = 0;
    private static final int PAGE_FACEBOOK = 1;
	
	private int currentPage = -1;
	/**
	 * The step that receives back presses, pause and resume; null until openPhonePage sets it.
	 */
	private WalkthroughFriendsStep currentStep = null;

	private WalkthroughFriendsStep1 step1Fragment;
	private WalkthroughFriendsStep2 step2Fragment;

	private View rootView;

	/**
	 * When true, onStop keeps analytics initialized because control has passed to the main
	 * activity.
	 */
	boolean flurryNavigateToAnotherActivity = false; 

	/**
	 * WalkthroughActivity calls this with the application context, which is why
	 * FLAG_ACTIVITY_NEW_TASK is needed.
	 */
	public static final void startWalkthroughFriendsWithProperFlags (Context context) {
	    Intent walkthroughIntent = new Intent(context, WalkthroughFriendsActivity.class);
	    walkthroughIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	    			  			   Intent.FLAG_ACTIVITY_SINGLE_TOP | 
	    			  			   Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	    context.startActivity(walkthroughIntent);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.walkthrough_friends_activity);

        //Set up our views and listeners
        setupLayout();
        
        //Leave fullscreen mode
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);    	
        
    	PairdConstants.Analytics.initializeAnalytics(this.getBaseContext());
    	
      	setupFacebookManager(savedInstanceState);
      	
      	ViewGroup root = (ViewGroup)findViewById(R.id.fragmentContainer);
      	// Both steps are given the same container and add their own root views to it.
      	step1Fragment = new WalkthroughFriendsStep1(this, root);
      	step2Fragment = new WalkthroughFriendsStep2(this, root);
      	// Each step's onCreate runs before openPhonePage, because enable and disable change the
      	// visibility of the step's root view, which must exist by then.
      	step1Fragment.onCreate(savedInstanceState);
      	step2Fragment.onCreate(savedInstanceState);
        
    	//Accept a referral that may be pending
    	JalmeVioUriReceiver.acceptPendingReferral(getApplicationContext(), true);

		openPhonePage();
	}
	    
    private void setupLayout()
    {
	rootView = findViewById(R.id.root);
    }

    @Override
    public void onBackPressed()
    {
	// Back goes to the current step first; the activity handles it only when the step returns
	// false.
	if(!this.currentStep.onBackPressed())
    	{
        	super.onBackPressed();
    	}
    }

    @Override
    protected void onPause()
    {	
	// Forwarded before super.onPause; a step's pause calls its onPause only if it was running.
	if (this.currentStep != null)
	{
		currentStep.pause();
	}
    	if(FacebookManager.getInstance() != null)
            FacebookManager.getInstance().onPause();
        
        super.onPause();
    }

    @Override
    protected void onResume()
    {
    	// The current step resumes before super.onResume; resume is ignored if the step is already
    	// running.
    	if (this.currentStep != null)
    	{
    		currentStep.resume();
    	}
    	
    	if(FacebookManager.getInstance() != null)
            FacebookManager.getInstance().onResume();
        super.onResume();
    	
        PairdConstants.Analytics.initializeAnalytics(this.getBaseContext());
    }

    /**
     * Writes the same completion keys as WalkthroughActivity.finishOOBE and records the current
     * time in milliseconds under "lastRemind". It then asks JalmeVioCore for pending invites
     * before finishing.
     */
    private void finishOOBE() 
    {
    	setResult(Activity.RESULT_OK, this.getIntent());
        
        SharedPreferences settings = getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("firstStart", false);
        editor.putBoolean("jalmevioLockScreenActive", true);
        editor.apply();

        JalmeVioActivity.startJalmeVioFromOOBE(getApplicationContext());
        SharedPreferences sp = getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
        long currentTime = System.currentTimeMillis();
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong("lastRemind", currentTime);
        edit.apply();        

        JalmeVioCore.getInstance().getAndNotifyAboutPendingInvites();
        flurryNavigateToAnotherActivity = true;
        this.finish();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled permission request logs the user out; any other result retries the login,
        // here without a request id. All other request codes go to the Facebook manager.
        if(requestCode == PairdConstants.REQUEST_PERMISSION_CODE)
        {
	 	//if user cancelled, 
            if(resultCode == RESULT_CANCELED) {
                JalmeVioCore.getInstance().logOut();
            } 
            else
	    	{
                JalmeVioCore.getInstance().logIn(this);
            }
        }
        else
        {
	    	//Defer the activity result to the Facebook manager
	    	FacebookManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }  
    
  
    private void openFacebookPage()
    {        	
    	// The phone step is hidden and paused before the Facebook step is shown, so only one step
    	// is visible and running at a time.
    	step1Fragment.disable();
    	currentPage = PAGE_FACEBOOK;
    	currentStep = step2Fragment;
    	step2Fragment.enable();
    }
	
    private void openPhonePage()
    {
    	// Called from onCreate when no step is current yet; disabling the phone step first leaves
    	// it in a known state before enable makes it visible and running.
    	step1Fragment.disable();
    	currentPage = PAGE_PHONE;
    	currentStep = step1Fragment;
    	step1Fragment.enable();	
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
        // Analytics are torn down only when the user leaves without finishing onboarding here.
        if(flurryNavigateToAnotherActivity == false) {
            PairdConstants.Analytics.deinitializeAnalytics(this.getBaseContext());
        }	
    	if(FacebookManager.getInstance() != null)
    		FacebookManager.getInstance().onStop();
        super.onStop();
    }
    
	private void setupFacebookManager(Bundle savedInstanceState)
	{
    	// The null check lets the activity start even when no FacebookManager instance exists.
    	if(FacebookManager.getInstance() != null)
    	{
    		FacebookManager.getInstance().initUiLifecycleHelper(this);
    		FacebookManager.getInstance().onCreate(savedInstanceState);
    	}
		Log.d(FacebookManager.TAG, "[WalkthroughFriendsActivity] Setup");
	}
	
	@Override
	public void onUserSkipRequested() 
	{
		// From the phone page, skip opens the Facebook page; from the Facebook page it reports the
		// skip and finishes onboarding. While currentPage is -1, it does nothing.
		if(currentPage == PAGE_PHONE)
		{
			openFacebookPage();
		}
		else
		if(currentPage == PAGE_FACEBOOK)
		{
			PairdConstants.Analytics.reportEventFlurry("LL_OOBE_Skip_Facebook_Link", null, false, getApplicationContext());
			finishOOBE();
		}
    }

	@Override
	public void onUserContinueRequested() 
	{
		// Same transitions as onUserSkipRequested, without the skip event.
		if(currentPage == PAGE_PHONE)
		{
			openFacebookPage();
		}
		else
		if(currentPage == PAGE_FACEBOOK)
		{
			finishOOBE();
		}
    }
}
