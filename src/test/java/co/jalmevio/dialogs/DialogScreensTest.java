/*
 * Shows four popup fragments on a plain FragmentActivity and checks the texts and buttons their
 * code fills into the popup layouts: a question built by AlertDialogFragment.createQuestion, the
 * found-friends grid, the rating popup and the referral alert. Each test builds its fragment and
 * shows it. shown() then flushes the fragment transaction and the main looper, so the dialog
 * exists before its views are read through text() or findViewById. The expected labels are the
 * English resource values, compared as plain strings.
 */
package co.jalmevio.dialogs;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import co.jalmevio.R;
import co.jalmevio.core.models.JalmeVioFriend;
import co.jalmevio.core.models.JalmeVioFriendSourceType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The dialogs of the main screen open from the calls their callers make and show what their code
 * fills into the popup layouts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // these popups use none of the services App starts
public class DialogScreensTest {

    /**
     * A fresh host for each test from setUp; every fragment here is shown through its support
     * fragment manager.
     */
    private FragmentActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private Dialog shown(DialogFragment fragment) {
        // show() only queues a fragment transaction; running it and the looper here means
        // getDialog() returns the created, showing dialog.
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        assertTrue(fragment.getDialog().isShowing());
        return fragment.getDialog();
    }

    private static String text(Dialog dialog, int id) {
        // The id must name a TextView inside the dialog; any other view type fails the cast.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aQuestionShowsTitleBodyAndItsConfirmAndCancelButtons() {
        // The Runnable does nothing because the test only reads the dialog and never presses
        // confirm.
        AlertDialogFragment question = AlertDialogFragment.createQuestion(activity, R.string.popup_board_create_title,
                R.string.popup_board_create_body, R.string.popup_board_create_ok, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
        question.show();
        Dialog dialog = shown(question);

        assertEquals("New group", text(dialog, R.id.title_label));
        assertEquals(activity.getString(R.string.popup_board_create_body), text(dialog, R.id.bodyTextView));
        ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.buttons);
        // Exactly two buttons: confirm and cancel. Each button's label sits in a child view with
        // id buttonContent, looked up below.
        assertEquals(2, buttons.getChildCount());
        assertEquals("Create", ((TextView) dialog.findViewById(R.id.confirm).findViewById(R.id.buttonContent)).getText().toString());
        assertEquals("Cancel", ((TextView) dialog.findViewById(R.id.cancel).findViewById(R.id.buttonContent)).getText().toString());
    }

    @Test
    public void foundFriendsShowTheNewFriendTitleAndCountTheFriendsBeyondTheGrid() {
        ArrayList<JalmeVioFriend> friends = new ArrayList<JalmeVioFriend>();
        // Thirteen Facebook friends named "Friend a" to "Friend m", with ids id0 to id12 and
        // source data s0 to s12.
        for (int i = 0; i < 13; i++) {
            friends.add(new JalmeVioFriend("id" + i, "Friend " + (char) ('a' + i), null, "s" + i, JalmeVioFriendSourceType.FACEBOOK));
        }
        FindFriendsDialogFragment found = new FindFriendsDialogFragment(friends);
        // Passing the first friend's name gives the title asserted below, "Friend a joined
        // JalmeVio".
        found.setNewFacebookFriend(activity, friends.get(0).getName());
        // The same tag that the main screen looks up when opened from the new-friends
        // notification.
        found.show(activity.getSupportFragmentManager(), "showContacts");
        Dialog dialog = shown(found);

        assertEquals("Friend a joined JalmeVio", text(dialog, R.id.title_label));
        GridView grid = (GridView) dialog.findViewById(R.id.contacts_list);
        // Worked: 13 friends give 12 cells. Positions 0 to 10 hold 11 friends and position 11
        // holds a counter reading 2, since 13 − 11 = 2 friends are left out.
        assertEquals(12, grid.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh cell, so the counter's layout is read
        // as the adapter creates it.
        View counter = grid.getAdapter().getView(11, null, grid);
        assertEquals("2", ((TextView) counter.findViewById(R.id.usersLeftText)).getText().toString());
        // Unlike the question, this popup has a single button.
        assertEquals(1, ((ViewGroup) dialog.findViewById(R.id.buttons)).getChildCount());
    }

    @Test
    public void theRatingPopupShowsItsThreeChoices() {
        // The five resource ids are the title, the message and the labels of the three buttons.
        DialogFragment rate = RateNotificationDialogFragment.createAlert(R.string.popup_rate_title, R.string.popup_rate_message,
                R.string.popup_rate_ok_button, R.string.popup_rate_not_now_button, R.string.popup_rate_not_ever_button);
        rate.show(activity.getSupportFragmentManager(), "alert");
        Dialog dialog = shown(rate);

        assertEquals("Rate JalmeVio", text(dialog, R.id.title_label));
        // This popup's body lives in notification_body, not in bodyTextView as in the other
        // popups.
        assertEquals(activity.getString(R.string.popup_rate_message), text(dialog, R.id.notification_body));
        assertEquals("Rate", ((Button) dialog.findViewById(R.id.buttonOk)).getText().toString());
        assertEquals("Not now", ((Button) dialog.findViewById(R.id.buttonNotNow)).getText().toString());
        assertEquals("Never", ((Button) dialog.findViewById(R.id.buttonNever)).getText().toString());
    }

    @Test
    public void theReferralAlertShowsWhoJoinedAndItsDismissButton() {
        // The joined text is formatted with the name Ann before it becomes the alert's body.
        String body = activity.getString(R.string.tell_a_friend_notification_text_joined, "Ann");
        ReferralAlertFragment alert = ReferralAlertFragment.createAlert(body,
                activity.getString(R.string.tell_a_friend_dismiss_button_text), null);
        alert.show(activity.getSupportFragmentManager(), "alert");
        Dialog dialog = shown(alert);

        assertEquals("Ann joined through your invitation", text(dialog, R.id.bodyTextView));
        ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.buttons);
        assertEquals(1, buttons.getChildCount());
        assertEquals("Great", ((TextView) buttons.getChildAt(0).findViewById(R.id.buttonContent)).getText().toString());
        // Clicking the only button must close the alert; after the looper runs, either the dialog
        // is gone or it is no longer showing, and both pass.
        buttons.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(alert.getDialog() == null || !alert.getDialog().isShowing());
    }
}
