/*
 * Runs the phone-number step of the friends walkthrough. A visible button forwards its clicks to a
 * Digits auth button. A successful verification links the number to the core user, then either
 * advances the walkthrough at once or starts a phone-number friend search through
 * FindFriendsDispatcher, whose result callback shows the found friends before advancing. onResume
 * skips the whole step when the current user already has a phone number. The dispatcher is created
 * in onCreate and its listener is detached in onStop, so the other callbacks depend on onCreate
 * having run first.
 */
package co.jalmevio.walkthrough.phone;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.FindFriendsDispatcher;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.models.JalmeVioFriend;
import co.jalmevio.core.models.JalmeVioFriendSourceType;
import co.jalmevio.dialogs.FindFriendsDialogFragment;
import co.jalmevio.dialogs.FriendsDialogFragment;
import co.jalmevio.walkthrough.WalkthroughFriendsActivityBase;
import co.jalmevio.walkthrough.WalkthroughFriendsStep;

import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsAuthButton;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;

import java.util.ArrayList;

/**
 * Registers itself as the dispatcher's listener, so search results come back through
 * OnFriendsDispatcherResult.
 */
public class WalkthroughFriendsStep1 extends WalkthroughFriendsStep implements FindFriendsDispatcher.FindFriendsListener {

    private View btnPhoneStep1;
    /**
     * Owns the verification callback; btnPhoneStep1 only triggers it by forwarding clicks.
     */
    private DigitsAuthButton mDigitsAuthButton;
    private View btnSkipStep;
    protected final static String TAG = WalkthroughFriendsStep1.class.getSimpleName();
    /**
     * Null until onCreate, which builds it with this step as listener; onResume and onStop
     * dereference it without a check.
     */
    private FindFriendsDispatcher findFriendsDispatcher;

    public WalkthroughFriendsStep1(WalkthroughFriendsActivityBase activity, ViewGroup parent) {
        super(activity, parent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.walkthrough_friends_phone_step_layout);
        // Must follow setContentView because it looks views up in the root view, and must precede
        // setupListeners, which dereferences the fields it fills.
        setupLayout();
        setupListeners();
        findFriendsDispatcher= new FindFriendsDispatcher(getActivity(),this);

    }

    private void setupLayout() {
        btnPhoneStep1 = getRootView().findViewById(R.id.btnStep1);
        btnSkipStep = getRootView().findViewById(R.id.skipStepButton);
        mDigitsAuthButton = (DigitsAuthButton) getRootView().findViewById(R.id.digits_auth_button);
    }

    private void setupListeners() {
        btnPhoneStep1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // callOnClick runs the auth button's own click handling, so verification starts
                // from the custom-styled button.
                mDigitsAuthButton.callOnClick();
            }

        });

        btnSkipStep.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PairdConstants.Analytics.reportEventFlurry("LL_OOBE_Skip_Phone_Validation", null, false, getActivity().getApplicationContext());
                getActivity().onUserSkipRequested();
            }

        });

        mDigitsAuthButton.setCallback(new AuthCallback() {
            @Override
            public void success(DigitsSession session, String phoneNumber) {
                // Runs before either branch, so the number is linked even when the friend search
                // is skipped.
                JalmeVioCore.getInstance().linkPhoneNumber(phoneNumber);
                // As the Facebook step: look for phone friends (OnFriendsDispatcherResult advances),
                // unless the flow skips finding friends here.
                if (mSkipFindFriends) {
                    getActivity().onUserContinueRequested();
                } else {
                    findFriendsDispatcher.findFriends(JalmeVioFriendSourceType.PHONE_NUMBER);
                }
            }

            @Override
            public void failure(DigitsException exception) {
                // Clears the Digits session and stays on this step, so the user can start
                // verification again.
                Digits.logout();
            }
        });
    }

    @Override
    protected void onStop() {

         // Detaches the listener so search results that arrive after the step stops no longer
         // reach it.
         findFriendsDispatcher.unregisterListener();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Assumes getCurrentUser returns a user; an empty string counts the same as no number.
        String phoneNumber = JalmeVioCore.getInstance().getCurrentUser().getPhoneNumber();
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            // An already-linked number still refreshes phone friends in the background, while the
            // walkthrough moves on without waiting for a result.
            findFriendsDispatcher.findFriendsSilent(JalmeVioFriendSourceType.PHONE_NUMBER);
            getActivity().onUserContinueRequested();
        }



    }


    @Override
    public void OnFriendsDispatcherResult(final ArrayList<JalmeVioFriend> friends) {
        // A null or empty result advances at once; only a non-empty list shows the dialog, and
        // there advancing waits for its OK button.
        if (friends != null && friends.size() > 0) {

            // Fragment transactions must run on the main thread, and the dispatcher callback may
            // arrive on another thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    FindFriendsDialogFragment friendsFragment = new FindFriendsDialogFragment(friends);
                    friendsFragment.setOkButtonListener(new FriendsDialogFragment.OkButtonListener() {
                        @Override
                        public void onOk() {
                            getActivity().onUserContinueRequested();
                        }
                    });
                    try {
                        friendsFragment.show(getActivity().getSupportFragmentManager(), "showContacts");
                    } catch (Exception ex) {
                        // failures to show the dialog are ignored
                    }

                    // Runs after the show attempt whether or not showing succeeded.
                    JalmeVioCore.getInstance().notifyJalmeVioFriends(friends);
                }
            });
        }
        else {
            getActivity().onUserContinueRequested();
        }
    }
}
