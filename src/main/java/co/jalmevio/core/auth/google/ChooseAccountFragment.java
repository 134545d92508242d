/*
 * Shows a dialog that lists the device's Google accounts by name, with a final "create account"
 * row. The row index the user taps goes to the host activity's listener (if it has one) and to
 * GoogleTokenManager.onChooseAccount, together with the request id stored in the fragment's
 * arguments. The manager then picks an existing account or starts account creation. Cancelling the
 * dialog, by the negative button or by back or tapping outside, logs the user out through
 * JalmeVioCore and reports onCancel to the listener.
 */
package co.jalmevio.core.auth.google;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ChooseAccountFragment extends DialogFragment {

	/**
	 * Key under which the factory stores the request id; onCreateDialog reads it back with a
	 * default of 0.
	 */
	public static final String ARGUMENT_REQUEST_ID = "requestId";
	public interface ChooseAccountDialogListener {
		public void onChooseAccount(ChooseAccountFragment dialog, int which);

		public void onCancel(ChooseAccountFragment dialog);
	}
	private int requestId;

	/**
	 * Refilled on every onCreateDialog so that adapter row positions line up with account
	 * positions; the manager maps the tapped index against its own getAccounts() call, so both
	 * lists must come back in the same order.
	 */
	LinkedList<Account> accounts = new LinkedList<Account>();
	ChooseAccountDialogListener listener = null;

	/**
	 * The request id travels in the arguments bundle rather than a field, so it is still there
	 * when the framework re-creates the fragment and calls onCreateDialog again.
	 */
	public static final ChooseAccountFragment createChoseAccountFragment(int requestId) {
		ChooseAccountFragment ret = new ChooseAccountFragment();
		Bundle b = new Bundle();
		b.putInt(ARGUMENT_REQUEST_ID, requestId);
		ret.setArguments(b);
		return ret;
	}
	

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Bundle b = this.getArguments();
		requestId = b.getInt(ARGUMENT_REQUEST_ID, 0);
		// Clearing first keeps a re-created dialog from listing each account twice.
		accounts.clear();
		List<Account> accountsArray = Arrays.asList(GoogleTokenManager.INSTANCE.getAccounts());

		accounts.addAll(accountsArray);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.fragment_select_account, R.id.accountName, initAccountsNamesList(accounts));

		return new AlertDialog.Builder(getActivity())
				.setCancelable(true)
				.setTitle(getResources().getString(R.string.choose_account))
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Send the chosen item back to the host activity
						if (listener != null) {
							listener.onChooseAccount(ChooseAccountFragment.this, which);
						}

						// Called even when there is no listener; with two accounts, tapping the
						// third row gives which == 2, which the manager treats as "create a new
						// account".
						GoogleTokenManager.INSTANCE.onChooseAccount(which, requestId, getActivity());						
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Send the negative button event back to the host activity
						if (listener != null) {
							listener.onCancel(ChooseAccountFragment.this);							
						}
						// The negative button does a full logout, not just a dismiss, so the
						// stored account name and tokens are cleared.
						JalmeVioCore.getInstance().logOut();
						dialog.dismiss();
					}
				})
				
				.create();
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Use the host activity as listener only if it implements the callback interface
		Activity act = getActivity();
		// Uses getActivity() rather than the passed context; a host that does not implement the
		// interface leaves listener null, and clicks still reach the manager.
		if((act instanceof ChooseAccountDialogListener)) {
			listener = (ChooseAccountDialogListener) act;
		}
	}

	public String[] initAccountsNamesList(List<Account> accounts) {
		String[] accountsNames = null;

		int i = 0;
		// One slot more than the account count for the trailing create entry; with no accounts the
		// array has length 1 and holds only that entry.
		accountsNames = new String[accounts.size() + 1];

		for (Account account : accounts) {
			accountsNames[i] = account.name;
			i++;
		}
		// Last entry offers creating a new account
		accountsNames[accounts.size()] = getResources().getString(R.string.create_account);

		return accountsNames;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		// Send the negative button event back to the host activity
		super.onCancel(dialog);
		// Back or outside-touch cancellation has the same effect as the negative button: logout,
		// then listener notification.
		JalmeVioCore.getInstance().logOut();
		dialog.dismiss();
		if (listener != null) {
			listener.onCancel(ChooseAccountFragment.this);							
		}
		
	}

}
