/*
 * Shows a waiting dialog while a referral link is sent to the server, then reports the outcome and
 * closes itself. onCreate reads the link and its group flag from the arguments and stores the
 * referral through JalmeVioUriReceiver. It then registers one receiver both with the activity and
 * with the local broadcast manager, and only after that starts the request under
 * REFERRAL_REQUEST_ID. The receiver handles only broadcasts carrying that id. It picks a success
 * toast or message, or a failure alert, unregisters itself from the activity and dismisses.
 * onDestroy and onCancel tidy up the receiver registrations and the notification preference.
 */
package co.jalmevio.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import co.jalmevio.Manifest;
import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.models.DashboardMember;
import co.jalmevio.core.network.JalmeVioUriReceiver;

public class AcceptReferralDialogFragment extends DialogFragment {

	public static final String ARG_REFERRAL_LINK = "referral";
	public static final String ARG_REFERRAL_IS_GROUP = "referralGroup";
	private String referral;
	private boolean isGroupReferral;
	private static final int REFERRAL_REQUEST_ID = 231;
	private BroadcastReceiver referralAcceptResultReceiver;
	private boolean activityReceiverRegistered;

	/**
	 * Puts the link and the group flag in the arguments bundle, so onCreate can read them back
	 * when the fragment is recreated.
	 */
	public static AcceptReferralDialogFragment createDialog(String referralLink,
			boolean isGroup) {

		Bundle args = new Bundle();
		args.putString(ARG_REFERRAL_LINK, referralLink);
		args.putBoolean(ARG_REFERRAL_IS_GROUP, isGroup);

		AcceptReferralDialogFragment dialog = new AcceptReferralDialogFragment();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		referral = getArguments().getString(ARG_REFERRAL_LINK);
		isGroupReferral = getArguments().getBoolean(ARG_REFERRAL_IS_GROUP);
		
		
		
		// Handles results for both referral kinds. A result other than 0 or 2 still unregisters
		// and dismisses, but shows nothing.
		referralAcceptResultReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("KW","referral accept onReceive");
			
				int errorType;
				DashboardMember inviter = (DashboardMember) intent
						.getSerializableExtra("userInfo");
				// A result queued before onDestroy unregistered can still arrive once the dialog is gone.
				if (intent.getIntExtra("requestId", 0) == REFERRAL_REQUEST_ID && isAdded()) {
					
					// A broadcast without "result" counts as 2, the failure branch.
					int result = intent.getIntExtra("result", 2);
					
					if (isGroupReferral) {
						if (result == 0) {
							Toast.makeText(context, context.getResources().getString(R.string.invitation_accepted), Toast.LENGTH_SHORT).show();
							
						} else if (result == 2) {
							
							// The fallback of 600 matches neither 602 nor 0. A failure with no
							// errorType therefore shows the invalid_referral alert.
							errorType = intent.getIntExtra("errorType", 600);
							
							if ( errorType == 602) {
								AlertDialogFragment alert = AlertDialogFragment.createAlert(getActivity(), R.string.warning_max_boards_reached_title, R.string.warning_max_boards_reached_body, R.string.tell_a_friend_alert_button_failed);
								alert.show();
							} 
							else if ( errorType == 0 ) {
								AlertDialogFragment alert = AlertDialogFragment.createAlert(getActivity(), R.string.tell_a_friend_alert_title_failed, R.string.unable_to_contact_server, R.string.tell_a_friend_alert_button_failed);
								alert.show();					
							}else {
								AlertDialogFragment alert = AlertDialogFragment.createAlert(getActivity(), R.string.tell_a_friend_alert_title_failed, R.string.invalid_referral, R.string.tell_a_friend_alert_button_failed);
								alert.show();
							}
							
							Toast.makeText(context, "ErrorId: " + errorType, Toast.LENGTH_LONG).show();
						}
					} else { //user referral
						if (result == 0) {

							// A success whose inviter or inviter name is missing closes the dialog
							// without any message.
							if (inviter != null && inviter.getName() != null) {

								// The avatar URI stays null when the inviter has no avatar, and
								// the alert gets that null.
								Uri imgurl = null;
								if (inviter.getAvatar() != null) {
									imgurl = Uri.parse(inviter.getAvatar());
								}
								Log.d("KW","inviter avatar is " + inviter.getAvatar());
								ReferralAlertFragment alert = ReferralAlertFragment
										.createAlert(
												getResources()
														.getString(
																R.string.tell_a_friend_alert_added_friend,
																inviter.getName()),
												getResources()
														.getString(
																R.string.tell_a_friend_dismiss_button_text),
												imgurl);

								alert.show(getFragmentManager(), "alert");
							}

						} else if (result == 2) {
							
							errorType = intent.getIntExtra("errorType",
									600);
							if ( errorType == 0 ){
								AlertDialogFragment alert = AlertDialogFragment.createAlert(getActivity(), R.string.tell_a_friend_alert_title_failed, R.string.unable_to_contact_server, R.string.tell_a_friend_alert_button_failed);
								alert.show();					
							}else {
							
								AlertDialogFragment alert = AlertDialogFragment.createAlert(getActivity(), R.string.tell_a_friend_alert_title_failed, R.string.invalid_referral, R.string.tell_a_friend_alert_button_failed);
								alert.show();
							}
						
						}
					}
					// Clears the flag so onDestroy does not unregister from the activity a second
					// time.
					getActivity().unregisterReceiver(this);
					activityReceiverRegistered = false;
					dismiss();
				}
				else{
					Log.d("KW","referral Accept on receive wrong id");
				}
			}

		};

		// Runs before the request, so the referral is stored even if the dialog is cancelled
		// before a result comes.
		JalmeVioUriReceiver.saveReferralForLater(getActivity(), referral,
				isGroupReferral);
		SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("pairdPrefs",
				Context.MODE_PRIVATE);
		
		SharedPreferences.Editor ed = sp.edit();
		// Sets the shared "pairdPrefs" flag to false while this dialog waits for the result.
		// onCancel sets it again.
		ed.putBoolean("jalmevioReferralCallNotificationOnSuccess", false);				
		ed.apply();
		
		//Add to the local reciever and the activity reciever.
		IntentFilter filter = new IntentFilter("ARAR");
		// The activity registration requires Manifest.permission.APP_BROADCAST from the sender.
		// activityReceiverRegistered records it so that it is undone only once.
		getActivity().registerReceiver(referralAcceptResultReceiver, filter, Manifest.permission.APP_BROADCAST, null);
		activityReceiverRegistered = true;
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
		.registerReceiver(referralAcceptResultReceiver,
				filter);
		
		// Both registrations come before the request, so an early reply is not lost. The request
		// id here must match the one the receiver checks.
		boolean isrunning = PairdConstants.Analytics.isSessionRunning();
		JalmeVioCore.getInstance().acceptReferral(referral, REFERRAL_REQUEST_ID, isrunning);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregister from the local broadcast manager.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
				.unregisterReceiver(referralAcceptResultReceiver);
		// Unregister from the activity.
		if (activityReceiverRegistered) {
			getActivity().unregisterReceiver(referralAcceptResultReceiver);
			activityReceiverRegistered = false;
		}

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Builds the title-less loading popup. Its single button cancels the dialog, which
		// triggers onCancel, and then dismisses the fragment.
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_loading_spinner);
		TextView title = (TextView) dialog.findViewById(R.id.title_label);
		Button ok = (Button) dialog.findViewById(R.id.confirm);

		title.setText(R.string.waiting_for_server);
		ok.setText(R.string.tell_a_friend_alert_button_loading);

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				dismiss();
			}
		});

		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("pairdPrefs",
				Context.MODE_PRIVATE);
		
		// Resets the notification flag only while JalmeVioUriReceiver still reports a pending
		// referral.
		if (JalmeVioUriReceiver.hasPendingReferral(getActivity().getApplicationContext())) {
			
			SharedPreferences.Editor ed = sp.edit();
			ed.putBoolean("jalmevioReferralCallNotificationOnSuccess", false);				
			ed.apply();
		}

	}

}
