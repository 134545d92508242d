/*
 * Checks that PhonebookObserverService reacts to a contact added to the phone book whose number
 * belongs to a user registered on the fixture server. The server runs for the whole class. The
 * test registers two users, installs the device contacts and lets the app read them, then starts
 * the observer from the intent the app itself queued. After adding one contact it polls for
 * notification 1001. It then launches JalmeVioActivity from that notification's saved intent and
 * expects the "showContacts" fragment. tearDown destroys the service the test built.
 */
package co.jalmevio.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import co.jalmevio.DeviceContacts;
import co.jalmevio.JalmeVioActivity;
import co.jalmevio.PairdConstants;
import co.jalmevio.ServerFixture;
import co.jalmevio.core.models.JalmeVioFriend;

/**
 * The phone-book observer: a new contact whose number a user of the server linked raises the
 * "new friends" notification, which opens the found friends.
 */
@RunWith(RobolectricTestRunner.class)
public class PhonebookObserverTest {

    /**
     * Set inside the test from the app's own start intent; tearDown dereferences it, so every test
     * must assign it before it can end.
     */
    private ServiceController<PhonebookObserverService> service;

    /**
     * One server serves all tests of the class: it is started before the first and stopped after
     * the last.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
    }

    @AfterClass
    public static void stopServer() {
        ServerFixture.stop();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void aNewContactWhoUsesTheAppRaisesTheNewFriendsNotification() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both numbers belong to server users, but only the first is later added to the phone
        // book, so exactly one friend is expected.
        ServerFixture.userWithNumber(context, "+16502530021");
        ServerFixture.userWithNumber(context, "+16502530022");
        // the phone book and the number table already hold a number
        DeviceContacts contacts = DeviceContacts.install("212-736-0133");
        // Reading the phone book is what queues the observer service among the app's started
        // services.
        ServerFixture.readPhoneBook(context);
        // Robolectric returns started services oldest first; earlier intents for other services,
        // or with no component, are skipped. If none names the observer, started becomes null and
        // the loop's check throws, ending the test.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (started.getComponent() == null
                || !PhonebookObserverService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // the service App starts
        service = Robolectric.buildService(PhonebookObserverService.class, started).create().startCommand(0, 1);

        // This added number is the change the observer must notice, and it matches the first
        // registered user.
        contacts.add("650-253-0021");

        // The lookup answers asynchronously, so the loop runs the main looper and checks for id
        // 1001 up to 1000 times, 10 ms apart, which is about 10 seconds at most.
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification friends = null;
        for (int i = 0; i < 1000 && friends == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            friends = shadowOf(notifications).getNotification(1001);
        }
        assertNotNull(friends);
        // The saved intent is what a tap on the notification would launch; its extras carry the
        // notification type and the found friends.
        Intent open = shadowOf(friends.contentIntent).getSavedIntent();
        assertEquals(10, open.getIntExtra("notificationType", -1));
        ArrayList<JalmeVioFriend> found = open.getParcelableArrayListExtra("friends_list");
        assertEquals(1, found.size());
        // Only the number put in the phone book comes back, not the second registered user's.
        assertEquals("+16502530021", found.get(0).getSourceData());

        // a tap opens the main screen on the found-friends dialog
        PairdConstants.getPreferences(context).edit().putBoolean("firstStart", false).commit();
        // With firstStart set false just above, the activity skips its first-start path; it also
        // reads the package signatures, which Robolectric leaves empty, so one is filled in.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("00")};
        // Launching with the notification's intent imitates the tap; running the looper lets the
        // dialog's fragment transaction complete before the lookup by tag.
        ActivityController<JalmeVioActivity> main = Robolectric.buildActivity(JalmeVioActivity.class, open).setup();
        ShadowLooper.idleMainLooper();
        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag("showContacts"));
        // Ends the activity's lifecycle so it does not stay alive into the next test.
        main.pause().stop().destroy();
    }
}
