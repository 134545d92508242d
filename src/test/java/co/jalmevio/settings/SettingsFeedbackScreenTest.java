/*
 * Checks the feedback screen, opened with the intent the settings send. It shows its OK button and
 * its bug and suggestion rows, and tapping the bug row starts a chooser that wraps a mailto
 * intent. That intent is addressed to the bug address string and carries a subject with the app
 * version in brackets in front.
 */
package co.jalmevio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.jalmevio.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsFeedbackScreenTest {

    @Test
    public void feedbackRowsOpenAnEmailToTheirAddressWithTheVersionInTheSubject() {
        // started the way SettingsActivity starts it
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SettingsFeedbackActivity.class);
        // setup brings the screen to resumed, so isShown reflects the laid-out views.
        Activity activity = Robolectric.buildActivity(SettingsFeedbackActivity.class, start).setup().get();

        assertTrue(activity.findViewById(R.id.okButton).isShown());
        View bugRow = activity.findViewById(R.id.bugButtonGroup);
        assertTrue(bugRow.isShown());
        assertTrue(activity.findViewById(R.id.suggestionsButtonGroup).isShown());

        bugRow.performClick();

        // The click does not start a mail app directly. It starts the system chooser, and the real
        // e-mail intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        // The scheme-specific part of a mailto URI is the address itself, so it must equal the bug
        // address string.
        assertEquals(activity.getString(R.string.feedback_bug_email), email.getData().getSchemeSpecificPart());
        // The subject is the version in brackets followed by the subject string. In this test
        // environment the version is 1.0, giving "[1.0] " plus the subject.
        assertEquals("[1.0] " + activity.getString(R.string.feedback_bug_email_subject),
                email.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
