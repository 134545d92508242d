/*
 * Lets a user choose a new password with a reset code passed in as an argument. updateButtons
 * enables the confirm button once both fields meet the minimum length. On click, the handler
 * checks that the two entries match, registers one local receiver for two actions and calls
 * JalmeVioCore.changePasswordLink with RECOVER_PASSWORD_REQUEST_ID. The receiver acts on the
 * password-change action only on failure. It finishes on the action the login screen also listens
 * on, where it unregisters itself and reports success or an error. loginBroadcastReceiver stays
 * non-null while this exchange is pending; it blocks repeat clicks and is cleared by the receiver
 * or by onPause.
 */
package co.jalmevio.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;

/**
 * Lets the user set a new password using a password reset code.
 */
public class AccountPasswordRecoveryInputFragment extends AccountFragment {

    // Fragment arguments.
    public static final String ARGUMENT_CODE = "code";

    private EditText passwordInput;
    private EditText passwordConfirmationInput;
    private View loginButton;
    private View rootView;
    /**
     * Non-null from the click until the login-action broadcast or onPause, and used as the pending
     * flag.
     */
    private BroadcastReceiver loginBroadcastReceiver = null;
    private BroadcastReceiver passwordRecoverReceiver = null;
    private String resetPasswordCode;

    /**
     * Shared by both actions this fragment listens for, so the single ID check below covers the
     * change result and the later login result.
     */
    private static final int RECOVER_PASSWORD_REQUEST_ID = 61234;

    /**
     * Creates the AccountPasswordRecoveryInputFragment with a reset code parameter.
     */
    public static AccountPasswordRecoveryInputFragment createFragment(String code) {
        AccountPasswordRecoveryInputFragment fragment = new AccountPasswordRecoveryInputFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_CODE, code);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.account_password_recovery_input_fragment,
                container, false);
        passwordInput = (EditText) rootView.findViewById(R.id.passwordInput);
        passwordConfirmationInput = (EditText) rootView.findViewById(R.id.passwordConfirmationInput);
        loginButton = rootView.findViewById(R.id.loginButton);

        // Without arguments the code stays null and is passed as is to changePasswordLink.
        if (getArguments() != null) {
            resetPasswordCode = getArguments().getString(ARGUMENT_CODE);
        }
        // Each edit in either field runs updateButtons again.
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
        passwordConfirmationInput.addTextChangedListener(new TextWatcher() {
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

        // Login button on-click.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (null == loginBroadcastReceiver) {
                    String userPassword = passwordInput.getText().toString();
                    String userPasswordConfirmation =
                            passwordConfirmationInput.getText().toString();
                    // Matching is checked only here; updateButtons checks length alone, so entries
                    // that differ still enable the button and end in the toast below.
                    if (userPassword.equals(userPasswordConfirmation)) {
                        getOwnerActivity().showLoadingDialog();
                        // One filter covers both the password-change result and the login result
                        // that finishes the exchange.
                        IntentFilter intentFilter =
                                new IntentFilter("ARLI");
                        intentFilter.addAction("ARUPC");

                        loginBroadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (null != loginBroadcastReceiver) {
                                    if (intent.getIntExtra("requestId", -1) ==
                                            RECOVER_PASSWORD_REQUEST_ID) {
                                        // Handle callback from password change.
                                        if ("ARUPC".equals(intent.getAction())) {
                                            // A successful change does nothing here: the receiver
                                            // stays registered and the dialog stays shown while
                                            // the matching broadcast on the other action is
                                            // awaited.
                                            int requestResult = intent
                                                    .getIntExtra("result", 1);
                                            // A missing result defaults to 1, so any result other
                                            // than 0 shows the server error and hides the dialog.
                                            if (requestResult != 0) {
                                                Toast.makeText(getActivity()
                                                                .getApplicationContext(),
                                                        R.string.unable_to_contact_server,
                                                        Toast.LENGTH_LONG).show();
                                                getOwnerActivity().hideLoadingDialog();
                                            }

                                            // Handle callback from login.
                                        } else if ("ARLI".equals(intent.getAction())) {
                                            // Only the login-action broadcast ends the exchange:
                                            // the receiver unregisters itself and the field is
                                            // cleared so a new attempt can start.
                                            LocalBroadcastManager
                                                    .getInstance(getActivity().getApplicationContext
                                                            ())
                                                    .unregisterReceiver(loginBroadcastReceiver);
                                            loginBroadcastReceiver = null;
                                            passwordInput.setEnabled(true);
                                            int requestResult = intent
                                                    .getIntExtra("result", 1);
                                            if (requestResult == 0) {
                                                Toast.makeText(getActivity()
                                                                .getApplicationContext(),
                                                        R.string.account_new_password_success,
                                                        Toast.LENGTH_LONG).show();
                                                // On success the user is told the new password was
                                                // set before the owner activity handles the login.
                                                getOwnerActivity().onLoginSuccess();
                                                getOwnerActivity().hideLoadingDialog();
                                            } else {
                                                // A missing errorType defaults to 0 and takes the
                                                // server-error branch.
                                                int errorType = intent.getIntExtra("errorType", 0);
                                                // Error type 2 means the reset code was rejected.
                                                if (errorType == 2) {
                                                    Toast.makeText(getActivity()
                                                                    .getApplicationContext(),
                                                            R.string
                                                                    .account_password_reset_code_invalid,
                                                            Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(getActivity()
                                                                    .getApplicationContext(),
                                                            R.string.unable_to_contact_server,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                                getOwnerActivity().hideLoadingDialog();
                                            }
                                        }
                                    }
                                }
                            }
                        };
                        // Registered before changePasswordLink so no result broadcast is missed.
                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                                .registerReceiver(loginBroadcastReceiver, intentFilter);
                        // Sends the reset code and the new password, tagged with the request ID
                        // the receiver checks.
                        JalmeVioCore.getInstance().changePasswordLink(resetPasswordCode,
                                userPassword,
                                RECOVER_PASSWORD_REQUEST_ID);
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(),
                                R.string.account_password_confirmation_invalid,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateButtons();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pending exchange is dropped on pause and the dialog is hidden; results that arrive
        // later are not handled.
        if (null != loginBroadcastReceiver) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .unregisterReceiver(loginBroadcastReceiver);
            loginBroadcastReceiver = null;
            getOwnerActivity().hideLoadingDialog();
        }

        if (null != passwordRecoverReceiver) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .unregisterReceiver(passwordRecoverReceiver);
            passwordRecoverReceiver = null;
        }
    }

    /**
     * Updates the input and button status.
     */
    private void updateButtons() {
        String password = passwordInput.getText().toString();
        String passwordConfirmation = passwordConfirmationInput.getText().toString();
        // Example: two entries that each have at least PairdConstants.MIN_PASSWORD_LENGTH
        // characters enable the button even if they differ, since matching is enforced only in the
        // click handler.
        boolean passwordIsValid = password.length() >= PairdConstants.MIN_PASSWORD_LENGTH;
        boolean passwordConfirmationIsValid = passwordConfirmation.length() >= PairdConstants.MIN_PASSWORD_LENGTH;
        loginButton.setEnabled(passwordIsValid && passwordConfirmationIsValid);
    }
}
