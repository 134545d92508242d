/*
 * Shows a feedback screen with a back button and two rows that open an email chooser. One row is
 * addressed to a suggestions address and the other to a bug-report address, both read from string
 * resources. Each subject starts with the app version in brackets from getVersionInfo, followed by
 * the matching subject string.
 */
package co.jalmevio.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import co.jalmevio.R;

public class SettingsFeedbackActivity extends Activity {

	private static final String TAG = SettingsFeedbackActivity.class
			.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_feedback_activity);

		setupLayout();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void setupLayout() {
		View backButton = findViewById(R.id.okButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		View suggestionsButton = findViewById(R.id.suggestionsButton);
		View suggestionsButtonGroup = findViewById(R.id.suggestionsButtonGroup);
		// The inner button copies its group's pressed state and takes no clicks itself, so the
		// whole group is the tap target; the bug row below uses the same setup.
		suggestionsButton.setDuplicateParentStateEnabled(true);
		suggestionsButton.setClickable(false);
		suggestionsButtonGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
						Uri.fromParts("mailto",
								getResources().getString(
										R.string.feedback_suggestions_email),
								null));
				emailIntent
						.putExtra(
								Intent.EXTRA_SUBJECT,
								getVersionInfo()
										+ getResources()
												.getString(
														R.string.feedback_suggestions_email_subject));
				startActivity(Intent.createChooser(emailIntent, "Send email..."));
			}
		});

		View bugButton = findViewById(R.id.bugButton);
		View bugButtonGroup = findViewById(R.id.bugButtonGroup);
		bugButton.setDuplicateParentStateEnabled(true);
		bugButton.setClickable(false);
		bugButtonGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent emailIntent = new Intent(
						Intent.ACTION_SENDTO,
						Uri.fromParts(
								"mailto",
								getResources().getString(
										R.string.feedback_bug_email), null));
				emailIntent.putExtra(
						Intent.EXTRA_SUBJECT,
						getVersionInfo()
								+ getResources().getString(
										R.string.feedback_bug_email_subject));
				startActivity(Intent.createChooser(emailIntent, "Send email..."));
			}
		});

	}

	@Override
	public void finish() {
		super.finish();

		// Closing always plays the same left/right slide animation as the password screen.
		overridePendingTransition(R.anim.intro_from_left, R.anim.outro_to_right);
	}

	/**
	 * Returns the version name in brackets followed by a space, so it reads apart from the subject
	 * text; if the package lookup fails it returns an empty string and the subject is the resource
	 * text alone.
	 */
	private String getVersionInfo() {
		String versionInfo = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionInfo = "[" + pInfo.versionName + "] ";
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Could not get Version" + e.getMessage());
		}

		return versionInfo;
	}
}
