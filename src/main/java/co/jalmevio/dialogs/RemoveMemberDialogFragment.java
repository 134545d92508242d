package co.jalmevio.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.DashboardMember;

import java.util.HashMap;
import java.util.Map;

/**
 * Confirmation dialog fragment for removing a member from a dashboard, or for leaving it when the member is the current user
 */
@SuppressLint("ValidFragment")
public class RemoveMemberDialogFragment extends DialogFragment {

    public static final String TAG = "RemoveMemberDialogFragment";

    private DashboardMember member;
    private Dashboard dashboard;

    private TextView title;
    private TextView body;
    private FrameLayout loading;

    private String ownMemberEmail;
    private boolean removeRequestPending = false;

    /**
     * The same request id is used for both leaving and expelling.
     */
    private static final int REMOVE_USER_REQUEST_ID = 101;
    private RemoveMemberDialogFragmentListener listener = null;
    private View[] buttons = null;

    /**
     * Create a confirmation dialog asking the user if they really want to remove the member
     *
     * @param listener The remove member dialog fragment listener
     * @param dashboard The dashboard from which we want to remove a user
     * @param member The member that we want to remove
     */
    public RemoveMemberDialogFragment(RemoveMemberDialogFragmentListener listener, Dashboard dashboard, DashboardMember member) {
        // These fields are set only here and are not kept in the arguments bundle, so they are not
        // restored if the system recreates the fragment.
        this.dashboard = dashboard;
        this.member = member;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create the dialog
        final Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_remove_friend);

        title = (TextView) dialog.findViewById(R.id.title_label);
        body = (TextView) dialog.findViewById(R.id.remove_body);
        loading = (FrameLayout) dialog.findViewById(R.id.loading);

        // Get the current user id in order to compare to the user being kicked to display unique text if the current user is leaving
        if (JalmeVioCore.getInstance().isLoggedIn()) {
            ownMemberEmail = JalmeVioCore.getInstance().getCurrentUser().getEmail();
        }
        String acceptText;
        if (member.getMemberId().equals(ownMemberEmail)) {
            title.setText(getString(R.string.user_remove_me_title));
            body.setText(R.string.user_remove_me_body);
            acceptText = getString(R.string.leave);
        }
        else {
            title.setText(getString(R.string.user_remove_title));
            body.setText(getString(R.string.user_remove_body, member.getCheckedName()));
            acceptText = getString(R.string.remove);
        }

        // The returned views are kept so the click handlers can disable every button. The handlers
        // only run after this assignment.
        buttons = DialogHelper.setupButtons(dialog,
                R.id.buttons,
                new DialogHelper.ButtonInfo(acceptText, new View.OnClickListener() {
                    public void onClick(View v) {
                        // Make sure the dialog is undismissable and start loader
                        loading.setVisibility(View.VISIBLE);
                        for (int i = 0; i < buttons.length; i++) {
                            buttons[i].setClickable(false);
                        }

                        // The receiver is registered before the request is sent, so a quick result
                        // is not missed. It is unregistered in onDestroy.
                        removeRequestPending = true;
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("ARUE");
                        filter.addAction("ARDL");
                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(expelResultReceiver, filter);

                        // Send the leave or expel request to the core
                        if (member.getMemberId().equals(ownMemberEmail)) {
                            JalmeVioCore.getInstance().leaveDashboard(dashboard.getId(), REMOVE_USER_REQUEST_ID);
                        }
                        else {
                            JalmeVioCore.getInstance().expelUser(dashboard.getId(), member.getMemberId(), REMOVE_USER_REQUEST_ID);
                        }

                        // Inform the listener
                        if (listener != null) listener.onMemberRemoveRequested(member);
                    }
                }),
                new DialogHelper.ButtonInfo(R.string.cancel, new View.OnClickListener() {
                    public void onClick(View v) {
                        // Make sure the dialog is undismissable and close it
                        for (int i = 0; i < buttons.length; i++) {
                            buttons[i].setClickable(false);
                        }
                        dialog.dismiss();
                    }
                })
        );

        return dialog;
    }

    @Override
    public void onPause() {
        // Pausing with no request in flight dismisses. While a request is in flight the receiver
        // and dialog are kept so its result is still handled.
        if (!removeRequestPending) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(expelResultReceiver);
        }
        super.onPause();
        if (!removeRequestPending) {
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        if (removeRequestPending) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(expelResultReceiver);
        }
        // References are dropped so the destroyed fragment does not keep the dashboard, member,
        // views or listener.
        dashboard = null;
        member = null;
        title = null;
        body = null;
        loading = null;
        listener = null;
        super.onDestroy();
    }

    /**
     * Receives the result of the remove request from the core
     */
    private BroadcastReceiver expelResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions are handled the same way, because one covers expelling and the other
            // leaving.
            if (intent.getAction().equals("ARUE")
                    || intent.getAction().equals("ARDL")) {
                onExpelRequestResult(intent);
            }
        }
    };

    /**
     * Callback after the remove member request was processed, will log analytics and update UI accordingly
     *
     * @param result The result intent
     */
    private void onExpelRequestResult(Intent result) {
        Dialog dialog = getDialog();

        // Only 0 counts as success. A missing "result" extra defaults to 2 and takes the failure
        // branch.
        if (result.getIntExtra("result", 2) == 0) {
            dialog.dismiss();
            String username = result.getStringExtra("username");

            // Analytics
            Map<String, String> fParams = new HashMap<String, String>();

            // The analytics type is "self" when the removed user is the current one. Otherwise it
            // comes from the "userInfo" extra.
            if(username.equals(ownMemberEmail)) {
                fParams.put("type", "self");
            }
            else {
                fParams.put("type", result.getStringExtra("userInfo"));
            }
            PairdConstants.Analytics.reportEventFlurry("LL_Leave_Group", fParams, false, getActivity().getApplicationContext());

            // Process result
            if(username.equals(ownMemberEmail)) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.user_removed_me), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getActivity().getApplicationContext(), String.format(getResources().getString(R.string.user_removed), member.getCheckedName()), Toast.LENGTH_SHORT).show();
                // After another member is removed, listeners for this dashboard are told to
                // refresh and drop their loading state.
                Intent updateOnlinesIntent = new Intent().setAction("ADUU");
                updateOnlinesIntent.putExtra("dashboardId", dashboard.getId());
                updateOnlinesIntent.putExtra("removeLoading", true);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(updateOnlinesIntent);
            }
        } else {
            // On failure the listener is informed before the error toast and dismiss.
            if (listener != null) listener.onMemberRemoveFailed(member);
            Toast.makeText(getActivity().getApplicationContext(),
                           String.format(getResources().getString(R.string.user_removed_error), member.getCheckedName()),
                           Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }
    }

    /**
     * The listener interface for callbacks from the remove member dialog fragment
     */
    public interface RemoveMemberDialogFragmentListener {
        /**
         * A remove request has been sent for the given member
         *
         * @param member The member that the remove request was sent for
         */
        void onMemberRemoveRequested(DashboardMember member);

        /**
         * The remove request for the given member failed
         *
         * @param member The member that the remove request failed for
         */
        void onMemberRemoveFailed(DashboardMember member);
    }
}
