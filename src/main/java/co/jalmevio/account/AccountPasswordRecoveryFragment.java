/*
 * Shows the chosen account's email and, when the user confirms, asks JalmeVioCore to send a
 * password recovery email for it. onCreateView reads the email argument and wires the confirm
 * button to recoverPassword. recoverPassword registers a local broadcast receiver and waits for a
 * result tagged with RECOVER_PASSWORD_REQUEST_ID. passwordRecoverReceiver is non-null only while a
 * request is pending; it blocks repeat sends and is cleared by the receiver or by onPause.
 */
package co.jalmevio.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;

/**
 * Requests a password recovery email for the chosen account.
 */
public class AccountPasswordRecoveryFragment extends AccountFragment {

    // Fragment arguments.
    public static final String ARGUMENT_EMAIL = "email";

    private View rootView;
    private View sendEmailButton;
    private View successText;

    private TextView emailText;
    private String email;
    private BroadcastReceiver passwordRecoverReceiver = null;
    /**
     * Tags this fragment's request so its receiver can tell the result apart from other broadcasts
     * on the same action.
     */
    private static final int RECOVER_PASSWORD_REQUEST_ID = 61213;

    /**
     * Creates the AccountPasswordRecoveryFragment with an email parameter.
     */
    public static AccountPasswordRecoveryFragment createFragment(String email) {
        AccountPasswordRecoveryFragment fragment = new AccountPasswordRecoveryFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.account_password_recovery_fragment, container, false);
        emailText = (TextView) rootView.findViewById(R.id.accountChosenText);
        sendEmailButton = rootView.findViewById(R.id.buttonConfirm);
        successText = rootView.findViewById(R.id.emailSentInfoText);
        // Kept in a field so the click handler always sends the email the fragment was created
        // with; the text view only displays it.
        email = getArguments().getString(ARGUMENT_EMAIL);
        emailText.setText(email);
        // The success text stays hidden until a successful result arrives.
        successText.setVisibility(View.GONE);
        sendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recoverPassword(email);
            }
        });
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pending request is dropped on pause and its result is not handled later; the button
        // and dialog are reset so the user can try again.
        if (null != passwordRecoverReceiver) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .unregisterReceiver(passwordRecoverReceiver);
            passwordRecoverReceiver = null;
            sendEmailButton.setEnabled(true);
            getOwnerActivity().hideLoadingDialog();
        }
    }

    /**
     * Attempts to recover password. If the passed email is valid, the service is asked to send a
     * password recovery email, and the result is shown once it is broadcast back.
     *
     * @param email         an email address to send the recovery email to
     */
    private void recoverPassword(String email) {
        boolean emailIsValid = !TextUtils.isEmpty(email) &&
                Patterns.EMAIL_ADDRESS.matcher(email).matches();
        // Does nothing while a request is pending, or when the email is empty or malformed, for
        // example a null argument.
        if (null == passwordRecoverReceiver && emailIsValid) {
            IntentFilter intentFilter = new IntentFilter("ARUPR");
            passwordRecoverReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (null != passwordRecoverReceiver) {
                        // A missing requestId falls back to -1 and never matches.
                        if (intent.getIntExtra("requestId", -1) == RECOVER_PASSWORD_REQUEST_ID) {
                            LocalBroadcastManager
                                    .getInstance(getActivity().getApplicationContext())
                                    .unregisterReceiver(passwordRecoverReceiver);
                            passwordRecoverReceiver = null;
                            sendEmailButton.setEnabled(true);
                            // A missing result extra defaults to 1, so only an explicit 0 counts
                            // as success.
                            int requestResult = intent.getIntExtra("result", 1);
                            if (requestResult == 0) {
                                // On success the send button gives way to the confirmation text;
                                // on failure the button stays visible for another try.
                                sendEmailButton.setVisibility(View.GONE);
                                successText.setVisibility(View.VISIBLE);

                            } else {
                                sendEmailButton.setVisibility(View.VISIBLE);
                                successText.setVisibility(View.GONE);
                                Toast.makeText(getActivity().getApplicationContext(),
                                        R.string.unable_to_contact_server,
                                        Toast.LENGTH_LONG).show();
                            }
                            getOwnerActivity().hideLoadingDialog();
                        }
                    }
                }
            };
            // Registered before the core call so an early result broadcast is not missed; the
            // button is then disabled to match the pending state.
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .registerReceiver(passwordRecoverReceiver, intentFilter);
            JalmeVioCore.getInstance().recoverPassword(email, RECOVER_PASSWORD_REQUEST_ID);
            getOwnerActivity().showLoadingDialog();
            sendEmailButton.setEnabled(false);
        }
    }
}
