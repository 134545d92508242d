/*
 * Asks the user to confirm the email address for a new account, then checks with the server
 * whether that address is free before creation goes ahead. Tapping OK registers a local broadcast
 * receiver and sends an availability check tagged with a request id. A reply with result 0 and a
 * free address hands the address to the owning AccountCreateFragment; a taken address closes the
 * dialog and opens the login screen for it. Any other result shows a toast and keeps the dialog
 * open. Pausing the dialog drops the receiver and dismisses the dialog.
 */
package co.jalmevio.account;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.dialogs.DialogHelper;

public class AccountConfirmDialog extends DialogFragment implements View.OnClickListener
{
	public static final String ARGUMENT_EMAIL = "email";
	/**
	 * Tags the availability check so that replies carrying another requestId on the same action
	 * are ignored.
	 */
	private static final int EMAIL_FREE_REQUEST_ID = 61214;

	protected ProgressDialog progressDialog = null;

	/**
	 * Kept in a field rather than in the arguments bundle, so it is null if the framework
	 * recreates the dialog; the receiver checks for null before calling it.
	 */
	private AccountCreateFragment owner = null;

	private EditText emailInput = null;
	private View confirmButton = null;

	/**
	 * Non-null only while an availability check is pending; both a received reply and onPause
	 * clear it.
	 */
	private BroadcastReceiver emailFreeBroadcastReceiver = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.account_user_info_confirm_dialog);

		emailInput = (EditText)dialog.findViewById(R.id.emailInput);

		// Prefers saved state over the creation arguments; the email is read under ARGUMENT_EMAIL
		// from whichever bundle is used.
		Bundle argumentBundle = (savedInstanceState != null) ? savedInstanceState : getArguments();
		emailInput.setText(argumentBundle.getString(ARGUMENT_EMAIL));

		View menuButtons[] = DialogHelper.setupButtons(dialog, R.id.buttons,
				new DialogHelper.ButtonInfo(R.string.ok, this).setId(R.id.confirm),
				new DialogHelper.ButtonInfo(R.string.cancel, this).setId(R.id.cancel));

		// The first returned view is kept as the confirm button that updateConfirmButton enables
		// and disables.
		confirmButton = menuButtons[0];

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

		emailInput.addTextChangedListener(inputTextWatcher);

		return dialog;
	}

	public static AccountConfirmDialog createDialog(AccountCreateFragment owner, String defaultEmail)
	{
		AccountConfirmDialog dialog = new AccountConfirmDialog();
		dialog.owner = owner;

		Bundle arguments = new Bundle();
		arguments.putString(ARGUMENT_EMAIL, defaultEmail);
		dialog.setArguments(arguments);

		return dialog;
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		
		// Because the receiver is dropped here, a reply that arrives after the dialog leaves the
		// foreground is ignored and the user has to confirm again.
		if (emailFreeBroadcastReceiver != null)
		{
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(emailFreeBroadcastReceiver);
			emailFreeBroadcastReceiver = null;
		}
		
		dismiss();
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
			case R.id.cancel:
			{
				dismiss();
				break;
			}

			case R.id.confirm:
			{
				InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
				
				// Removes the receiver from any earlier tap, so only the newest check is listened
				// for.
				if (emailFreeBroadcastReceiver != null)
					LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(emailFreeBroadcastReceiver);

				emailFreeBroadcastReceiver = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						// The null check discards a delivery that was already queued when the
						// receiver was cleared.
						if (emailFreeBroadcastReceiver == null || !"ARUEA".equals(intent.getAction()))
							return;
						
						if (intent.getIntExtra("requestId", -1) != EMAIL_FREE_REQUEST_ID)
							return;
						
						LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(this);
						emailFreeBroadcastReceiver = null;
						
						// A missing result defaults to 1, which counts as a failure: the toast is
						// shown and the dialog stays open.
						int result = intent.getIntExtra("result", 1);
						if (result == 0)
						{
							boolean isEmailFree = intent.getBooleanExtra("emailAvailable", false);
							if (isEmailFree)
							{
								if (owner != null)
									owner.onUserConfirmedEmail(emailInput.getText().toString());
								
								dismiss();
							}
							else
							{
								// The address is already registered, so offer to log in with it instead
								dismiss();
								Intent loginIntent = AccountActivity.getShowAccountLoginIntent(context, emailInput.getText().toString());
								startActivityForResult(loginIntent, 202);
							}
						}
						else
							Toast.makeText(getActivity().getApplicationContext(), R.string.unable_to_contact_server, Toast.LENGTH_LONG).show();
					}
				};

				// Registered before the check is sent, so a fast reply cannot arrive without a
				// listener.
				IntentFilter filter = new IntentFilter("ARUEA");
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(emailFreeBroadcastReceiver, filter);
				
				JalmeVioCore.getInstance().checkIfEmailIsAvailable(emailInput.getText().toString(), EMAIL_FREE_REQUEST_ID);
				
				break;
			}
		}
	}

	private void updateConfirmButton()
	{
		if (!isEmailValid())
		{
			// Disabling also greys the button label, because the enabled state alone may not
			// change its look.
			confirmButton.setEnabled(false);
			((TextView)confirmButton.findViewById(R.id.buttonContent)).setTextColor(confirmButton.getContext().getResources().getColor(R.color.button_disabled));
		}
		else
		{
			confirmButton.setEnabled(true);
			((TextView)confirmButton.findViewById(R.id.buttonContent)).setTextColor(confirmButton.getContext().getResources().getColor(R.color.dialog_button_text));
		}
	}

	private boolean isEmailValid()
	{
		return Patterns.EMAIL_ADDRESS.matcher(emailInput.getText()).matches();
	}
}
