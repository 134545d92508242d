/*
 * Waits for the user to confirm their email address, using either an email and password or a
 * validation code taken from the arguments, or from saved state when recreated. With a code, the
 * code is sent to the core as soon as the view is created, and the check button sends it again.
 * Without a code, the check button logs in with the stored email and password. Replies arrive as
 * local broadcasts: the login receiver handles both the login and the validation replies, and a
 * second receiver listens on another action. Whichever reply is handled first unregisters both
 * receivers. onPause also unregisters both.
 */
package co.jalmevio.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;

public class AccountValidateFragment extends AccountFragment {

    /**
     * The validation-code argument is overwritten with an empty string once the code has been
     * sent.
     */
    public static final String ARGUMENT_EMAIL = "email", ARGUMENT_PASSWORD = "password", ARGUMENT_VALIDATION_CODE = "validationCode";

    private static final int LOGIN_REQUEST_ID = 61212, VALIDATION_REQUEST_ID = 192834;

    private View rootView;

    private TextView emailText;
    private View checkEmailButton;

    /**
     * Non-null while registered; the start methods register only when the field is null, and the
     * stop methods unregister and clear it.
     */
    private BroadcastReceiver loginBroadcastReceiver = null, validationReceiver = null;

    private String userEmail, userPassword, validationCode;


    public static AccountValidateFragment createFragment(String email, String password) {
        AccountValidateFragment fragment = new AccountValidateFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARGUMENT_EMAIL, email);
        arguments.putString(ARGUMENT_PASSWORD, password);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * No email is stored, so the check button does nothing, and the code is sent only from
     * onCreateView.
     */
    public static AccountValidateFragment createValidationFragment(String validationCode) {
        AccountValidateFragment fragment = new AccountValidateFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARGUMENT_VALIDATION_CODE, validationCode);
        fragment.setArguments(arguments);
        return fragment;
    }

    public AccountValidateFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.account_validate_fragment, container, false);


        emailText = (TextView) rootView.findViewById(R.id.accountChosenText);
        checkEmailButton = rootView.findViewById(R.id.buttonCheckEmail);

        Bundle argumentBundle;

        if (savedInstanceState != null) {
            argumentBundle = savedInstanceState;
        } else {
            argumentBundle = getArguments();
        }

        userEmail = argumentBundle.getString(ARGUMENT_EMAIL);
        userPassword = argumentBundle.getString(ARGUMENT_PASSWORD);
        validationCode = argumentBundle.getString(ARGUMENT_VALIDATION_CODE);

        emailText.setText(userEmail);


        checkEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("KW", "Checking email");

                if (!TextUtils.isEmpty(userEmail)) {
                    if (!TextUtils.isEmpty(validationCode)) {
                        // Both receivers are registered before the request is sent, so the reply
                        // cannot be missed.
                        startListeningForLogin();
                        startListeningForValidationFailure();
                        JalmeVioCore.getInstance().confirmJalmeVioUser(validationCode, VALIDATION_REQUEST_ID);
                        getArguments().putString(ARGUMENT_VALIDATION_CODE, "");
                    } else {
                        Log.d("KW", "Email not empty");
                        // Skips the request while a login reply is still awaited.
                        if (loginBroadcastReceiver == null) {
                            Log.d("KW", "Login broadcast receiver not null");

                            startListeningForLogin();
                            JalmeVioCore.getInstance().logIn(userEmail, userPassword, LOGIN_REQUEST_ID);
                        }
                    }
                }
            }
        });

        // A validation code is used only once
        if (!TextUtils.isEmpty(validationCode)) {
            startListeningForLogin();
            startListeningForValidationFailure();
            JalmeVioCore.getInstance().confirmJalmeVioUser(validationCode, VALIDATION_REQUEST_ID);
            // Clearing the argument keeps a view rebuilt from the arguments from sending the same
            // code again.
            getArguments().putString(ARGUMENT_VALIDATION_CODE, "");
        }


        return rootView;
    }

    /**
     * Back goes to the owner's onAccountConfirmed instead of the default back handling.
     */
    @Override
    public boolean onBackPressed(){
        getOwnerActivity().onAccountConfirmed();
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The loading dialog is hidden only if something was being awaited. Both receivers are then
     * dropped, so replies that arrive while paused are lost.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (loginBroadcastReceiver != null || validationReceiver != null) {
            getOwnerActivity().hideLoadingDialog();
        }
        stopListeningForLogin();
        stopListeningForValidationFailure();
    }

    /**
     * Does nothing when no login receiver is registered.
     */
    private void stopListeningForLogin(){
        if (loginBroadcastReceiver != null){
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(loginBroadcastReceiver);
            loginBroadcastReceiver = null;
        }
    }

    private void stopListeningForValidationFailure(){
        if(validationReceiver != null){
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(validationReceiver);
            validationReceiver = null;
        }
    }

    /**
     * Registering this receiver also shows the loading dialog.
     */
    private void startListeningForValidationFailure(){
        if (validationReceiver == null) {
            getOwnerActivity().showLoadingDialog();
            IntentFilter filter = new IntentFilter("ARUV");
            validationReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (validationReceiver != null) {
                       if (intent.getIntExtra("requestId", -1) == LOGIN_REQUEST_ID) {
                           stopListeningForValidationFailure();
                            stopListeningForLogin();

                           // Only a failed result is shown here; on success, handling is left to
                           // the login receiver.
                           if (intent.getIntExtra("result", 1) != 0) {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.unable_to_contact_server, Toast.LENGTH_LONG).show();
                                getOwnerActivity().hideLoadingDialog();
                            }
                        }
                    }
                }
            };

            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(validationReceiver, filter);
        }
    }

    private void startListeningForLogin(){
            if (loginBroadcastReceiver == null) {
                IntentFilter filter = new IntentFilter("ARLI");
                getOwnerActivity().showLoadingDialog();

                loginBroadcastReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (loginBroadcastReceiver!= null) {
                            int requestId = intent.getIntExtra("requestId", -1);
                            // Success on a login reply calls onLoginSuccess, while success on a
                            // validation reply passes the core's current user's email to
                            // onAccountValidated.
                            if (requestId == LOGIN_REQUEST_ID || requestId == VALIDATION_REQUEST_ID) {
                                stopListeningForLogin();
                                stopListeningForValidationFailure();

                                if (intent.getIntExtra("result", 1) == 0) {
                                    if (requestId == LOGIN_REQUEST_ID){
                                        getOwnerActivity().onLoginSuccess();
                                    } else
                                    getOwnerActivity().onAccountValidated(JalmeVioCore.getInstance().getCurrentUser().getEmail());
                                } else {
                                    // A missing "errorType" defaults to 0; only 1 means the
                                    // address is not validated yet, and every other value is shown
                                    // as a server failure.
                                    int loginError = intent.getIntExtra("errorType", 0);

                                    if (loginError == 1) {
                                        Toast.makeText(getActivity().getApplicationContext(), R.string.account_email_not_validated, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getActivity().getApplicationContext(), R.string.unable_to_contact_server, Toast.LENGTH_LONG).show();
                                    }
                                }

                                // The dialog is hidden for both success and failure.
                                getOwnerActivity().hideLoadingDialog();

                            }
                        }
                    }
                };

                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(loginBroadcastReceiver, filter);
            }
    }

}
