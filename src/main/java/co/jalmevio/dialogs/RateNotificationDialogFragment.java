/*
 * Shows a rate-the-app prompt whose title, body and three button labels come from string resource
 * ids stored in the arguments by createAlert. Each button records a choice in the "pairdPrefs"
 * shared preferences and then dismisses: Rate marks the app as rated and opens its store listing,
 * Not now stores a future time for the next request, and Never marks it as rated. Pausing the
 * fragment is handled like Not now.
 */
package co.jalmevio.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;

@SuppressLint("ValidFragment")
public class RateNotificationDialogFragment extends DialogFragment {

    private TextView title;
    private TextView body;
    private Button rate;
    private Button notNow;
    private Button notEver;

    /**
     * onCreateDialog reads the arguments under these five keys, so the fragment must be built
     * through this method for its texts to be set.
     */
    public static RateNotificationDialogFragment createAlert(int titleResId, int bodyResId, int rateTextResId, int notNowTextResId, int neverTextResId) {
        RateNotificationDialogFragment alert = new RateNotificationDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("title", titleResId);
        bundle.putInt("body", bodyResId);
        bundle.putInt("rateButtonText", rateTextResId);
        bundle.putInt("notNowButtonText", notNowTextResId);
        bundle.putInt("neverButtonText", neverTextResId);

        alert.setArguments(bundle);

        return alert;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_rate_notification);
        // Touches outside the dialog do not close it, so a button or a pause is the usual way it
        // ends.
        dialog.setCanceledOnTouchOutside(false);

        title = (TextView) dialog.findViewById(R.id.title_label);
        body = (TextView) dialog.findViewById(R.id.notification_body);
        rate = (Button) dialog.findViewById(R.id.buttonOk);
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
                RateNotificationDialogFragment.this.openGooglePlayToRate();
                dialog.dismiss();
            }
        });
        notNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateNotificationDialogFragment.this.postponeRating();
                dialog.dismiss();
            }
        });
        notEver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateNotificationDialogFragment.this.cancelRating();
                dialog.dismiss();
            }
        });

        return dialog;

    }

    @Override
    public void onPause() {
        // Any pause, such as the user leaving the screen, pushes the next request time forward
        // before the dialog is dismissed.
        postponeRating();
        super.onPause();
        dismiss();
    }

    private void openGooglePlayToRate() {

        SharedPreferences settings = getActivity().getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
        // The flag is applied before either intent is started, so it stays set even if neither
        // store intent can be handled.
        settings.edit().putBoolean("jalmevioWasRated", true).apply();

        // The market scheme targets an installed store app, and the running app's own package name
        // selects its listing.
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // No Play Store app available, fall back to the web page
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
    }

    private void postponeRating() {
        // a day
        long nextRateTime = System.currentTimeMillis() + PairdConstants.RATE_POSTPONE_DELAY;
        SharedPreferences settings = getActivity().getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
        settings.edit().putLong("jalmevioNextRatingRequest", nextRateTime).apply();
    }

    private void cancelRating() {
        SharedPreferences settings = getActivity().getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
        // Never writes the same flag as Rate, so code reading the preference cannot tell the two
        // choices apart.
        settings.edit().putBoolean("jalmevioWasRated", true).apply();
    }

}
