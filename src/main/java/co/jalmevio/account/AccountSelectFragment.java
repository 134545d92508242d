/*
 * Lets the user pick one of the device's Google accounts or type an email address, then either
 * logs in with the chosen account or asks the core whether the typed address is free and passes
 * the outcome to the owner activity. The rows are rebuilt on each onResume by setupLayout, and
 * selectItem then applies the selection to them. The selection index, the typed text and the
 * selected account name are saved across recreation and matched again to the new rows. Each server
 * request registers a one-shot local broadcast receiver before calling the core, and that receiver
 * unregisters itself when its reply arrives.
 */
package co.jalmevio.account;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.auth.google.GoogleTokenManager;
import co.jalmevio.utils.LayoutUtils;
import co.jalmevio.utils.Utils;

import java.util.ArrayList;

public class AccountSelectFragment extends AccountFragment {

    /**
     * Key for the default address; setupLayout uses it to preselect a device account with that
     * exact name, or else to prefill the typed row.
     */
    public static final String ARGUMENT_EMAIL = "email";

    /**
     * Passed to the core with each request and compared with the reply's "requestId" extra, so
     * replies to other requests are ignored; EMAIL_FREE_REQUEST_ID is 61213.
     */
    private static final int LOGIN_REQUEST_ID = 61212, EMAIL_FREE_REQUEST_ID = LOGIN_REQUEST_ID + 1;

    private static final String STATE_SELECTED_ACCOUNT = "selectedAccount";
    private static final String STATE_SELECTED_ACCOUNT_NAME = "selectedAccountName", STATE_TYPED_EMAIL = "typedEmail";


    private View rootView;

    private View continueButton;
    /**
     * Device account rows go into the first container, and the single typed-address row goes into
     * the second.
     */
    private ViewGroup googleAccountItemContainer, jalmevioAccountItemContainer;


    /**
     * Non-null while a request of that kind is pending; the null checks before each request stop a
     * second tap from starting a duplicate request.
     */
    private BroadcastReceiver loginBroadcastReceiver = null, emailFreeBroadcastReceiver = null;

    /**
     * Device account rows come first in GoogleTokenManager order, and the typed row is always
     * last; each row's click listener holds its index in this list.
     */
    private ArrayList<AccountItem> items = new ArrayList<>();

    /**
     * Index into items, or -1 when no row is selected.
     */
    private int selectedItem = -1;

    /**
     * The selected account's name (null for the typed address row) and the typed address, kept
     * so both survive a rebuild of the rows.
     */
    private String selectedAccountName = null, typedEmail = null;


    /**
     * setupLayout reads ARGUMENT_EMAIL from getArguments(), so the fragment needs an argument
     * bundle such as the one built here.
     */
    public static AccountSelectFragment createFragment(String defaultEmail) {
        AccountSelectFragment fragment = new AccountSelectFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARGUMENT_EMAIL, defaultEmail);
        fragment.setArguments(arguments);
        return fragment;
    }

    public AccountSelectFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("KW", "ON CREATE VIEW");
        rootView = inflater.inflate(R.layout.account_select_fragment, container, false);
        continueButton = rootView.findViewById(R.id.buttonConfirm);

        googleAccountItemContainer = (ViewGroup) rootView.findViewById(R.id.googleAccountSelectList);
        jalmevioAccountItemContainer = (ViewGroup) rootView.findViewById(R.id.jalmevioAccountSelectList);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        // The restored index still refers to the old rows; setupLayout matches it to the rebuilt
        // list using the restored name.
        if (savedInstanceState != null) {
            Log.d("KW", "Saved instance state is not null");
            selectedItem = savedInstanceState.getInt(STATE_SELECTED_ACCOUNT, -1);
            selectedAccountName = savedInstanceState.getString(STATE_SELECTED_ACCOUNT_NAME);
            typedEmail = savedInstanceState.getString(STATE_TYPED_EMAIL);
        } else {
            Log.d("KW", "Saved instance state is null");
        }

        Log.d("KW", "\n\nOn Create View");

        printItems();

        return rootView;
    }


    /**
     * Clears and rebuilds every row from the device's current accounts, then works out
     * selectedItem from the kept selection, falling back to the argument address.
     */
    private void setupLayout(LayoutInflater inflater) {
        Account[] accounts = GoogleTokenManager.INSTANCE.getAccounts();

        String argEmail = getArguments().getString(ARGUMENT_EMAIL);
        Log.d("KW", "EMAIL ARGUMENT: " + argEmail);


        // Removing the old views first keeps each resume from adding a second copy of every row.
        jalmevioAccountItemContainer.removeAllViews();
        googleAccountItemContainer.removeAllViews();

        int selectedEmailIndex = -1;
        // This must run before items.clear(), because it reads the typed text and the selected
        // name from the old rows.
        rememberRows();
        items.clear();

        if (accounts.length > 0) {
            for (int i = 0; i < accounts.length; i++) {
                // Since items was just cleared and account rows come first, the index passed here
                // equals i, which lets selectedEmailIndex double as an index into items.
                items.add(createAccountItem(accounts[i], inflater, googleAccountItemContainer, items.size()));
                googleAccountItemContainer.addView(items.get(items.size() - 1).root);

                if (accounts[i].name.equals(argEmail)) {
                    selectedEmailIndex = i;
                }
            }
            googleAccountItemContainer.setVisibility(View.VISIBLE);
        } else {
            // With no device accounts, only the typed row is built and an alert is shown.
            Utils.showGoogleAccountAlert(getActivity());
        }

        // The row for a typed address keeps earlier text; otherwise it is prefilled with the
        // argument unless that is a device account.
        items.add(createEmailItem(typedEmail != null ? typedEmail : (selectedEmailIndex >= 0 ? null : argEmail), inflater, jalmevioAccountItemContainer, items.size()));
        jalmevioAccountItemContainer.addView(items.get(items.size() - 1).root);

        // A kept selection is matched to its row again, since rows may have moved.
        if (selectedItem >= 0) {
            // Example: a kept index with no kept name means the typed row, so it becomes the last
            // index. With kept name "b@x" and accounts [a@x, b@x], it becomes 1. If that account
            // is gone, it becomes -1. The loop does not break, so the last account with a
            // duplicate name wins.
            selectedItem = items.size() - 1;
            if (selectedAccountName != null) {
                selectedItem = -1;
                for (int i = 0; i < accounts.length; i++) {
                    if (accounts[i].name.equals(selectedAccountName)) {
                        selectedItem = i;
                    }
                }
            }
        }

        // Reached only when nothing was kept or the kept account is gone; the device account named
        // by the argument is then preselected.
        if (selectedItem == -1 && selectedEmailIndex >= 0) {
            selectedItem = selectedEmailIndex;
        }
    }

    /**
     * Only logs the rows around the superclass call.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d("KW", "\n\nActivity created");
        printItems();
        super.onActivityCreated(savedInstanceState);
        printItems();
    }

    /**
     * Only logs the rows around the superclass call.
     */
    @Override
    public void onStart() {
       Log.d("KW", "\n\nActivity onStart");
        printItems();
        super.onStart();
        printItems();
    }

    @Override
    public void onResume() {
        Log.d("KW", "\n\nActivity resume");
        printItems();
        super.onResume();


        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
        // Rebuilding on every resume picks up device accounts that were added or removed while
        // another screen was showing.
        setupLayout(inflater);
        // Applies check states and the continue button's state to the fresh rows; with -1, every
        // row is left unchecked and continue is disabled.
        selectItem(selectedItem);

        printItems();
    }


    /**
     * Debug logging of each row's address and radio label.
     */
    private void printItems() {
        for (AccountItem item : items)
            Log.d("KW", "item : " + item.email + ", radio: " + item.radioButton.getText().toString() + " ----------- item: " + item);
    }


    /**
     * A pending availability check is dropped here, so a reply that arrives later is never seen,
     * and its loading dialog is hidden. A pending login receiver is left registered until
     * onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (emailFreeBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(emailFreeBroadcastReceiver);
            emailFreeBroadcastReceiver = null;
            getOwnerActivity().hideLoadingDialog();
        }
    }

    /**
     * Unregisters a login receiver that is still waiting for its reply.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loginBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(loginBroadcastReceiver);
            loginBroadcastReceiver = null;
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The index is saved with the selected account name and the typed address. The rows
        // themselves are rebuilt in onResume, and the index is then matched to that new list.
        outState.putInt(STATE_SELECTED_ACCOUNT, selectedItem);
        // Refreshes the typed text and the selected name from the current rows before they are
        // written; with no rows, the values kept earlier are saved.
        rememberRows();
        outState.putString(STATE_SELECTED_ACCOUNT_NAME, selectedAccountName);
        outState.putString(STATE_TYPED_EMAIL, typedEmail);
        Log.d("KW", "Saving instance state");
    }

    /**
     * Copies the typed address (the email row is always last) and the selected account's name
     * from the current rows, if there are any.
     */
    private void rememberRows() {
        if (!items.isEmpty()) {
            typedEmail = items.get(items.size() - 1).email;
            // A selected typed row has a null account, so it saves a null name; setupLayout reads
            // that null as the typed row.
            selectedAccountName = selectedItem >= 0 && selectedItem < items.size() && items.get(selectedItem).account != null ? items.get(selectedItem).account.name : null;
        }
    }

    /**
     * Called after every edit of the typed row and at the end of selectItem. A device row always
     * enables continue. The typed row checks and enables its radio, and enables continue, only
     * while the address is valid. With no selection, continue is disabled.
     */
    private void onEmailChanged() {
        if (selectedItem >= 0) {
            if (items.get(selectedItem).account != null) {
                continueButton.setEnabled(true);
            } else {
                boolean emailValid = isInputEmailValid();
                items.get(selectedItem).radioButton.setChecked(emailValid);
                items.get(selectedItem).radioButton.setClickable(emailValid);
                items.get(selectedItem).radioButton.setEnabled(emailValid);
                continueButton.setEnabled(isInputEmailValid());
            }
        } else {
            continueButton.setEnabled(false);
        }
    }

    private boolean isInputEmailValid() {
        return !TextUtils.isEmpty(items.get(selectedItem).email) && android.util.Patterns.EMAIL_ADDRESS.matcher(items.get(selectedItem).email).matches();
    }

    /**
     * Does nothing if a check is already pending; otherwise it shows the loading dialog, disables
     * continue, registers the receiver and only then asks the core, so the reply cannot arrive
     * before anyone is listening.
     */
    private void checkIfEmailIsFree(String email) {
        if (emailFreeBroadcastReceiver == null) {
            getOwnerActivity().showLoadingDialog();

            IntentFilter filter = new IntentFilter("ARUEA");

            continueButton.setEnabled(false);
            final String userEmail = email;

            emailFreeBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // The field is null once onPause has unregistered this receiver, so a
                    // broadcast still in flight is ignored.
                    if (emailFreeBroadcastReceiver != null) {
                        if ("ARUEA".equals(intent.getAction()) && intent.getIntExtra("requestId", -1) == EMAIL_FREE_REQUEST_ID) {
                            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(this);
                            // Clearing the field lets a later tap start a new check.
                            emailFreeBroadcastReceiver = null;

                            continueButton.setEnabled(true);

                            // A missing "result" defaults to 1 and counts as failure; a missing
                            // "emailAvailable" defaults to false, so the address is treated as
                            // taken.
                            if (intent.getIntExtra("result", 1) == 0) {
                                boolean isEmailFree = intent.getBooleanExtra("emailAvailable", false);

                                // A free address needs a new account, a taken one belongs to an existing user
                                if (isEmailFree) {
                                    getOwnerActivity().createAccount(userEmail);
                                } else {
                                    getOwnerActivity().onAccountSelected(userEmail);
                                }
                            } else {
                                // Continue was already re-enabled above, so the user can retry
                                // after this message.
                                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.unable_to_contact_server) + " while validating email", Toast.LENGTH_LONG).show();
                            }

                            getOwnerActivity().hideLoadingDialog();

                        }
                    }

                }
            };

            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(emailFreeBroadcastReceiver, filter);

            JalmeVioCore.getInstance().checkIfEmailIsAvailable(userEmail, EMAIL_FREE_REQUEST_ID);
        }
    }

    /**
     * Ends any current session first, then follows the same one-shot receiver pattern as
     * checkIfEmailIsFree, but for the login reply.
     */
    private void loginWithSelectedAccount(Account account) {
        if (loginBroadcastReceiver == null) {
            if (JalmeVioCore.getInstance().isLoggedIn()) {
                JalmeVioCore.getInstance().logOut();
            }

            getOwnerActivity().showLoadingDialog();

            IntentFilter filter = new IntentFilter("ARLI");

            continueButton.setEnabled(false);

            loginBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (loginBroadcastReceiver != null) {
                        if ("ARLI".equals(intent.getAction()) && intent.getIntExtra("requestId", -1) == LOGIN_REQUEST_ID) {
                            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(this);
                            loginBroadcastReceiver = null;

                            continueButton.setEnabled(true);

                            if (intent.getIntExtra("result", 1) == 0) {
                                getOwnerActivity().onLoginSuccess();
                            } else {
                                // A missing "errorType" defaults to 0; only 1 is reported as an
                                // invalid login, and every other value as a connection failure.
                                int loginError = intent.getIntExtra("errorType", 0);

                                if (loginError == 1) {
                                    Toast.makeText(getActivity().getApplicationContext(), R.string.account_login_invalid, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.unable_to_contact_server) + ". No Connection?", Toast.LENGTH_LONG).show();
                                }
                            }

                            // The dialog is hidden for both success and failure.
                            getOwnerActivity().hideLoadingDialog();

                        }

                    }
                }
            };

            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(loginBroadcastReceiver, filter);
            JalmeVioCore.getInstance().logIn(account, getActivity(), LOGIN_REQUEST_ID);
        }
    }

    /**
     * Stores the index and syncs every row to it, finishing with onEmailChanged to set the
     * continue button; passing -1 unchecks all rows.
     */
    private void selectItem(int index) {
        selectedItem = index;
        for (int i = 0; i < items.size(); i++) {
            if (i == index) {
                if (items.get(i).emailInput != null) {
                    // Read only after selectedItem is set above, so it checks this row's text.
                    boolean emailValid = isInputEmailValid();
                    items.get(i).radioButton.setChecked(emailValid);
                    items.get(selectedItem).radioButton.setClickable(emailValid);
                    // Only the selected typed row accepts focus and typing.
                    items.get(i).emailInput.setFocusable(true);
                    items.get(i).emailInput.setClickable(true);
                    items.get(i).emailInput.setFocusableInTouchMode(true);
                } else {
                    items.get(i).accountText.setSelected(true);
                    items.get(i).radioButton.setChecked(true);
                    items.get(i).root.requestFocus();
                    // A device row needs no typing, so the keyboard is closed.
                    LayoutUtils.hideSoftKeyBoard(getActivity());
                }
            } else {
                items.get(i).radioButton.setChecked(false);
                if (items.get(i).emailInput != null) {
                    items.get(i).radioButton.setClickable(false);
                    // An unselected typed row is locked and its keyboard closed; tapping the row
                    // selects it again.
                    LayoutUtils.hideSoftKeyBoard(getActivity());
                    items.get(i).emailInput.setFocusable(false);
                    items.get(i).emailInput.setClickable(false);
                    items.get(i).emailInput.setFocusableInTouchMode(false);
                } else {
                    items.get(i).accountText.setSelected(false);
                }
            }
        }

        onEmailChanged();

    }

    /**
     * The radio button and text are made non-clickable so that every tap reaches the root's
     * listener; emailInput stays null, and account is set, which marks this as a device row.
     */
    private AccountItem createAccountItem(Account account, LayoutInflater inflater, ViewGroup parent, final int index) {
        AccountItem item = new AccountItem();

        item.account = account;
        item.emailInput = null;
        item.root = inflater.inflate(R.layout.account_select_item, parent, false);
        item.radioButton = (RadioButton) item.root.findViewById(R.id.accountSelectRadioButton);
        item.accountText = (TextView) item.root.findViewById(R.id.accountText);

        item.setEmail(account.name);

        item.accountText.setClickable(false);
        item.accountText.setFocusable(false);
        item.accountText.setFocusableInTouchMode(false);
        item.radioButton.setClickable(false);
        item.radioButton.setFocusable(false);
        item.radioButton.setFocusableInTouchMode(false);

        item.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(index);
            }
        });

        return item;
    }

    /**
     * The row for a typed address: its text is kept in item.email, and a tap selects it.
     */
    private AccountItem createEmailItem(String email, LayoutInflater inflater, ViewGroup parent, final int index) {
        // Declared final so the text watcher can write the current text back into it.
        final AccountItem item = new AccountItem();

        item.root = inflater.inflate(R.layout.account_select_email_item, parent, false);
        item.radioButton = (RadioButton) item.root.findViewById(R.id.accountSelectRadioButton);
        item.emailInput = (EditText) item.root.findViewById(R.id.emailInput);

        // The prefill happens before the watcher is attached, so it does not trigger
        // onEmailChanged while setupLayout is still building items.
        item.setEmail(email);

        item.emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps item.email in step with every edit, since isInputEmailValid and
                // attemptLogin read the address from here rather than from the view.
                item.email = s.toString();
                onEmailChanged();
            }
        });

        View.OnClickListener select = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(index);
            }
        };
        item.root.setOnClickListener(select);
        // The radio button gets the same listener because it becomes clickable on this row while
        // the address is valid.
        item.radioButton.setOnClickListener(select);

        return item;
    }

    /**
     * Does nothing without an owner activity or a selection. A device row logs in directly. A
     * typed address that is invalid does nothing. A valid one that equals a device account's name
     * logs in with that account, and any other valid address is checked for availability.
     */
    private void attemptLogin() {
        if (getOwnerActivity() != null && selectedItem >= 0) {
            if (items.get(selectedItem).account != null) {
                loginWithSelectedAccount(items.get(selectedItem).account);
            } else {
                LayoutUtils.hideSoftKeyBoard(getActivity());

                boolean emailIsValid = !TextUtils.isEmpty(items.get(selectedItem).email) && android.util.Patterns.EMAIL_ADDRESS.matcher(items.get(selectedItem).email).matches();

                if (emailIsValid) {

                    String email = items.get(selectedItem).email;
                    int accountIndex = -1;
                    // The typed row has a null account and is skipped; the first device account
                    // with the same name wins, e.g. "b@x" with rows [a@x, b@x] logs in with row 1.
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).account != null && items.get(i).account.name.equals(email)) {
                            accountIndex = i;
                            break;
                        }
                    }

                    if (accountIndex >= 0) {
                        loginWithSelectedAccount(items.get(accountIndex).account);
                    } else {
                        checkIfEmailIsFree(items.get(selectedItem).email);
                    }
                }
            }
        }
    }

    /**
     * A device row has account and accountText set and emailInput null, while the typed row is the
     * reverse; code tells them apart by a null account or a null emailInput.
     */
    private static class AccountItem {

        View root;
        RadioButton radioButton;
        TextView accountText;
        EditText emailInput;
        Account account;
        String email;

        /**
         * Shows the address in whichever view the row has and stores it as the row's current
         * address.
         */
        void setEmail(String email) {
            if (emailInput != null) {
                emailInput.setText(email);
            } else if (accountText != null) {
                accountText.setText(email);
            }
            this.email = email;
        }
    }
}
