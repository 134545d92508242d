/*
 * Shows a three-choice rating prompt and stores the user's choice in private shared preferences.
 * Rate marks the app as rated and opens its store page, falling back to the web page when nothing
 * handles the market URI. Not now stores a next-request time one day ahead. Never marks the app as
 * rated without opening anything. Each button closes the dialog after writing, and pausing also
 * writes the postponed time before dismissing.
 */
package co.jalmevio.drawing.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import co.jalmevio.R;

/**
 * Rating prompt. The user's choice is stored in the "pairdPrefs" preferences under
 * "jalmevioWasRated" or "jalmevioNextRatingRequest".
 */
@SuppressLint("ValidFragment")
public class RateNotificationDialogFragment extends DialogFragment {
	
	private TextView title, body;
	private Button rate, notNow, notEver;
	
	public static RateNotificationDialogFragment createAlert(int title, int body, int rateButtonText, int notNowButtonText, int neverButtonText) {
		
		RateNotificationDialogFragment alert = new RateNotificationDialogFragment();
		// The texts travel as string resource ids in the arguments and are read back in
		// onCreateDialog.
		Bundle bundle = new Bundle();
		bundle.putInt("title", title);
		bundle.putInt("body", body);
		bundle.putInt("rateButtonText", rateButtonText);
		bundle.putInt("notNowButtonText", notNowButtonText);
		bundle.putInt("neverButtonText", neverButtonText);
		alert.setArguments(bundle);
		
		return alert;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_notification_confirm_not_now_not_ever);

		title = (TextView) dialog.findViewById(R.id.title_label);
		body = (TextView) dialog.findViewById(R.id.notification_body);
		rate= (Button) dialog.findViewById(R.id.buttonOk);
		notNow = (Button) dialog.findViewById(R.id.buttonNotNow);
		notEver = (Button) dialog.findViewById(R.id.buttonNever);
		
		Bundle arguments = getArguments();
		title.setText(arguments.getInt("title"));
		body.setText(arguments.getInt("body"));
		
		rate.setText(arguments.getInt("rateButtonText"));
		notNow.setText(arguments.getInt("notNowButtonText"));
		notEver.setText(arguments.getInt("neverButtonText"));
		
		rate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openGooglePlayToRate();
				// Each handler writes its preference before closing the dialog, so the choice is
				// stored even if the store activity takes over right away.
				dialog.dismiss();

			}
		});
		
		notNow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				postponeRating();
				dialog.dismiss();

			}
		});
		
		notEver.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelRating();
				dialog.dismiss();

			}
		});

		return dialog;
	}

		
	@Override
	public void onPause() {
		// onPause writes the next-request time whenever it runs, in addition to any flag a button
		// already set.
		postponeRating();
		super.onPause();
		dismiss();
	}
	
	private void openGooglePlayToRate() {
		SharedPreferences settings = getActivity().getSharedPreferences("pairdPrefs", 0); //0 - for private mode
		// commit writes synchronously, so the flag is saved before the store page is launched.
		settings.edit().putBoolean("jalmevioWasRated", true).commit();

		// The market scheme needs a store app to handle it. Without one, startActivity throws
		// ActivityNotFoundException and the catch opens the http store page with the same package
		// name.
		Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
		}
	}

	private void postponeRating() {
		// The stored value is an absolute time in epoch milliseconds, not a delay: for example, a
		// call at time T stores T plus 86400000.
		long nextRateTime = System.currentTimeMillis() + 86400000L; //24 hours
		SharedPreferences settings = getActivity().getSharedPreferences("pairdPrefs", 0); //0 - for private mode
		settings.edit().putLong("jalmevioNextRatingRequest", nextRateTime).commit();
	}

	private void cancelRating() {
		SharedPreferences settings = getActivity().getSharedPreferences("pairdPrefs", 0); //0 - for private mode
		// Never writes the same flag as Rate, so the stored preferences do not tell the two
		// choices apart.
		settings.edit().putBoolean("jalmevioWasRated", true).commit();
	}
}
