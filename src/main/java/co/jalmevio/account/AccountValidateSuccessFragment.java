/*
 * Confirms to the user that validation succeeded; both the continue button and the back key call
 * the owner activity's onUserConfirmedValidationSuccess.
 */
package co.jalmevio.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.jalmevio.R;

public class AccountValidateSuccessFragment extends AccountFragment {

    public static final String ARGUMENT_EMAIL = "email";

    private View rootView;

    private View continueButton;


    /**
     * Builds the fragment with an empty argument bundle; no email is passed in.
     */
    public static AccountValidateSuccessFragment createFragment() {
        AccountValidateSuccessFragment fragment = new AccountValidateSuccessFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    public AccountValidateSuccessFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.account_validate_success_fragment, container, false);

        continueButton = rootView.findViewById(R.id.validationConfirmButton);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOwnerActivity().onUserConfirmedValidationSuccess();
            }
        });

        return rootView;
    }

    /**
     * Back does the same as the continue button, instead of the default back handling.
     */
    @Override
    public boolean onBackPressed(){
        getOwnerActivity().onUserConfirmedValidationSuccess();
        return true;
    }

}
