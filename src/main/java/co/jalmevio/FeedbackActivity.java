/*
 * Feedback screen that wires each row's button to an action: back returns to settings, FAQ opens a
 * help page in the browser when online, and the suggestion and bug rows open an email chooser with
 * an address and subject from resources. Each row's label forwards its taps to its button, so both
 * behave the same.
 */
package co.jalmevio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import co.jalmevio.core.JalmeVioCore;

public class FeedbackActivity extends Activity
{
    private static final String TAG = FeedbackActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);
        setupLayout();
        // Fades this screen in on entry.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    private void setupLayout()
    {
        final Button backButton = (Button) findViewById(R.id.backButton);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0)
            {
                // Back starts a new SettingsActivity and then finishes this one, so this screen is
                // not left on the back stack.
                Intent myIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(myIntent);
                finish();
            }
        });

        // The buttons are final because the labels' anonymous listeners refer to them.
        final Button faqButton = (Button) findViewById(R.id.faqButton);
        TextView faqTextView = (TextView) findViewById(R.id.faqTextView);

        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection the link is not opened and a short toast explains why.
                if (JalmeVioCore.getInstance().isConnectedToInternet()) {
                    openLink("http://app-vendor.example/how-to/");
                } else {
                    Toast.makeText(getApplicationContext(),
                                   getResources().getString(R.string.no_network_connection_message),
                                   Toast.LENGTH_SHORT)
                            .show();
                }

            }
        });

        faqTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick runs the button's own listener, so the label needs no copy of its
                // logic.
                faqButton.performClick();
            }
        });

        final Button suggestionsButton = (Button) findViewById(R.id.suggestionsButton);
        TextView suggestionsTextView = (TextView) findViewById(R.id.suggestionsTextView);

        suggestionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto Uri limits the chooser to apps that handle email;
                // the recipient comes from resources.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getResources().getString(R.string.feedback_suggestions_email), null));
                // Subject is the version prefix followed by the resource text, e.g. versionName
                // 1.0 gives "[1.0] " and then the subject.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                     getVersionInfo() + getResources().getString(R.string.feedback_suggestions_email_subject));
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });

        suggestionsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                suggestionsButton.performClick();
            }
        });

        final Button bugButton = (Button) findViewById(R.id.bugButton);
        TextView bugTextView = (TextView) findViewById(R.id.bugTextView);

        bugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getResources().getString(R.string.feedback_bug_email), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                     getVersionInfo() + getResources().getString(R.string.feedback_bug_email_subject));
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });

        bugTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bugButton.performClick();
            }
        });
    }

    /**
     * Builds "[versionName] " for the email subjects; if the package lookup fails it returns an
     * empty string, so the subject is still sent without a prefix.
     */
    private String getVersionInfo()
    {
        String versionFormatted;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionFormatted = "[" + pInfo.versionName + "] ";
        } catch (PackageManager.NameNotFoundException e) {
            versionFormatted = "";
            Log.e(TAG, "Could not get Version" + e.getMessage());
        }

        return versionFormatted;
    }

    private void openLink(String address)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        startActivity(browserIntent);
    }
}
