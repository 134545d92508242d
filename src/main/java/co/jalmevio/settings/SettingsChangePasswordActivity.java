/*
 * Lets the user change their password. Three text watchers keep the submit button enabled only
 * while both passwords meet the minimum length and the new password matches its confirmation.
 * Pressing the button shows a progress dialog, registers a local broadcast receiver and asks the
 * core singleton to change the password with a fixed request id. The receiver ignores broadcasts
 * that carry another id. On the ARUPC reply it unregisters itself, shows a success or error toast
 * and hides the dialog; on success it also closes the screen. The receiver field also acts as an
 * in-flight marker that blocks a second request.
 */
package co.jalmevio.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;

public class SettingsChangePasswordActivity extends Activity {

	/**
	 * Sent with the request and matched against the requestId extra, so replies to other requests
	 * are ignored.
	 */
	private static final int CHANGE_PASSWORD_REQUEST_ID = 5134;

	@SuppressWarnings("unused")
	private static final String TAG = SettingsChangePasswordActivity.class.getSimpleName();

	private ProgressDialog progressDialog;
	/**
	 * Non-null while a request is pending; it is set before registering and cleared when the ARUPC
	 * reply arrives or the activity is destroyed.
	 */
	private BroadcastReceiver passwordChangeBroadcastReceiver = null;

	private EditText oldPasswordInput;
	private EditText newPasswordInput;
	private EditText newPasswordConfirmationInput;

	private View changePasswordButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_change_password_activity);

		setupLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Recomputes the button state from whatever text the fields hold when the screen comes
		// back.
		updateButtons();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregistering on destroy drops any pending reply. Because the field is reset to null, the
		// button can start a new request afterwards.
		if (passwordChangeBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(getApplicationContext())
					.unregisterReceiver(passwordChangeBroadcastReceiver);
			passwordChangeBroadcastReceiver = null;
		}
	}

	private void setupLayout() {
		oldPasswordInput = (EditText) findViewById(R.id.oldPasswordInput);
		newPasswordInput = (EditText) findViewById(R.id.newPasswordInput);
		newPasswordConfirmationInput = (EditText) findViewById(R.id.newPasswordConfirmationInput);
		changePasswordButton = findViewById(R.id.loginButton);

		// Each of the three watchers reacts only after text changes and reruns updateButtons, so
		// the button follows every edit.
		oldPasswordInput.addTextChangedListener(new TextWatcher() {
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
				updateButtons();
			}
		});

		newPasswordInput.addTextChangedListener(new TextWatcher() {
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
				updateButtons();
			}
		});

		newPasswordConfirmationInput
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						updateButtons();
					}
				});

		changePasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second tap while a request is pending does nothing, because the receiver field
				// is still set.
				if (passwordChangeBroadcastReceiver == null) {
					showLoadingDialog();

					// Hide the keyboard
					InputMethodManager imm = (InputMethodManager) v
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							newPasswordInput.getWindowToken(), 0);

					// Listens for both ARLI and ARUPC, but only ARUPC is acted on; a matching ARLI
					// broadcast passes the id check and then does nothing.
					IntentFilter filter = new IntentFilter("ARLI");
					filter.addAction("ARUPC");

					final String oldPassword = oldPasswordInput.getText()
							.toString();
					final String newPassword = newPasswordInput.getText()
							.toString();

					passwordChangeBroadcastReceiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							// Drops a delivery that arrives after the receiver was cleared.
							if (passwordChangeBroadcastReceiver == null)
								return;

							if (intent.getIntExtra("requestId", -1) != CHANGE_PASSWORD_REQUEST_ID)
								return;

							if ("ARUPC".equals(intent.getAction())) {
								if (passwordChangeBroadcastReceiver != null) {
									LocalBroadcastManager
											.getInstance(
													getApplicationContext())
											.unregisterReceiver(
													passwordChangeBroadcastReceiver);
									passwordChangeBroadcastReceiver = null;
								}

								// A missing result defaults to 1 and counts as a failure; only 0
								// means success.
								int result = intent.getIntExtra("result", 1);

								if (result == 0) {
									Toast.makeText(
											getApplicationContext(),
											R.string.account_new_password_success,
											Toast.LENGTH_LONG).show();

									finish();
								} else {
									// errorType 1 shows the invalid-password message; any other
									// value, including a missing extra that reads as 0, shows the
									// server-unreachable message.
									int errorType = intent.getIntExtra("errorType", 0);

									if (errorType == 1) {
										Toast.makeText(
												getApplicationContext(),
												R.string.account_password_invalid,
												Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(
												getApplicationContext(),
												R.string.unable_to_contact_server,
												Toast.LENGTH_LONG).show();
									}
								}

								hideLoadingDialog();
							}
						}
					};

					// The receiver is registered before changePassword is called, so a reply can
					// never arrive with no receiver in place.
					LocalBroadcastManager.getInstance(getApplicationContext())
							.registerReceiver(passwordChangeBroadcastReceiver,
									filter);

					JalmeVioCore.getInstance().changePassword(oldPassword,
							newPassword, CHANGE_PASSWORD_REQUEST_ID);
				}
			}
		});
	}

	private void updateButtons() {
		String oldPassword = oldPasswordInput.getText().toString();
		String newPassword = newPasswordInput.getText().toString();
		String newPasswordConfirmation = newPasswordConfirmationInput.getText()
				.toString();

		boolean passwordsValid = true;

		// The confirmation is not length-checked itself; it must equal the new password, so
		// "secret1" against "secret2" disables the button whatever the lengths.
		if (oldPassword.length() < PairdConstants.MIN_PASSWORD_LENGTH || newPassword.length() < PairdConstants.MIN_PASSWORD_LENGTH
				|| !newPassword.equals(newPasswordConfirmation)) {
			passwordsValid = false;
		}

		changePasswordButton.setEnabled(passwordsValid);
	}

	public void showLoadingDialog() {
		// Reuses a dialog that is already showing instead of stacking a second one.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, "", getResources()
					.getString(R.string.waiting_for_server));
			progressDialog.getWindow().setGravity(Gravity.CENTER);
		}
	}

	public void hideLoadingDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void finish() {
		super.finish();

		// Every close, including the one after success, plays the left/right slide animation.
		overridePendingTransition(R.anim.intro_from_left, R.anim.outro_to_right);
	}
}
