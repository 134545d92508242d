/*
 * Lets a user sign in to the Account section with an email and password. onCreateView fills in the
 * fields and adds text watchers that call updateButtons. It also sets up the login,
 * recover-password and help buttons. The login button registers a local broadcast receiver, asks
 * JalmeVioCore to log in, and waits for a broadcast tagged with LOGIN_REQUEST_ID.
 * loginBroadcastReceiver also serves as the pending flag: the click handler, the receiver and
 * onPause each check or clear it. loginFailed is set by a failed attempt and read by updateButtons
 * to show the help link.
 */
package co.jalmevio.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;

/**
 * Provides account login to the Account section.
 */
public class AccountLoginFragment extends AccountFragment {

    // Fragment arguments.
    public static final String ARGUMENT_EMAIL = "email";

    private EditText emailInput;
    private EditText passwordInput;
    private View loginButton;
    private View recoverPasswordButton;
    private View cantLoginButton;
    private View rootView;
    /**
     * Non-null only while a login request is waiting for its result broadcast; clicks are ignored
     * while it is set, and the receiver or onPause clears it.
     */
    private BroadcastReceiver loginBroadcastReceiver = null;
    /**
     * Set when a login fails for any reason other than rejected credentials; nothing in this class
     * resets it, so the help link stays visible for the rest of the fragment's life.
     */
    private boolean loginFailed = false;

    // Request IDs.
    public static final int LOGIN_REQUEST_ID = 61212;


    /**
     * Creates the AccountLoginFragment with an email parameter.
     */
    public static AccountLoginFragment createFragment(String email) {
        // The email travels in the arguments Bundle under ARGUMENT_EMAIL and is read back in
        // onCreateView; a null email is stored as is and leads to the stored-credentials branch
        // there.
        AccountLoginFragment fragment = new AccountLoginFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.account_login_fragment, container, false);
        emailInput = (EditText) rootView.findViewById(R.id.emailInput);
        passwordInput = (EditText) rootView.findViewById(R.id.passwordInput);
        cantLoginButton = rootView.findViewById(R.id.loginHelpPage);
        loginButton = rootView.findViewById(R.id.customEmailLoginButton);
        recoverPasswordButton = rootView.findViewById(R.id.recoverPasswordButton);
        // Assumes the fragment was built with createFragment; without arguments getArguments()
        // returns null and this call throws.
        final String argEmail = getArguments().getString(ARGUMENT_EMAIL);

        // Fields are prefilled from the argument email or from the stored credentials.
        final SharedPreferences mJalmeVioPreferences = PairdConstants
                .getPreferences(getActivity().getApplicationContext());
        // Both stored values default to an empty string when nothing was saved, so on first use
        // the fields start blank.
        final String accountPassword = mJalmeVioPreferences
                .getString("accountPassword", "");
        final String accountLoginId = mJalmeVioPreferences
                .getString("accountLoginId", "");

        // Field logic.
        if (TextUtils.isEmpty(argEmail) || argEmail.equals(accountLoginId)) {
            emailInput.setText(accountLoginId);
            passwordInput.setText(accountPassword);
        } else {
            // A different account was asked for, so its email is shown and the password is cleared
            // rather than offering the saved password of another account.
            emailInput.setText(argEmail);
            passwordInput.setText("");
        }
        // Both watchers run updateButtons after every edit so the button states follow the current
        // text.
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtons();
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtons();
            }
        });

        // Initial update for buttons.
        boolean emailIsValid = Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString())
                .matches();
        // Only the email is checked here; the password length rule is applied when onResume calls
        // updateButtons, which runs after this view has been created.
        loginButton.setEnabled(emailIsValid);

        // Login button on-click.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Ignores clicks while an earlier request is still pending.
                if (null == loginBroadcastReceiver) {
                    InputMethodManager inputManager = (InputMethodManager)
                            view.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);

                    //If previously logged in, signout first.
                    if (JalmeVioCore.getInstance().isLoggedIn()) {
                        // Any current session is ended before the new credentials are sent.
                        JalmeVioCore.getInstance().logOut();
                    }

                    getOwnerActivity().showLoadingDialog();
                    IntentFilter intentFilter = new IntentFilter("ARLI");
                    // The email field stays locked until the result broadcast or onPause enables
                    // it again.
                    emailInput.setEnabled(false);
                    // Both values are read now, so edits made while waiting do not change what is
                    // sent.
                    String userEmail = emailInput.getText().toString();
                    String userPassword = passwordInput.getText().toString();
                    loginBroadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Ignores a delivery once onPause or an earlier matching broadcast has
                            // cleared the field.
                            if (null != loginBroadcastReceiver) {
                                // Broadcasts on the same action for other requests are skipped; a
                                // missing requestId falls back to -1, which never matches.
                                if (intent.getIntExtra("requestId", -1) == LOGIN_REQUEST_ID) {
                                    // The receiver is unregistered and the field cleared before
                                    // anything else, so the next click can start a new request.
                                    LocalBroadcastManager
                                            .getInstance(getActivity().getApplicationContext())
                                            .unregisterReceiver(loginBroadcastReceiver);
                                    loginBroadcastReceiver = null;
                                    emailInput.setEnabled(true);
                                    passwordInput.setEnabled(true);
                                    // A missing result extra defaults to 1 and counts as failure;
                                    // only an explicit 0 is success.
                                    int requestResult = intent
                                            .getIntExtra("result", 1);
                                    if (requestResult == 0) {
                                        getOwnerActivity().onLoginSuccess();
                                        getOwnerActivity().hideLoadingDialog();
                                    } else {
                                        // A missing errorType defaults to 0 and so takes the
                                        // server-error branch below.
                                        int errorType = intent.getIntExtra("errorType", 0);
                                        // Error type 1 means the credentials were rejected.
                                        if (errorType == 1) {
                                            Toast.makeText(getActivity()
                                                    .getApplicationContext(),
                                                    R.string.account_login_invalid,
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getActivity()
                                                    .getApplicationContext(),
                                                    R.string.unable_to_contact_server,
                                                    Toast.LENGTH_LONG).show();
                                            // Only failures other than rejected credentials reveal
                                            // the help link, through the updateButtons call below.
                                            loginFailed = true;
                                        }
                                        getOwnerActivity().hideLoadingDialog();
                                        updateButtons();
                                    }
                                }
                            }
                        }
                    };
                    // Registered before logIn is called, so a result broadcast sent right away is
                    // still received.
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                            .registerReceiver(loginBroadcastReceiver, intentFilter);
                    JalmeVioCore.getInstance().logIn(userEmail, userPassword, LOGIN_REQUEST_ID);
                }
            }
        });

        recoverPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputManager = (InputMethodManager)
                        view.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
                String email = emailInput.getText().toString();
                // Uses the same validity rule as updateButtons; with an invalid email the click
                // only hides the keyboard.
                boolean emailIsValid = !TextUtils.isEmpty(email) &&
                        Patterns.EMAIL_ADDRESS.matcher(email).matches();
                if (emailIsValid) {
                    getOwnerActivity().onAccountPasswordResetRequest(email);
                }
            }
        });

        // Opens a browser to the login help page.
        cantLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help page address comes from a string resource and opens in whichever app
                // handles ACTION_VIEW.
                String url = getResources().getString(R.string.walkthrough_login_web_help_link);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the button states on every return, including the first display after
        // onCreateView.
        updateButtons();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pending request is dropped on pause: the receiver is removed and the inputs and dialog
        // are reset, and a result broadcast that arrives later is not handled, so the user has to
        // log in again.
        if (null != loginBroadcastReceiver) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .unregisterReceiver(loginBroadcastReceiver);
            loginBroadcastReceiver = null;
            emailInput.setEnabled(true);
            passwordInput.setEnabled(true);
            getOwnerActivity().hideLoadingDialog();
        }
    }

    /**
     * Updates the input and button status.
     */
    private void updateButtons() {
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();

        boolean emailIsValid = !TextUtils.isEmpty(email) &&
                Patterns.EMAIL_ADDRESS.matcher(email).matches();
        boolean passwordIsValid = password.length() >= PairdConstants.MIN_PASSWORD_LENGTH;
        loginButton.setEnabled(emailIsValid && passwordIsValid);
        if (emailIsValid) {
            recoverPasswordButton.setVisibility(View.VISIBLE);
        } else {
            recoverPasswordButton.setVisibility(View.GONE);
        }

        // Visibility follows loginFailed, which this method never clears.
        if (loginFailed) {
            cantLoginButton.setVisibility(View.VISIBLE);
        } else {
            cantLoginButton.setVisibility(View.GONE);
        }
    }
}
