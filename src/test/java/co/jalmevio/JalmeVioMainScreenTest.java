/*
 * Robolectric tests that open the main activity, or a dialog fragment on a bare FragmentActivity
 * host, and check the views and texts that come up. One replacement server, started through
 * ServerFixture, serves the whole class and is stopped after its last test. Each test records the
 * activity controllers it builds in opened, and closeScreens takes them all down after the test.
 * show is the shared route for dialogs: it commits the fragment, runs the pending transaction and
 * idles the main looper, so the dialog is on screen before any assertion.
 */
package co.jalmevio;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import backend.ReplacementServer;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.DashboardMember;
import co.jalmevio.dialogs.InviteEmailDialogFragment;
import co.jalmevio.dialogs.InviteJalmeVioFriendsDialogFragment;
import co.jalmevio.dialogs.PictureShareFragment;
import co.jalmevio.dialogs.RemoveMemberDialogFragment;
import co.jalmevio.drawing.stickers.StickerPackDetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen and the popups that need the app's services open from the calls their callers
 * make and show what their code fills in.
 */
@RunWith(RobolectricTestRunner.class)
public class JalmeVioMainScreenTest {

    /**
     * Set once for the whole class; ServerFixture.start stores the same server in its own field,
     * which is the one ServerFixture.stop acts on.
     */
    private static ReplacementServer server;
    private Context context;
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time and holds
     * only that test's controllers.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Static and in @BeforeClass, so all tests in the class share one server, bound to the
        // port taken from the jalmevio.api.endpoint property when that property is set.
        server = ServerFixture.start();
    }

    @AfterClass
    public static void stopServer() {
        ServerFixture.stop();
    }

    @Before
    public void setUp() {
        // Robolectric gives each test a fresh application, so this is read again for every test.
        context = RuntimeEnvironment.getApplication();
    }

    /** The main screen as the launcher opens it after the first start. */
    private JalmeVioActivity mainScreen() {
        // commit writes synchronously, so the activity built below already sees firstStart as
        // false when it reads the preferences.
        PairdConstants.getPreferences(context).edit().putBoolean("firstStart", false).commit();
        // the key hash log reads the package's signatures, which Robolectric leaves empty
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new android.content.pm.Signature[] {new android.content.pm.Signature("00")};
        // The action and category make a launcher intent, and setClass pins it to the main
        // activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, JalmeVioActivity.class);
        // setup runs create, start, postCreate, resume and visible, so the activity is fully on
        // screen when it is returned.
        ActivityController<JalmeVioActivity> main = Robolectric.buildActivity(JalmeVioActivity.class, launch).setup();
        opened.add(main);
        // Runs work posted during startup, so views filled in by posted messages are there before
        // the test looks.
        ShadowLooper.idleMainLooper();
        return main.get();
    }

    private FragmentActivity host() {
        // A plain host for dialogs that need no app screen behind them; it is also recorded so it
        // gets destroyed after the test.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        opened.add(host);
        return host.get();
    }

    /** Closes the screens, so their receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            // Every recorded controller was brought up to resumed, so it is walked back down
            // through pause and stop before destroy.
            screen.pause().stop().destroy();
        }
        // Delivers messages posted during teardown, so they do not leak into the next test.
        ShadowLooper.idleMainLooper();
    }

    private static Dialog show(FragmentActivity host, DialogFragment fragment) {
        // show only schedules a transaction; without the next line getDialog would still be null.
        fragment.show(host.getSupportFragmentManager(), "alert");
        host.getSupportFragmentManager().executePendingTransactions();
        // Lets messages posted while the dialog is built run before its views are read.
        ShadowLooper.idleMainLooper();
        assertTrue(fragment.getDialog().isShowing());
        return fragment.getDialog();
    }

    private static String text(View root, int id) {
        // The id must name a TextView under root: a missing id fails with a NullPointerException
        // and any other view type with a ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theLauncherOpensTheLockscreenOverTheDrawingScreenWithTheSignInDrawer() {
        JalmeVioActivity activity = mainScreen();

        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.clockView));
        assertNotNull(activity.findViewById(R.id.lockscreenPager));
        assertNotNull(activity.findViewById(R.id.drawingView));
        assertNotNull(activity.findViewById(R.id.brushToolsMenu).findViewById(R.id.brush1));
        assertEquals(View.GONE, activity.findViewById(R.id.invitesText).getVisibility());
        // signed out, so the drawer holds the sign-in prompt
        ViewGroup drawer = (ViewGroup) activity.findViewById(R.id.settingsFragmentHolder);
        assertNotNull(drawer.findViewById(R.id.signInButton));
    }

    @Test
    public void removingAMemberAsksWithTheirName() {
        DashboardMember bob = new DashboardMember().setMemberId("bob@example.com").setName("Bob");
        // The expected body text below is built from the member's name, Bob, and not from the
        // member id.
        Dialog dialog = show(host(), new RemoveMemberDialogFragment(null, new Dashboard("d1"), bob));

        assertEquals("Remove friend", text(dialog.getWindow().getDecorView(), R.id.title_label));
        assertEquals("Remove Bob from this group?", text(dialog.getWindow().getDecorView(), R.id.remove_body));
        // The buttons are checked by position: the first child must read Remove and the second
        // Cancel.
        ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.buttons);
        assertEquals("Remove", text(buttons.getChildAt(0), R.id.buttonContent));
        assertEquals("Cancel", text(buttons.getChildAt(1), R.id.buttonContent));
    }

    @Test
    public void invitingFriendsStartsWithNothingToSend() {
        Dialog dialog = show(host(), new InviteJalmeVioFriendsDialogFragment(null, new Dashboard("d1")));

        assertEquals("Invite friends", text(dialog.getWindow().getDecorView(), R.id.title_label));
        // With no friend picked yet, the done button starts disabled.
        assertFalse(dialog.findViewById(R.id.invite_done).isEnabled());
        assertNotNull(dialog.findViewById(R.id.addEmailButton));
    }

    /** A device contact for the e-mail invite list. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true marks the provider as loaded.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * The uri, projection, selection and order are ignored: every query gets the same single
         * row.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // the e-mail rows carry the contact's name both as the row's and as the contact's display name
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA});
            cursor.addRow(new Object[] {1, "Ann Lee", "Ann Lee", "ann@example.com"});
            return cursor;
        }
        /**
         * Nothing is stored, so inserts give no uri and deletes and updates report zero rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void theEmailInviteListsTheDevicesContacts() throws Exception {
        // Registering under the contacts authority routes the dialog's contact queries to the
        // provider above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Dialog dialog = show(host(), new InviteEmailDialogFragment(null, new Dashboard("d1")));
        // Polls at most 100 times with 10 ms sleeps, about one second, idling the main looper each
        // round until the progress bar is no longer visible. If it is still visible at the limit,
        // the loop just ends and the count assertion below reports the failure.
        for (int i = 0; i < 100 && dialog.findViewById(R.id.progress_bar_contacts).getVisibility() == View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        ListView list = (ListView) dialog.findViewById(R.id.contacts_list);
        // the header row, the contact, the footer row
        assertEquals(3, list.getAdapter().getCount());
        // Position 0 is the header, so position 1 is the single contact served by the provider.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Ann Lee", text(row, R.id.nameTextView));
        assertEquals("ann@example.com", text(row, R.id.emailTextView));
        // a tap on the header row picks no contact
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    @Test
    public void sharingStartsWithNoNetworkPicked() {
        Dialog dialog = show(host(), PictureShareFragment.getInstance());

        // Both network toggles start unchecked.
        assertFalse(((android.widget.ToggleButton) dialog.findViewById(R.id.btnFacebook)).isChecked());
        assertFalse(((android.widget.ToggleButton) dialog.findViewById(R.id.btnTwitter)).isChecked());
        // The share button's background must be a ColorDrawable for this cast to hold. Its colour
        // must equal the grey up colour from resources.
        assertEquals(context.getResources().getColor(R.color.image_button_grey_up),
                ((android.graphics.drawable.ColorDrawable) dialog.findViewById(R.id.btnShare).getBackground()).getColor());
    }

    @Test
    public void anUnboughtStickerPackOffersToBuyIt() {
        // the drawing screen's sticker tray opens it over the main screen
        Dialog dialog = show(mainScreen(), StickerPackDetails.createInstance(8001, "test_sticker_pack01"));

        // Pack 8001 is shown over a real main screen rather than a bare host, and its buy details
        // must be visible.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.buy_information).getVisibility());
        dialog.findViewById(R.id.dismiss_button).performClick();
        // The click's dismissal is delivered before the next line checks that the dialog has
        // closed.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
