/*
 * Builds a cancelable dialog whose rows are the Google account names from JalmeVioCore followed by
 * one create-account row, so a tapped index equal to the number of accounts means the extra row.
 * The request id is stored in the fragment arguments by the factory method and read back in
 * onCreateDialog, then passed with the tapped index to JalmeVioCore.onChooseAccount. Both the
 * negative button and a back or outside-touch cancel log the user out.
 */
package co.jalmevio.auth;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;

import java.util.LinkedList;
import java.util.List;

/**
 * Dialog listing the device's Google accounts plus a final "create account" row. Picks and cancels
 * go to the host activity if it implements the listener, and always to JalmeVioCore.
 */
public class ChooseAccountFragment extends DialogFragment {

	public static final String ARGUMENT_REQUEST_ID = "requestId";
	private int requestId;

    LinkedList<Account> accounts = new LinkedList<Account>();
    /**
     * Use this factory instead of the constructor: the request id goes into the arguments bundle,
     * which Android keeps when it re-creates the fragment; onCreateDialog falls back to 0 if the
     * key is missing.
     */
    public static final ChooseAccountFragment createChoseAccountFragment(int requestId) {
    	ChooseAccountFragment chooseAccountFragment = new ChooseAccountFragment();
    	Bundle arguments = new Bundle();
    	arguments.putInt(ARGUMENT_REQUEST_ID, requestId);
    	chooseAccountFragment.setArguments(arguments);
    	return chooseAccountFragment;
    }
    
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

    	requestId = getArguments().getInt(ARGUMENT_REQUEST_ID, 0);
    			
    	// The list is a field, and onCreateDialog can run again on the same instance, so it is
    	// emptied first to avoid listing accounts twice.
    	accounts.clear();
    	accounts.addAll(JalmeVioCore.getInstance().getGoogleAccounts());
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.fragment_select_account, R.id.accountName, initAccountsNamesList(accounts));
        
        return new AlertDialog.Builder(getActivity())
            .setCancelable(true)
            .setTitle(getResources().getString(R.string.choose_account))
            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	if (listener != null) {
                		// which is the adapter position: 0 to n-1 for the n accounts, and n for
                		// the create-account row.
                		listener.onChooseAccount(ChooseAccountFragment.this, which);
                	}
                	JalmeVioCore.getInstance().onChooseAccount(which, requestId, getActivity());
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
                		listener.onCancel(ChooseAccountFragment.this);
                	}
					// Declining logs out. Here the listener hears first and logout follows;
					// onCancel below does it the other way round.
					JalmeVioCore.getInstance().logOut();
					dialog.dismiss();
				}
			}).create();
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	if (activity instanceof ChooseAccountDialogListener) {
    		listener = (ChooseAccountDialogListener) activity;
    	}
    }

    /**
     * Returns an array one longer than the list, e.g. two accounts give [name0, name1, create], so
     * index 2 is the create row; an empty list gives only the create row.
     */
    public String[] initAccountsNamesList(List<Account> accounts) {

        String[] accountsNames = new String[accounts.size() + 1];
        int i = 0;
        for (Account account : accounts) {
            accountsNames[i] = account.name;
            i++;
        }

        accountsNames[accounts.size()] = getResources().getString(R.string.create_account);
        return accountsNames;
    }
    
    /**
     * Stays null unless the host activity implements the interface, which is why every call on it
     * is null-checked.
     */
    ChooseAccountDialogListener listener = null;
    
    public interface ChooseAccountDialogListener {
    	public void onChooseAccount(ChooseAccountFragment fragment, int accountId);
    	public void onCancel(ChooseAccountFragment fragment);
    }
    
	
	/**
	 * Runs when the dialog is cancelled rather than by a button, since it was built cancelable;
	 * logs out first, then tells the listener.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		JalmeVioCore.getInstance().logOut();
		dialog.dismiss();
		if (listener != null) {
			listener.onCancel(ChooseAccountFragment.this);
		}
	}
}
