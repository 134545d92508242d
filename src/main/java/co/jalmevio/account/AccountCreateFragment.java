/*
 * Collects an email, a name and a password for a new account. The confirm button is enabled only
 * while all three are valid and no request is pending. Tapping confirm opens AccountConfirmDialog;
 * only when the dialog reports a free address does createAccount store the credentials, lock the
 * form, show the owner's loading dialog and send a create request tagged with a request id. A
 * matching reply unlocks the form, and on success it passes email and password to
 * AccountActivity.onAccountCreated. Pausing the fragment stops waiting for the reply.
 */
package co.jalmevio.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.utils.Utils;

public class AccountCreateFragment extends AccountFragment{
	public static final String ARGUMENT_EMAIL = "email";
	public static final String ARGUMENT_NAME = "name";
	public static final String ARGUMENT_PASSWORD = "password";

	/**
	 * Replies on the same action that carry a different requestId are ignored.
	 */
	private static final int CREATE_USER_REQUEST_ID = 51352;

	/**
	 * Non-null exactly while a create request is pending; updateConfirmButton keeps the button
	 * disabled during that time, and the receiver compares itself against this field.
	 */
	private BroadcastReceiver createUserReceiver;

	private View rootView;
	private EditText emailInput;
	private EditText nameInput;
	private EditText passwordInput;
	private View confirmButton;

	public static AccountCreateFragment createFragment(String defaultEmail)
	{
		AccountCreateFragment fragment = new AccountCreateFragment();
		
		Bundle arguments = new Bundle();
		arguments.putString(ARGUMENT_EMAIL, defaultEmail);
		fragment.setArguments(arguments);
		
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.account_create_fragment, container, false);

		emailInput = (EditText)rootView.findViewById(R.id.emailInput);
		nameInput = (EditText)rootView.findViewById(R.id.nameInput);
		passwordInput = (EditText)rootView.findViewById(R.id.passwordInput);
		confirmButton = rootView.findViewById(R.id.buttonConfirm);

		// Saved state uses the same keys as the arguments, so both bundles are read the same way;
		// the arguments supply only the email, so name and password are filled only when state was
		// saved.
		Bundle argumentBundle = (savedInstanceState != null) ? savedInstanceState : getArguments();

		String restoredEmail = argumentBundle.getString(ARGUMENT_EMAIL);
		String restoredPassword = argumentBundle.getString(ARGUMENT_PASSWORD);
		String restoredName = argumentBundle.getString(ARGUMENT_NAME);

		emailInput.setText(restoredEmail);
		nameInput.setText(restoredName);
		passwordInput.setText(restoredPassword);

		confirmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The account is not created here; creation waits until the dialog confirms a free
				// address through onUserConfirmedEmail.
				AccountConfirmDialog dialog = AccountConfirmDialog.createDialog(AccountCreateFragment.this, emailInput.getText().toString());
				dialog.show(getFragmentManager(), "");
			}
		});

		TextWatcher inputTextWatcher = new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s)
			{
				updateConfirmButton();
			}
		};

		// A single watcher on all three fields re-checks the button after any edit.
		emailInput.addTextChangedListener(inputTextWatcher);
		nameInput.addTextChangedListener(inputTextWatcher);
		passwordInput.addTextChangedListener(inputTextWatcher);

		// Sets the initial button state for text that was prefilled or restored.
		updateConfirmButton();

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);

		outState.putString(ARGUMENT_EMAIL, emailInput.getText().toString());
		outState.putString(ARGUMENT_NAME, nameInput.getText().toString());
		outState.putString(ARGUMENT_PASSWORD, passwordInput.getText().toString());
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		
		// With a request in flight, the fragment stops listening and restores the form; the reply
		// to that request then never reaches the activity.
		if (createUserReceiver != null)
		{
			unregisterCreateUserReceiver();
			emailInput.setEnabled(true);
			nameInput.setEnabled(true);
			passwordInput.setEnabled(true);
			getOwnerActivity().hideLoadingDialog();
		}
	}

	/**
	 * Called by AccountConfirmDialog with the confirmed address; the password is read from the
	 * field at this point.
	 */
	public void onUserConfirmedEmail(String email)
	{
		createAccount(email, passwordInput.getText().toString());
	}

	private void registerCreateUserReceiver(BroadcastReceiver receiver)
	{
		// Assigned before registering, so the receiver's identity check already holds for its
		// first delivery.
		createUserReceiver = receiver;
		IntentFilter filter = new IntentFilter("ARUC");
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, filter);
	}

	private void unregisterCreateUserReceiver()
	{
		if (createUserReceiver != null)
		{
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(createUserReceiver);
			createUserReceiver = null;
		}
	}

	private void createAccount(final String email, final String password)
	{
		getOwnerActivity().showLoadingDialog();

		{ /* Remember the credentials in the app preferences */
			// apply writes in the background, and the values stay stored whatever result the
			// request later gets.
			SharedPreferences prefs = PairdConstants.getPreferences(getActivity().getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("accountLoginId", email);
			editor.putString("accountPassword", password);
			editor.apply();
		}

		// The fields stay locked until the receiver or onPause unlocks them.
		emailInput.setEnabled(false);
		nameInput.setEnabled(false);
		passwordInput.setEnabled(false);

		// Drops any receiver from an earlier request, so only this request's reply is acted on.
		unregisterCreateUserReceiver();

		BroadcastReceiver receiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (!"ARUC".equals(intent.getAction()))
					return;

				// Ignores a reply delivered to a receiver that a newer request has replaced.
				if (createUserReceiver != this)
					return;

				if (intent.getIntExtra("requestId", -1) != CREATE_USER_REQUEST_ID)
					return;

				emailInput.setEnabled(true);
				nameInput.setEnabled(true);
				passwordInput.setEnabled(true);

				getOwnerActivity().hideLoadingDialog();

				// Unregistering must come before updateConfirmButton, because the button stays
				// disabled while createUserReceiver is non-null.
				unregisterCreateUserReceiver();
				updateConfirmButton();
				// A missing result defaults to 1 and shows the error toast; only a result of 0
				// moves on to validation.
				int result = intent.getIntExtra("result", 1);

				if (result == 0)
					getOwnerActivity().onAccountCreated(email, password);
				else
					Toast.makeText(getActivity().getApplicationContext(), R.string.account_error_create_user, Toast.LENGTH_LONG).show();
			}
		};

		registerCreateUserReceiver(receiver);

		// Sent after the receiver is registered, so an immediate reply is still caught.
		JalmeVioCore.getInstance().createJalmeVioUser(emailInput.getText().toString(), passwordInput.getText().toString(), nameInput.getText().toString(), CREATE_USER_REQUEST_ID);

	}

	private boolean isInputValid()
	{
		boolean isEmailValid = Patterns.EMAIL_ADDRESS.matcher(emailInput.getText()).matches();
		// A name made only of spaces, such as "   ", fails; the password must be at least
		// MIN_PASSWORD_LENGTH characters long.
		boolean isNameValid = !Utils.isEmptyOrWhitespace(nameInput.getText().toString());
		boolean isPasswordValid = (passwordInput.getText().toString().length() >= PairdConstants.MIN_PASSWORD_LENGTH);

		return (isEmailValid && isNameValid && isPasswordValid);
	}

	private void updateConfirmButton()
	{
		if (isInputValid() && createUserReceiver == null)
			confirmButton.setEnabled(true);
		else
			confirmButton.setEnabled(false);
	}
}
