/*
 * Runs the account screens (account selection, login, creation, validation, validation success,
 * password recovery and password reset) as fragments that take turns in one container. The start
 * intent's action picks the first screen. Each fragment reports back through the package-private
 * callbacks, which either push the next screen or finish the activity with a result. hasFragment
 * keeps the first screen off the back stack, so pressing Back on it leaves the activity. The
 * result stays RESULT_CANCELED unless a success callback replaces it. The fragment that is
 * currently resumed registers itself as the active fragment, so that it gets the first chance to
 * handle Back.
 */
package co.jalmevio.account;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;

import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;

public class AccountActivity extends Activity{
	private final static String TAG = "AccountActivity";

	/**
	 * Extra keys that handleStartIntent reads back; when an extra is missing, getStringExtra
	 * returns null and that null is passed on to the show method unchanged.
	 */
	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_VALIDATION_CODE = "validationCode";
	public static final String EXTRA_RESET_CODE = "resetCode";

	/**
	 * Action values that handleStartIntent maps to screens; any other action, or no action at all,
	 * opens the login screen with an empty email.
	 */
	public static final String ACTION_CREATE = "actionCreate";
	public static final String ACTION_SELECT = "actionSelect";
	public static final String ACTION_LOGIN = "actionLogin";

	public static final String ACTION_CONFIRM_PASSWORD_RESET = "actionPasswordReset";
	public static final String ACTION_VALIDATE = "actionValidate";
	public static final String ACTION_CONFIRM_VALIDATION = "actionConfirmValidation";

	/**
	 * Stays false until the first screen is committed; every show method checks it so that only
	 * later screens are added to the back stack.
	 */
	boolean hasFragment = false;
	AccountFragment currentFragment = null;

	/**
	 * Set by AccountFragment.onResume and cleared by its onPause, so it holds the resumed account
	 * screen, or null between two screens; onBackPressed consults it.
	 */
	private AccountFragment activeFragment = null;

	ProgressDialog progressDialog;


	//Intent creation methods
	public static Intent getShowAccountLoginIntent(Context actvity, String emailAddress){
		// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of this activity to the front
		// instead of starting another, and the intent then arrives through onNewIntent.
		Intent intent = new Intent(actvity, AccountActivity.class);
		intent.setAction(ACTION_LOGIN);

		intent.putExtra(EXTRA_EMAIL, emailAddress);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		return intent;
	}

	public static Intent getShowAccountCreationIntent(Context activity, String emailAddress){
		Intent intent = new Intent(activity, AccountActivity.class);
		intent.setAction(ACTION_CREATE);

		intent.putExtra(EXTRA_EMAIL, emailAddress);

		return intent;
	}

	public static Intent getShowAccountValidationIntent(Context activity, String validationCode){
		Intent intent = new Intent(activity, AccountActivity.class);
		intent.setAction(ACTION_VALIDATE);

		intent.putExtra(EXTRA_VALIDATION_CODE, validationCode);

		return intent;
	}

	/**
	 * Carries only the action, because the success screen needs no extras.
	 */
	public static Intent getShowAccountValidationSuccessIntent(Context activity){
		Intent intent = new Intent(activity, AccountActivity.class);
		intent.setAction(ACTION_CONFIRM_VALIDATION);

		return intent;
	}

	public static Intent getShowPasswordResetIntent(Context activity, String resetCode){
		Intent intent = new Intent(activity, AccountActivity.class);
		intent.setAction(ACTION_CONFIRM_PASSWORD_RESET);

		intent.putExtra(EXTRA_RESET_CODE, resetCode);

		return intent;
	}

	public static Intent getShowAccountSelectionIntent(Context app, String email){
		Intent intent = new Intent(app, AccountActivity.class);
		intent.setAction(ACTION_SELECT);

		intent.putExtra(EXTRA_EMAIL, email);

		return intent;
	}

	/**
	 * The result is set to cancelled before any screen is shown, so leaving by Back or any route
	 * other than a success callback reports a cancel to the caller.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("KW", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_activity);
		setResult(RESULT_CANCELED);
		hasFragment = false;
		handleStartIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		Log.d("KW", "onNewIntent");
		handleStartIntent(newIntent);
	}

	private void handleStartIntent(Intent intent){

		if (intent.getAction() != null){
			if (intent.getAction().equals(ACTION_SELECT)){
				String email = intent.getStringExtra(EXTRA_EMAIL);
				showAccountSelect(email);
			}

			else if (intent.getAction().equals( ACTION_CREATE))
			{
				String email = intent.getStringExtra(EXTRA_EMAIL);
				showAccountCreate(email);
			}

			else if (intent.getAction().endsWith( ACTION_VALIDATE)){
				String validationCode = intent.getStringExtra(EXTRA_VALIDATION_CODE);
				showAccountValidateFragmentAux(validationCode);
			}

			else if (intent.getAction().endsWith( ACTION_CONFIRM_VALIDATION)){
				showAccountValidationSuccess();
			}

			else if (intent.getAction().endsWith( ACTION_CONFIRM_PASSWORD_RESET)){
				String resetCode = intent.getStringExtra(EXTRA_RESET_CODE);
				showPasswordResetInputFragment(resetCode);
			}

			else if (intent.getAction().equals(ACTION_LOGIN)){
				String email = intent.getStringExtra(EXTRA_EMAIL);
				showAccountLogin(email);
			}

			else {
				showAccountLogin("");
			}

		}
		else {
			showAccountLogin("");
		}
	}

	/**
	 * If the active fragment returns true, it has consumed the press. Otherwise, or when no
	 * fragment is active, the default behaviour pops the back stack, or finishes the activity when
	 * the stack is empty.
	 */
	@Override
	public void onBackPressed() {
		if (activeFragment == null || activeFragment.onBackPressed() == false)
			super.onBackPressed();
	}

	AccountFragment getCurrentAccountFragment() { return activeFragment; }
	void setCurrentAccountFragment(AccountFragment fragment) { activeFragment = fragment;}

	private void showAccountSelect(String defaultAccount)
	{
		// Every show method follows the same steps: replace the container contents under one tag,
		// add the transaction to the back stack only if a screen was already shown, commit, and
		// then set hasFragment. setOwner gives the fragment its activity before it is attached.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		AccountSelectFragment fragment = AccountSelectFragment.createFragment( defaultAccount);
		fragment.setOwner(this);
		ft.replace(R.id.fragmentContainer, fragment, TAG);

		if (hasFragment) 
			ft.addToBackStack(null);

		ft.commit();

		hasFragment = true;
	}

	private void showAccountCreate(String defaultAccountEmail) 
	{
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		AccountCreateFragment fragment = AccountCreateFragment.createFragment(defaultAccountEmail);
		fragment.setOwner(this);
		ft.replace(R.id.fragmentContainer, fragment, TAG);

		if (hasFragment) 
			ft.addToBackStack(null);

		ft.commit();

		hasFragment = true;
		currentFragment = fragment;
	}

	private void showAccountLogin(String defaultAccountEmail) 
	{
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		AccountLoginFragment fragment = AccountLoginFragment.createFragment(defaultAccountEmail);
		fragment.setOwner(this);
		ft.replace(R.id.fragmentContainer, fragment, TAG);

		if (hasFragment) 
			ft.addToBackStack(null);

		ft.commit();

		hasFragment = true;
	}

	private void showAccountValidationSuccess() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		AccountValidateSuccessFragment fragment = AccountValidateSuccessFragment.createFragment();
		fragment.setOwner(this);
		ft.replace(R.id.fragmentContainer, fragment, TAG);

		if (hasFragment) 
			ft.addToBackStack(null);

		ft.commit();

		hasFragment = true;
	}

	/**
	 * Used after account creation; showAccountValidateFragmentAux builds the same screen from a
	 * code delivered by a start intent instead.
	 */
	private void showAccountValidateFragment(String validationCode, String password){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		AccountValidateFragment fragment = AccountValidateFragment.createFragment(validationCode, password);
		fragment.setOwner(this);
		ft.replace(R.id.fragmentContainer, fragment, TAG);

		if (hasFragment) 
			ft.addToBackStack(null);

		ft.commit();

		hasFragment = true;
	}

	private void showAccountValidateFragmentAux(String validationCode){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		AccountValidateFragment fragment = AccountValidateFragment.createValidationFragment(validationCode);
		fragment.setOwner(this);
		ft.replace(R.id.fragmentContainer, fragment, TAG);

		if (hasFragment) 
			ft.addToBackStack(null);

		ft.commit();

		hasFragment = true;
	}

	private void showPasswordResetInputFragment(String resetCode){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		AccountPasswordRecoveryInputFragment fragment = AccountPasswordRecoveryInputFragment.createFragment(resetCode);
		fragment.setOwner(this);
		ft.replace(R.id.fragmentContainer, fragment, TAG);

		if (hasFragment) 
			ft.addToBackStack(null);

		ft.commit();

		hasFragment = true;
	}

	private void showPasswordRecoverFragment(String email) 
	{
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		AccountPasswordRecoveryFragment fragment = AccountPasswordRecoveryFragment.createFragment(email);
		fragment.setOwner(this);
		ft.replace(R.id.fragmentContainer, fragment, TAG);

		if (hasFragment) 
			ft.addToBackStack(null);

		ft.commit();

		hasFragment = true;
	}

	/**
	 * A new dialog is created only when none is showing, so repeated calls before
	 * hideLoadingDialog still leave a single dialog; the empty title leaves only the waiting
	 * message, centred.
	 */
	public void showLoadingDialog() {
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.waiting_for_server));
			progressDialog.getWindow().setGravity(Gravity.CENTER);
		}
	}

	/**
	 * Does nothing when no dialog was ever created or the dialog is already dismissed, so callers
	 * can hide it without tracking its state.
	 */
	public void hideLoadingDialog() {
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Setting RESULT_OK before finish lets the launching activity tell a completed login from a
	 * cancel.
	 */
	void onLoginSuccess()
	{
		setResult(RESULT_OK);
		finish();
	}

	void onPasswordChangeSuccess(){
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Callbacks like this one push the next screen, so Back returns to the screen that called
	 * them.
	 */
	void onAccountSelected(String selectedEmail)
	{
		showAccountLogin(selectedEmail);
	}

	void onAccountValidated(String email){
		showAccountValidationSuccess();
	}

	void onAccountCreated(String email, String password){
		// Pops the most recent back-stack entry before showing validation, so the validation
		// screen takes that entry's place instead of stacking on top of it.
		getFragmentManager().popBackStack();
		showAccountValidateFragment(email, password);
	}

	void onAccountPasswordResetRequest(String email){
		showPasswordRecoverFragment(email);
	}

	void createAccount(String email){
		showAccountCreate(email);
	}

	/**
	 * Unlike the other callbacks that finish the activity, this one reports a cancel.
	 */
	void onAccountConfirmed(){
		setResult(RESULT_CANCELED);
		finish();
	}

	void onUserConfirmedValidationSuccess(){
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only this request code is handled. A cancel logs the core out and clears the loading
		// dialog; any other result asks the core to log in using this activity.
		if (requestCode == 111) {

			Log.d("KW", "CALLING ReQUeST PERMISSION CODE ONSCTIVITYRESUME with responsecode: " + resultCode);

			if (resultCode == RESULT_CANCELED) {
				JalmeVioCore.getInstance().logOut();

				hideLoadingDialog();
				Log.d("KW", "Login Cancelled");
			} else {
				JalmeVioCore.getInstance().logIn(this, 61212);
			}
		}
	}
}
