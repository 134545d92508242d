/*
 * Robolectric tests that open the walkthrough pager, the friends walkthrough and the settings
 * linking screen through one shared open helper, each with a plain explicit intent for its own
 * class. The helper drives each activity to resumed with setup() and records its controller, and
 * closeScreens pauses, stops and destroys every recorded screen after each test. The main looper
 * is idled after opening and after closing, so work the screens post runs before the assertions
 * and before the next test starts.
 */
package co.jalmevio.walkthrough;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import co.jalmevio.R;
import co.jalmevio.settings.FindFriendsLinkingActivity;

/**
 * The walkthrough and the find-friends steps open from the intents their callers send and show
 * what their code fills in.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkthroughScreensTest {

    private Context context;
    /**
     * JUnit makes a new instance for each test, so this list only ever holds the current test's
     * screens.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private <T extends Activity> T open(Class<T> screen) {
        // setup() runs create, start, post-create and resume and makes the window visible, so
        // findViewById and isShown see a laid-out screen.
        ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent(context, screen)).setup();
        opened.add(controller);
        // Runs messages posted during start-up, such as page or visibility changes, before the
        // caller inspects the screen.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            // Tears each screen down in the platform's order, so their onPause, onStop and
            // onDestroy run as they would on a device.
            screen.pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theWalkthroughHasFourPagesAndATapOnAnIntroPageTurnsIt() {
        Activity walkthrough = open(WalkthroughActivity.class);
        ViewPager pager = (ViewPager) walkthrough.findViewById(R.id.viewPager);

        assertEquals(4, pager.getAdapter().getCount());
        // On the first page the first breadcrumb must be the checked one.
        assertTrue(((RadioButton) walkthrough.findViewById(R.id.breadcrumbStep1Button)).isChecked());

        // The pager's first child is taken as the intro page shown at start; a click on it should
        // move to item 1.
        pager.getChildAt(0).performClick();
        // Lets any work the click posted run before the current item is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void findingFriendsStartsWithThePhoneNumberStep() {
        Activity friends = open(WalkthroughFriendsActivity.class);

        assertTrue(friends.findViewById(R.id.btnStep1).isShown());
        assertTrue(friends.findViewById(R.id.skipStepButton).isShown());
    }

    @Test
    public void linkingFromTheSettingsStartsWithThePhoneNumberStep() {
        Activity linking = open(FindFriendsLinkingActivity.class);

        assertTrue(linking.findViewById(R.id.btnStep1).isShown());
        // In the linking flow the phone-number step shows while this button stays GONE.
        assertEquals(View.GONE, linking.findViewById(R.id.digits_auth_button).getVisibility());
    }
}
