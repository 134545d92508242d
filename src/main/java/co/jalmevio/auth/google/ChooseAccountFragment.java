/*
 * Shows a dialog listing the device's Google accounts plus a final create-account row, and passes
 * the user's pick to GoogleTokenManager together with the request id given at creation. The
 * request id travels in the fragment arguments, so it survives the fragment being recreated. A
 * host activity that implements ChooseAccountDialogListener is told of both the choice and the
 * cancellation. Cancelling, by the negative button or by back, logs the user out through
 * JalmeVioCore.
 */
package co.jalmevio.auth.google;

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

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ChooseAccountFragment extends DialogFragment {

    /**
     * Refilled on every onCreateDialog, so its order matches the row positions the click listener
     * reports.
     */
    LinkedList<Account> accounts = new LinkedList<Account>();
    ChooseAccountDialogListener listener = null;
    public static final String ARGUMENT_REQUEST_ID = "requestId";
    private int requestId;

    /**
     * Use this factory rather than the constructor, since onCreateDialog reads the request id from
     * the arguments bundle it sets.
     */
    public static final ChooseAccountFragment createChoseAccountFragment(int requestId) {
        ChooseAccountFragment fragment = new ChooseAccountFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARGUMENT_REQUEST_ID, requestId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Falls back to 0 if the argument is missing.
        requestId = getArguments().getInt(ARGUMENT_REQUEST_ID,0);
        accounts.clear();
        // onChooseAccount calls getAccounts again and indexes that fresh array, so a row position
        // points to the right account only while the device accounts stay the same.
        List<Account> accountsArray = Arrays.asList(GoogleTokenManager.INSTANCE.getAccounts());
        accounts.addAll(accountsArray);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.fragment_select_account,
                R.id.accountName,
                initAccountsNamesList(accounts));

        return new AlertDialog.Builder(getActivity())
                                .setCancelable(true)
                                .setTitle(getResources().getString(R.string.choose_account))
                                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (listener != null)
                                            listener.onChooseAccount(ChooseAccountFragment.this, which);
                                        // which is the row position: below the account count it
                                        // selects that account, and the extra last row leads
                                        // GoogleTokenManager to start account creation. With two
                                        // accounts, rows 0 and 1 select and row 2 creates.
                                        GoogleTokenManager.INSTANCE.onChooseAccount(which, requestId, getActivity());
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (listener != null)
                                                    listener.onCancel(ChooseAccountFragment.this);
                                                // A negative-button click dismisses the dialog
                                                // without calling onCancel, so the logout is
                                                // repeated here.
                                                JalmeVioCore.getInstance().logOut();
                                                dialog.dismiss();
                                            }
                                        }
                                )
                                .create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is set only when the host implements the interface; otherwise only
        // GoogleTokenManager hears about the choice.
        if (activity instanceof ChooseAccountDialogListener)
            listener = (ChooseAccountDialogListener) activity;
    }

    /**
     * Leaves one extra slot at the end for the create-account label. With three accounts the array
     * has four entries and the label sits at index 3, the row that triggers account creation.
     */
    public String[] initAccountsNamesList(List<Account> accounts) {
        int count = 0;
        String[] accountsNames = new String[accounts.size() + 1];
        for (Account currentAccount : accounts) {
            accountsNames[count] = currentAccount.name;
            count++;
        }
        accountsNames[accounts.size()] = getResources().getString(R.string.create_account);
        return accountsNames;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        JalmeVioCore.getInstance().logOut();
        dialog.dismiss();
        if (listener != null)
            listener.onCancel(this);
    }

    public static interface ChooseAccountDialogListener {
        void onCancel(ChooseAccountFragment fragment);
        void onChooseAccount(ChooseAccountFragment fragment, int which);
    }
}
