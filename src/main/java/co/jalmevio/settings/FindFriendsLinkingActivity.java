/*
 * Runs up to two linking steps inside one fragment container, a phone step and then a Facebook
 * step, and finishes once the user has passed the steps that apply. onCreate reads the skip flags
 * from the intent. It also skips the phone step when the current user already has a phone number,
 * builds only the steps that are needed and opens the first one. currentStep and currentPage track
 * the visible step; back presses and pause/resume go to that step. The Facebook manager singleton
 * receives the activity's lifecycle and result callbacks, and onUserContinueRequested advances
 * from phone to Facebook or ends through finishOOBE.
 */
package co.jalmevio.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.walkthrough.WalkthroughFriendsActivityBase;
import co.jalmevio.walkthrough.WalkthroughFriendsStep;
import co.jalmevio.walkthrough.facebook.WalkthroughFriendsStep2;
import co.jalmevio.walkthrough.phone.WalkthroughFriendsStep1;

import com.ixlatia.facebook.FacebookManager;

public class FindFriendsLinkingActivity extends WalkthroughFriendsActivityBase {

	/**
	 * Intent extras read in onCreate; setting either one to true drops that step and also makes
	 * finishOOBE report RESULT_OK.
	 */
	public static final String EXTRA_SKIP_FACEBOOK_LINK = "skip_facebook_link";
	public static final String EXTRA_SKIP_PHONENUMBER_LINK = "skip_phonenumber_link";

	private static final String TAG = "WalkthroughFriendsActivity";

	private static final int PAGE_PHONE = 0;
	private static final int PAGE_FACEBOOK = 1;

	private View rootView;

	private WalkthroughFriendsStep1 step1Fragment;
	private WalkthroughFriendsStep2 step2Fragment;
	/**
	 * Stays -1 until a page is opened; onUserContinueRequested compares it with PAGE_PHONE and
	 * PAGE_FACEBOOK.
	 */
	private int currentPage = -1;

	private WalkthroughFriendsStep currentStep = null;
	private boolean skipFacebook = false;
	private boolean skipPhonenumber = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.walkthrough_friends_activity);

		setupLayout();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		PairdConstants.Analytics.initializeAnalytics(getBaseContext());

		
		setupFacebookManager(savedInstanceState);

		ViewGroup stepFragmentContainer = (ViewGroup) findViewById(R.id.fragmentContainer);

		Bundle bundle = getIntent().getExtras();
		// Set explicitly because the intent may carry no extras; in that case skipFacebook keeps
		// its false default.
		skipPhonenumber = false;
		if (null != bundle) {
			skipFacebook = bundle.getBoolean(EXTRA_SKIP_FACEBOOK_LINK, false);
			skipPhonenumber = bundle.getBoolean(EXTRA_SKIP_PHONENUMBER_LINK, false);
		}
		
		// skip the phone step if the user already has a phone number
		if (!skipPhonenumber)
			skipPhonenumber = (JalmeVioCore.getInstance().getCurrentUser().getPhoneNumber().isEmpty() == false);


		// The Facebook step is built before the branch below because the branch that skips only
		// the phone step calls into it straight away.
		if (!skipFacebook) {
			step2Fragment = new WalkthroughFriendsStep2(this,
					stepFragmentContainer);
			step2Fragment.onCreate(savedInstanceState);
		}
		
		// Three outcomes: with both steps skipped the activity finishes at once with RESULT_OK;
		// with only the phone step skipped the Facebook step is shown; otherwise the phone step is
		// shown, and skipFindFriends is called on it when Facebook is skipped.
		if (skipPhonenumber && skipFacebook) {
			finishOOBE();
		} else if (skipPhonenumber) {
			step2Fragment.skipFindFriends();
			openFacebookPage();
		} else {
			
			step1Fragment = new WalkthroughFriendsStep1(this, stepFragmentContainer);
			step1Fragment.onCreate(savedInstanceState);
			
			if (skipFacebook)
				step1Fragment.skipFindFriends();
	
			openPhonePage();
		}

	}

	private void setupLayout() {
		rootView = findViewById(R.id.root);
	}

	/**
	 * The current step handles back first; the activity handles back normally only when the step
	 * returns false.
	 */
	@Override
	public void onBackPressed() {
		if (!currentStep.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		if (currentStep != null)
			currentStep.pause();

		if (FacebookManager.getInstance() != null)
			FacebookManager.getInstance().onPause();

		super.onPause();
	}

	@Override
	protected void onResume() {
		if (currentStep != null)
			currentStep.resume();

		if (FacebookManager.getInstance() != null)
			FacebookManager.getInstance().onResume();

		super.onResume();
	}

	public void finishOOBE() {
		
		// Returns OK when any step was skipped, whether through an extra or because a phone number
		// already exists; when both steps were shown the result is RESULT_CANCELED.
		setResult((skipFacebook || skipPhonenumber) ? RESULT_OK : RESULT_CANCELED, getIntent());

		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code other than the permission one is forwarded to the Facebook manager; an
		// accepted permission result logs the user in with this activity.
		if (requestCode == PairdConstants.REQUEST_PERMISSION_CODE) {
			// If cancelled, log out
				if (resultCode == RESULT_CANCELED)
					JalmeVioCore.getInstance().logOut();
				else
					JalmeVioCore.getInstance().logIn(this);
		} else 
			FacebookManager.getInstance().onActivityResult(requestCode,	resultCode, data);
	}

	/**
	 * Disables the phone step if it exists, so that only one step is active, then makes the
	 * Facebook step current.
	 */
	private void openFacebookPage() {
		if (step1Fragment != null)
			step1Fragment.disable();

		currentPage = PAGE_FACEBOOK;
		currentStep = step2Fragment;

		step2Fragment.enable();
	}

	/**
	 * The guards let this run with a null phone step, which is the case when that step was never
	 * built.
	 */
	private void openPhonePage() {
		if (step1Fragment != null)
			step1Fragment.disable();

		currentPage = PAGE_PHONE;
		currentStep = step1Fragment;

		if (step1Fragment != null)
			step1Fragment.enable();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (FacebookManager.getInstance() != null)
			FacebookManager.getInstance().onStop();
		super.onStop();
	}

	/**
	 * When the singleton is null only the log line runs, and the later lifecycle forwards are
	 * skipped by their own null checks.
	 */
	private void setupFacebookManager(Bundle savedInstanceState) {
		if (FacebookManager.getInstance() != null) {
			FacebookManager.getInstance().initUiLifecycleHelper(this);
			FacebookManager.getInstance().onCreate(savedInstanceState);
		}
		Log.d(FacebookManager.TAG, "[" + TAG + "] Setup");
	}

	/**
	 * A skip request is handled exactly like a continue request.
	 */
	@Override
	public void onUserSkipRequested() {
		onUserContinueRequested();
	}

	@Override
	public void onUserContinueRequested() {
		// From the phone page with Facebook still on, the Facebook page opens; from the Facebook
		// page, or with Facebook skipped, the activity finishes. For example, skipFacebook true on
		// PAGE_PHONE finishes directly.
		if (currentPage == PAGE_PHONE && skipFacebook == false)
			openFacebookPage();
		else if (currentPage == PAGE_FACEBOOK || skipFacebook)
			finishOOBE();
	}
}
