/*
 * Runs the walkthrough page that gets the user signed in before the friends walkthrough starts.
 * Each resume picks what to show: the logged-in user's email, the first Google account from
 * GoogleTokenManager, or a manual email form prefilled from the "accountLoginId" preference. The
 * continue button then either continues, logs in with the selected account through JalmeVioCore,
 * or asks the core whether the typed email is free and waits for a local broadcast to route to
 * account creation or login. The host WalkthroughActivity provides navigation and the connection
 * dialog, and calls onConnectionResult with the login outcome. selectedAccount, isWaitingForLogin
 * and emailFreeBroadcastReceiver carry the state between these steps.
 */
package co.jalmevio.walkthrough;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.auth.TokenManager;
import co.jalmevio.core.auth.google.GoogleTokenManager;
import co.jalmevio.utils.Utils;

public class WalkthroughStep4Fragment extends Fragment {

	public static WalkthroughStep4Fragment createFragment(Context context) {
		return new WalkthroughStep4Fragment();
	}

	private WalkthroughActivity mActivity;
	/**
	 * Set true just before logIn is issued and cleared by onConnectionResult; while it is true,
	 * tryToLoginAccount does nothing, so repeated taps cannot start a second login.
	 */
	private boolean isWaitingForLogin = false;

	/**
	 * Counts login attempts that actually reached the network; offline taps are not counted.
	 */
	private int loginTries = 0;

	private EditText jalmevioEmailInput;
	private Button accountChosenButton;
	private View jalmevioLoginContainer;
	private View chooseDifferentAccountButton;
	private View skipStepButton;
	private View startFriendsWalkthroughButton;
	private View loginFailedHelpLink;
	private Account selectedAccount;
	/**
	 * Sent with the availability check and compared in the receiver, so broadcasts with the same
	 * action that belong to other requests are ignored.
	 */
	private static final int EMAIL_FREE_REQUEST_ID = 734512;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Non-null only while an email availability check is pending; it blocks a second check and
	 * tells onPause there is something to clean up.
	 */
	private BroadcastReceiver emailFreeBroadcastReceiver = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.walkthrough_step_4_layout,
				container, false);

		// Tapping anywhere in the content area advances the pager, whatever the login state.
		View contentContainer  = v.findViewById(R.id.content);
		contentContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.moveToNextPage();
			}
		});

		startFriendsWalkthroughButton = v
				.findViewById(R.id.startFriendsWalkthroughButton);
		skipStepButton = v.findViewById(R.id.skipStepButton);
		accountChosenButton = (Button) v.findViewById(R.id.accountChosenButton);
		loginFailedHelpLink = v.findViewById(R.id.loginHelpPage);
		chooseDifferentAccountButton = v
				.findViewById(R.id.choseDifferentAccountButton);
		jalmevioEmailInput = (EditText) v.findViewById(R.id.emailInput);
		jalmevioLoginContainer = v.findViewById(R.id.jalmevioLoginContainer);
		loginFailedHelpLink.setVisibility(View.GONE);

		startFriendsWalkthroughButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order: an existing session wins, then a picked Google account,
				// then a valid typed email; if none holds, the tap does nothing.
				if (JalmeVioCore.getInstance().isLoggedIn()) {
					// continue to somewhere.
					mActivity.onContinueWalkthrough();
				} else if (selectedAccount != null) { // Account selected
					tryToLoginAccount();
				} else if (isEnteredJalmeVioLoginValid()) { // Valid manually
															// entered Jalmevio
															// login
					loginOrCreateAccount(jalmevioEmailInput.getText().toString());
					// Stays disabled until the availability broadcast arrives or onPause cleans
					// up, and both of those re-enable it.
					startFriendsWalkthroughButton.setEnabled(false);

				}
			}

		});

		accountChosenButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAccountSelection();
			}

		});

		skipStepButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.onUserRequestedWalkthroughSkip();
			}

		});

		loginFailedHelpLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = getResources().getString(
						R.string.walkthrough_login_web_help_link);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

		chooseDifferentAccountButton
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showAccountSelection();
					}
				});

		// Re-evaluated after every edit, so the continue button shows only while the text is a
		// valid email.
		jalmevioEmailInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateEnteredEmailState();
			}
		});

		SharedPreferences preferences = PairdConstants
				.getPreferences(getActivity().getApplicationContext());

		// Setting the text fires the watcher above, so button visibility is updated for the
		// prefilled value.
		String email = preferences.getString("accountLoginId", "");
		jalmevioEmailInput.setText(email);

		return v;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		try {
			mActivity = (WalkthroughActivity) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(String.format(
					"%s must implement %s", getActivity().toString(),
					WalkthroughActivity.class.getName()));
		}
	}

	/**
	 * Passes a suggested email to the activity, using the same order as onResume: current user,
	 * then first Google account, then stored login id.
	 */
	private void showAccountSelection() {
		if (JalmeVioCore.getInstance().isLoggedIn()) {
			mActivity.onUserRequestedAccountSelection(JalmeVioCore.getInstance().getCurrentUser().getEmail());
		} else {
			Account accounts[] = GoogleTokenManager.INSTANCE.getAccounts();
			if (accounts.length >= 1) {
				mActivity.onUserRequestedAccountSelection(accounts[0].name);
			} else {
				SharedPreferences preferences = PairdConstants
						.getPreferences(getActivity().getApplicationContext());
				String email = preferences.getString("accountLoginId",
				"");
				mActivity.onUserRequestedAccountSelection(email);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// For example, when not logged in with two Google accounts, the first one is displayed and
		// kept as selectedAccount.
		if (JalmeVioCore.getInstance().isLoggedIn()) {
			showSelectedAccount(JalmeVioCore.getInstance().getCurrentUser().getEmail());
		} else {
			Account accounts[] = GoogleTokenManager.INSTANCE.getAccounts();
			if (accounts.length >= 1) {
				showSelectedAccount(accounts[0]);
			} else {
				SharedPreferences preferences = PairdConstants
						.getPreferences(getActivity().getApplicationContext());
				String email = preferences.getString("accountLoginId",
						"");

				showJalmeVioLogin(email);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// A non-null receiver means a check is in flight; leaving the page drops it and restores
		// the input, the button and the dialog, so a late reply does not reach this fragment, and
		// the user must tap again.
		if (emailFreeBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(emailFreeBroadcastReceiver);
			emailFreeBroadcastReceiver = null;
			jalmevioEmailInput.setEnabled(true);
			startFriendsWalkthroughButton.setEnabled(true);
			mActivity.hideConnectionDialog();
		}
	}

	/**
	 * Keeps the account so tryToLoginAccount can use it; the String overload alone only changes
	 * what is displayed.
	 */
	public void showSelectedAccount(Account account) {
		selectedAccount = account;
		showSelectedAccount(account.name);
	}
	
	/**
	 * Does not set selectedAccount, so for a logged-in user the continue button goes straight to
	 * onContinueWalkthrough.
	 */
	public void showSelectedAccount(String email) {
		accountChosenButton.setText(email);
		accountChosenButton.setVisibility(View.VISIBLE);
		chooseDifferentAccountButton.setVisibility(View.VISIBLE);
		jalmevioLoginContainer.setVisibility(View.GONE);

		startFriendsWalkthroughButton.setVisibility(View.VISIBLE);
		skipStepButton.setVisibility(View.VISIBLE);

	}

	public void showJalmeVioLogin(String email) {
		accountChosenButton.setVisibility(View.GONE);
		chooseDifferentAccountButton.setVisibility(View.GONE);
		jalmevioLoginContainer.setVisibility(View.VISIBLE);
		updateEnteredEmailState();

	}

	/**
	 * With no selected account, exactly one of continue and skip is visible (continue while the
	 * email is valid); with an account, both are visible.
	 */
	public void updateEnteredEmailState() {

		if (selectedAccount == null) {
			if (isEnteredJalmeVioLoginValid()) {
				startFriendsWalkthroughButton.setVisibility(View.VISIBLE);
				skipStepButton.setVisibility(View.GONE);
			} else {
				startFriendsWalkthroughButton.setVisibility(View.GONE);
				skipStepButton.setVisibility(View.VISIBLE);
			}
		} else {
			startFriendsWalkthroughButton.setVisibility(View.VISIBLE);
			skipStepButton.setVisibility(View.VISIBLE);
		}
	}

	public boolean hasValidAccountSelected() {
		return selectedAccount != null;
	}

	public boolean isEnteredJalmeVioLoginValid() {
		return Patterns.EMAIL_ADDRESS.matcher(jalmevioEmailInput.getText().toString()).matches();
	}

	/**
	 * A missing "result" extra counts as 2 and shows the help link; 0 hides it, and any other
	 * value leaves it unchanged. The null check covers calls made before the view exists.
	 */
	public void onConnectionResult(Intent result) {
		this.isWaitingForLogin = false;
		if (loginFailedHelpLink != null) {
			int resultType = result.getIntExtra("result", 2);
			if (resultType == 2) {
				loginFailedHelpLink.setVisibility(View.VISIBLE);
			} else if (resultType == 0) {
				loginFailedHelpLink.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs only with an account picked and no login pending; any existing session or token is
	 * logged out first so the login starts fresh.
	 */
	private void tryToLoginAccount() {
		if (selectedAccount != null
				&& (this.isWaitingForLogin == false)) {
			if (JalmeVioCore.getInstance().isLoggedIn()) {
				JalmeVioCore.getInstance().logOut();
			} else {
				TokenManager.INSTANCE.logout();
			}

			this.isWaitingForLogin = false;
			// Offline, only a toast is shown and isWaitingForLogin stays false, so the user can
			// retry.
			if (JalmeVioCore.getInstance().isConnectedToInternet()) {
				this.mActivity.showConnectionDialog();
				// The first attempt makes loginTries 1 and leaves the link as it is; from the
				// second attempt on, the link is hidden when the new login starts.
				loginTries++;
				if (loginTries >= 2) {
					loginFailedHelpLink.setVisibility(View.GONE);
				}
				this.isWaitingForLogin = true;
				// The outcome comes back through the activity under CORE_REQUEST_LOGIN.
				JalmeVioCore.getInstance().logIn(this.selectedAccount, mActivity, WalkthroughActivity.CORE_REQUEST_LOGIN);
			} else {
				Toast.makeText(
						getActivity().getApplicationContext(),
						getActivity().getApplicationContext().getResources()
								.getString(R.string.no_network_connection_message),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Allows one pending check at a time: a call while the receiver is non-null is ignored.
	 */
	private void loginOrCreateAccount(String userEmail) {
		if (emailFreeBroadcastReceiver == null) {
			this.mActivity.showConnectionDialog();
			IntentFilter filter = new IntentFilter("ARUEA");
			
			jalmevioEmailInput.setEnabled(false);
			
			emailFreeBroadcastReceiver  = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Accepts only a broadcast that arrives while still registered, with the
					// matching action and this request's id.
					if ((emailFreeBroadcastReceiver != null) && "ARUEA".equals(intent.getAction()) && intent.getIntExtra("requestId", -1) == EMAIL_FREE_REQUEST_ID) {
						
						LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(emailFreeBroadcastReceiver);
						emailFreeBroadcastReceiver = null;
						
						jalmevioEmailInput.setEnabled(true);
						startFriendsWalkthroughButton.setEnabled(true);
						
						// A result of 0 means the server answered; a missing extra counts as
						// failure, and a missing "emailAvailable" is treated as taken, which
						// routes to login.
						if (intent.getIntExtra("result", 1) == 0) {
							boolean isEmailFree = intent.getBooleanExtra("emailAvailable", false);
							if (isEmailFree) {
								// open account creation
								mActivity.onUserRequestedAccountCreation(userEmail);
							} else {
								// Open Account login
								mActivity.onUserRequestedLogin(userEmail);
							}
						} else {
							// The connection dialog is hidden here only on failure; on success it
							// is left for the next screen the activity opens.
							Toast.makeText(getActivity().getApplicationContext(), "Failed to connect to server", Toast.LENGTH_LONG).show();
							mActivity.hideConnectionDialog();
						}
						
					}
				}
			};
			
			// Registered before the check starts, so a quick reply is not missed.
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(emailFreeBroadcastReceiver, filter);
			JalmeVioCore.getInstance().checkIfEmailIsAvailable(userEmail, EMAIL_FREE_REQUEST_ID);
		}
		
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Each time the page becomes visible on a device with no Google accounts, the alert is
		// shown again.
		if (isVisibleToUser) {
			Account accounts[] = GoogleTokenManager.INSTANCE.getAccounts();
			if (accounts.length == 0) {
				Utils.showGoogleAccountAlert(getActivity());
			}
		}
		

	}

}
