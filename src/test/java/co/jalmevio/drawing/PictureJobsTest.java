/*
 * Drives JalmeVioActivity with touches and clicks against a fixture server, as a logged-in user
 * whose group a partner account has joined: gallery paging, strokes and uploads, backgrounds from
 * a picked image, the camera or a share, text and stickers, undo and clear, the partner's
 * pictures, sharing, and offline retries. Every screen opened through open() is recorded, so
 * closeScreens can pause them all, let queued broadcasts land, then stop and destroy them. App
 * results come as broadcasts awaited through ServerFixture.listen; server results are read back
 * over HTTP. The helpers until, tap, touch and stroke advance the looper and frames so animations
 * and background work progress.
 */
package co.jalmevio.drawing;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import com.android.vending.billing.UnpaidBillingService;
import com.ixlatia.facebook.FacebookManager;

import co.jalmevio.DeviceCameraShadow;
import co.jalmevio.DeviceWallpaperShadow;
import co.jalmevio.JalmeVioActivity;
import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.ServerFixture;
import co.jalmevio.core.HeartbeatService;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.models.DashboardMember;
import co.jalmevio.core.models.database.DAO;
import co.jalmevio.core.service.RetryDownloadService;
import co.jalmevio.core.service.RetryUploadService;
import co.jalmevio.drawing.stickers.StickerManager;
import co.jalmevio.importer.ImageImporterActivity;
import co.jalmevio.utils.ui.menu.MenuView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The picture jobs as a new user does them, logged in with a group that has a partner: the
 * gallery, drawing and sending, the background from a gallery image or another app's share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceWallpaperShadow.class, DeviceCameraShadow.class})
public class PictureJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    // Controllers of every screen open() built during the current test; closeScreens ends them and
    // empties the list.
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    // me holds what newLoggedInUser returns for the logged-in user, partner the second account's
    // email, and board the id of the first active dashboard both accounts share.
    private String me;
    private String partner;
    private String board;

    // One server serves all tests of the class, from before the first test to after the last.
    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
    }

    @AfterClass
    public static void stopServer() {
        ServerFixture.stop();
    }

    /** A new account whose group the partner (another device) has joined; walkthrough done. */
    @Before
    public void logInWithAPartner() throws Exception {
        me = ServerFixture.newLoggedInUser(context, "Ann");
        // Logging in gives the new user an active dashboard; the first one's id is the group every
        // test works on.
        board = JalmeVioCore.getInstance().getActiveDashboards().get(0).getId();
        partner = ServerFixture.newEmail();
        // The partner logs in under a fresh email through the API, so the server knows the account
        // before the invite names it.
        ServerFixture.callAs(partner, "api/login", "{\"email\":\"" + partner + "\"}");
        // Listening starts before the invite call, so its result broadcast is not missed if it
        // arrives quickly.
        ServerFixture.Broadcasts invited = ServerFixture.listen(context, "ARUI");
        List<DashboardMember> members = new ArrayList<DashboardMember>();
        members.add(new DashboardMember().setMemberId(partner));
        JalmeVioCore.getInstance().personalInviteFriend(members, board, 5);
        // A result of 0 is required; the default of 2 makes a broadcast without the extra fail as
        // well.
        assertEquals(0, invited.await("ARUI").getIntExtra("result", 2));
        invited.close();
        // The partner accepts as another device would, so the group has two members before each
        // test begins.
        ServerFixture.callAs(partner, "api/dashboards/" + board + "/invitation/acceptV2", "");
        PairdConstants.getPreferences(context).edit().putBoolean("firstStart", false).commit();
        // the key hash log reads the package's signatures, which Robolectric leaves empty
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new android.content.pm.Signature[] {new android.content.pm.Signature("00")};
    }

    /**
     * Pauses the screens first (they leave the LocalBroadcastManager there) and lets the
     * broadcasts already queued for them arrive while they are alive, then ends them.
     */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            screen.pause();
        }
        ShadowLooper.idleMainLooper();
        for (ActivityController<?> screen : opened) {
            screen.stop().destroy();
        }
        // Emptying the list lets closeScreens run twice, as it does when a test calls it directly
        // before @After, without ending a screen a second time.
        opened.clear();
        // Runs whatever the destroyed screens posted on the looper, so it does not spill into the
        // next test.
        ShadowLooper.idleMainLooper();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume and makes the window visible; the looper is then
        // run so start-up work posted by the screen is done before the test touches views.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    @Test
    public void theGalleryShowsEachGroupMarksItSeenAndATapOpensItsDrawing() throws Exception {
        // A second group is created so the gallery has two pages to swipe between.
        ServerFixture.Broadcasts created = ServerFixture.listen(context, "ARCB");
        JalmeVioCore.getInstance().requestCreateBoard(101);
        assertEquals(0, created.await("ARCB").getIntExtra("result", 2));
        created.close();
        // the partner draws on the first group, so the app opens on it
        ServerFixture.Broadcasts drawn = ServerFixture.listen(context, "ADIU");
        ServerFixture.uploadAs(partner, board, pngOf(0xffcc0000));
        ServerFixture.deliver(context, ServerFixture.push("tag", board, "iu"));
        // Waiting for the broadcast ensures the partner's picture has been handled before the
        // screen opens on it.
        drawn.await("ADIU");
        drawn.close();
        // A launcher intent, as from the home screen, so the app chooses which group to show.
        final JalmeVioActivity screen = open(JalmeVioActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, JalmeVioActivity.class));
        // the first time, the lockscreen tutorial comes first
        until(screen, () -> screen.findViewById(R.id.startButton) != null && screen.findViewById(R.id.startButton).isShown());
        screen.findViewById(R.id.startButton).performClick();
        // lockFragment becomes enabled once the tutorial is dismissed.
        until(screen, () -> screen.findViewById(R.id.lockFragment).isEnabled());
        final String first = lastViewed();
        assertEquals(board, first);
        // push throws AssertionError when the server has sent no such push, which awaitPush also
        // relies on, so this line asserts that the viewed group got an msu push.
        ServerFixture.push("tag", first, "msu");

        // swipe to the other group's page: it is the one viewed and it is seen
        int[] at = new int[2];
        // The pager's window position; every touch below is 100 px under its top edge so it lands
        // on the pager.
        screen.findViewById(R.id.pagerTouchDetector).getLocationInWindow(at);
        // Worked: when the shown group is the first active one, a step of −20 drags left from x
        // 160 to 20 over 7 moves to reach the other page; otherwise +20 drags right from 160 to
        // 300.
        int step = JalmeVioCore.getInstance().getActiveDashboards().get(0).getId().equals(first) ? -20 : 20;
        View window = screen.getWindow().getDecorView();
        // Touches go to the decor view so they pass through the window's dispatch to whatever view
        // lies under them, as a finger's would.
        touch(window, MotionEvent.ACTION_DOWN, 160, at[1] + 100);
        for (int i = 1; i <= 7; i++) {
            touch(window, MotionEvent.ACTION_MOVE, 160 + i * step, at[1] + 100);
        }
        touch(window, MotionEvent.ACTION_UP, 160 + 7 * step, at[1] + 100);
        // The swipe counts as done once a different group is stored as last viewed.
        until(screen, () -> !first.equals(lastViewed()));
        ServerFixture.push("tag", lastViewed(), "msu");

        // A down and an up at one spot make a tap on the page, which must open its drawing view.
        touch(window, MotionEvent.ACTION_DOWN, 100, at[1] + 100);
        touch(window, MotionEvent.ACTION_UP, 100, at[1] + 100);
        until(screen, () -> screen.findViewById(R.id.drawingView).isShown());
    }

    @Test
    public void aStrokeTellsThePartnerAndCommittingSendsTheDrawing() throws Exception {
        // The drawing start intent opens the screen straight on the board's drawing.
        JalmeVioActivity screen = open(JalmeVioActivity.class, JalmeVioActivity.getDrawingStartIntent(context, board));
        // Listening starts before the close click that triggers the upload.
        ServerFixture.Broadcasts uploads = ServerFixture.listen(context, "ARUPDI");
        stroke(screen.findViewById(R.id.drawingView));
        // awaitPush polls until the server has sent the board's mou push; its sender must be the
        // logged-in user.
        assertEquals(me, awaitPush(board, "mou").get("sender"));
        // the heartbeat, every 15 minutes while drawing, tells the server again
        Intent beat = null;
        // Among the scheduled alarms, the one whose PendingIntent targets HeartbeatService must
        // repeat every 15 × 60 × 1000 = 900,000 ms; its intent is kept to run the service by hand.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent operation = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (operation != null && operation.getComponent() != null && operation.getComponent().getClassName().equals(HeartbeatService.class.getName())) {
                assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());
                beat = operation;
            }
        }
        // Counts the is-drawing pushes before the heartbeat, so exactly one new push can be
        // detected.
        int before = onlinePushes();
        // Runs the heartbeat service with the alarm's own intent, as the alarm going off would.
        Robolectric.buildService(HeartbeatService.class, beat).create().startCommand(0, 1);
        // Polls up to 500 times, 10 ms apart, about 5 seconds, until the count grows.
        for (int i = 0; i < 500 && onlinePushes() == before; i++) {
            Thread.sleep(10);
        }
        assertEquals(before + 1, onlinePushes());

        // Closing the drawing commits it, which sends the upload whose result is awaited next.
        screen.findViewById(R.id.drawingCloseButton).performClick();
        assertEquals(0, uploads.await("ARUPDI").getIntExtra("result", 2));
        uploads.close();
        // The board's iu push must come from this user after the upload.
        assertEquals(me, ServerFixture.push("tag", board, "iu").get("sender"));
        // Status 200 means the server holds version 1 of the board's foreground layer.
        assertEquals(200, image("fg", 1));
    }

    @Test
    public void aGalleryImageImportedInTheDrawingIsSentAsItsBackground() throws Exception {
        final JalmeVioActivity drawing = open(JalmeVioActivity.class, JalmeVioActivity.getDrawingStartIntent(context, board));
        // tap goes through the window's touch path rather than performClick, so the button is hit
        // as a finger would hit it.
        tap(drawing, drawing.findViewById(R.id.pictureButton));
        until(drawing, () -> ((MenuView) drawing.findViewById(R.id.pictureMenu)).getState() == MenuView.MenuState.Open);
        tap(drawing, drawing.findViewById(R.id.pictureMenuSelectBackground));
        // The app starts a chooser for a result; the intent wrapped in its EXTRA_INTENT must ask
        // for content.
        Intent chooser = shadowOf(drawing).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Answers the chooser with the photo's Uri, as though the user had picked it.
        shadowOf(drawing).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo()));

        Intent toImporter = shadowOf(drawing).getNextStartedActivity();
        // The importer must be told which board the picked image is for.
        assertEquals(board, toImporter.getStringExtra(ImageImporterActivity.EXTRA_DASHBOARD_ID));
        // cropAndCommit returns the drawing intent the importer starts; opening it loads the image
        // as background.
        JalmeVioActivity withBackground = open(JalmeVioActivity.class, cropAndCommit(toImporter));
        ServerFixture.Broadcasts uploads = ServerFixture.listen(context, "ARUPDI");
        withBackground.findViewById(R.id.drawingCloseButton).performClick();
        assertEquals(0, uploads.await("ARUPDI").getIntExtra("result", 2));
        uploads.close();
        // The background layer, not the foreground, must be stored at version 1.
        assertEquals(200, image("bg", 1));
    }

    // Native graphics mode, so bitmaps decoded from the server hold real pixels for the colour
    // check below.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoFromTheCameraIsSentAsTheBackground() throws Exception {
        // the device has a back camera
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // The camera info and both system features make the device report a back camera, so the
        // camera option can open.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        final JalmeVioActivity screen = open(JalmeVioActivity.class, JalmeVioActivity.getDrawingStartIntent(context, board));
        tap(screen, screen.findViewById(R.id.pictureButton));
        until(screen, () -> ((MenuView) screen.findViewById(R.id.pictureMenu)).getState() == MenuView.MenuState.Open);
        tap(screen, screen.findViewById(R.id.pictureMenuOpenCamera));
        // the system creates the preview's surface
        SurfaceView preview = (SurfaceView) ((ViewGroup) screen.findViewById(R.id.drawingViewCamera)).getChildAt(0);
        // Robolectric's surface holder does not call its callbacks itself, so each registered
        // callback gets surfaceCreated and then surfaceChanged with the preview's size.
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
            callback.surfaceChanged(surface, 0, preview.getWidth(), preview.getHeight());
        }

        screen.findViewById(R.id.takePictureButton).performClick();
        // The camera view hides once the photo is taken and handed to the drawing.
        until(screen, () -> !screen.findViewById(R.id.drawingViewCamera).isShown());
        ServerFixture.Broadcasts uploads = ServerFixture.listen(context, "ARUPDI");
        screen.findViewById(R.id.drawingCloseButton).performClick();
        assertEquals(0, uploads.await("ARUPDI").getIntExtra("result", 2));
        uploads.close();
        // the server's background is the photo
        URL url = new URL(ServerFixture.server.baseUrl() + "images/" + board + "/bg/1");
        Bitmap sent = BitmapFactory.decodeStream(url.openStream());
        // The centre pixel of the sent background is compared with the photo's colour.
        int pixel = sent.getPixel(sent.getWidth() / 2, sent.getHeight() / 2);
        for (int shift = 0; shift < 32; shift += 8) {
            // Worked: shifts of 0, 8, 16 and 24 pick each 8-bit channel in turn; every channel may
            // differ from PHOTO_COLOUR's by up to 8.
            assertEquals(DeviceCameraShadow.PHOTO_COLOUR >>> shift & 0xff, pixel >>> shift & 0xff, 8);
        }
    }

    @Test
    public void anotherAppsSharedImageBecomesTheBackgroundOfTheLastViewedGroup() throws Exception {
        // A send of a JPEG stream, as another app shares an image.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo());
        // Resolves which of this app's activities takes the share and names it explicitly, so
        // open() can build that activity.
        share.setComponent(context.getPackageManager().resolveActivity(share, 0).activityInfo.getComponentName());

        Intent toDrawing = cropAndCommit(share);
        // The share goes through the importer, whose commit must open the drawing with the
        // LoadBackground action for the board from setUp.
        assertEquals("co.jalmevio.JalmeVioActivity.LoadBackground", toDrawing.getAction());
        assertEquals(board, toDrawing.getStringExtra("JalmeVioActivity.DashboardId"));
    }

    @Test
    public void textAndAFreeStickerGoOnTheSentDrawingWhileAPaidPackStaysLocked() throws Exception {
        // the store answers the app's billing bind, as on a device: nothing bought
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // The billing bind is answered by an UnpaidBillingService stub under a store component
        // name, so the app sees no purchases.
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), new UnpaidBillingService());
        StickerManager.setup(context);
        // Waits up to about 5 seconds for the app to store its purchase state, so the paid pack is
        // already locked when the screen opens.
        for (int i = 0; i < 500 && !PairdConstants.getPreferences(context).contains("inAppPurchases"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        final JalmeVioActivity screen = open(JalmeVioActivity.class, JalmeVioActivity.getDrawingStartIntent(context, board));

        screen.findViewById(R.id.textToolsButton).performClick();
        // The text field shows only after the tray's change has run through frames.
        until(screen, () -> screen.findViewById(R.id.textEditField).isShown());
        ((EditText) screen.findViewById(R.id.textEditField)).setText("Hi Bob");
        screen.findViewById(R.id.closeTextToolTrayButton).performClick();
        // Closing the text tray must bring back a main tray whose animation has ended before the
        // next tool button is pressed.
        until(screen, () -> settled(screen.findViewById(R.id.mainToolsTray)));

        screen.findViewById(R.id.stickerToolsButton).performClick();
        until(screen, () -> settled(screen.findViewById(R.id.stickerToolsTray)));
        GridView paid = stickerPack(screen, R.id.stickerPack02Button);
        // Tapping a sticker of the paid pack, with nothing bought, must give the usage error toast
        // and not place the sticker.
        paid.performItemClick(paid.getAdapter().getView(0, null, paid), 0, 0);
        assertEquals(context.getString(R.string.sticker_usage_error), ShadowToast.getTextOfLatestToast());
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("StickerPackDetails")).dismiss();
        // The paid pack's page was dismissed just above because both pages use the tag
        // StickerPackDetails that stickerPack looks up.
        GridView free = stickerPack(screen, R.id.stickerPack01Button);
        // The free pack has three stickers; the first is placed on the drawing.
        assertEquals(3, free.getAdapter().getCount());
        free.performItemClick(free.getAdapter().getView(0, null, free), 0, 0);
        screen.findViewById(R.id.closeStickerToolTrayButton).performClick();
        until(screen, () -> settled(screen.findViewById(R.id.mainToolsTray)));

        ServerFixture.Broadcasts uploads = ServerFixture.listen(context, "ARUPDI");
        screen.findViewById(R.id.drawingCloseButton).performClick();
        assertEquals(0, uploads.await("ARUPDI").getIntExtra("result", 2));
        uploads.close();
        // The text and sticker go out with the drawing as foreground version 1.
        assertEquals(200, image("fg", 1));
    }

    @Test
    public void theBrushIsRememberedUndoTakesAStrokeBackAndClearShowsItsTipOnce() throws Exception {
        final JalmeVioActivity screen = open(JalmeVioActivity.class, JalmeVioActivity.getDrawingStartIntent(context, board));
        screen.findViewById(R.id.drawingToolsButton).performClick();
        until(screen, () -> settled(screen.findViewById(R.id.drawingToolsTray)));
        // pick waits for each menu to open and then close, so the next pick starts from a closed
        // menu.
        pick(screen, R.id.sizeButton, R.id.sizeToolsMenu, R.id.size4);
        pick(screen, R.id.colorButton, R.id.colorToolsMenu, R.id.color5);
        screen.findViewById(R.id.closeDrawingToolTrayButton).performClick();
        until(screen, () -> settled(screen.findViewById(R.id.mainToolsTray)));

        stroke(screen.findViewById(R.id.drawingView));
        // Undo is shown once there is a stroke; after undoing the only stroke, the clear button
        // shows instead.
        assertTrue(screen.findViewById(R.id.undoButton).isShown());
        screen.findViewById(R.id.undoButton).performClick();
        assertTrue(screen.findViewById(R.id.clearButton).isShown());

        // a long press reverts to the last received picture (strokes less than 400 ms apart share an undo step)
        final long undone = System.currentTimeMillis();
        // Running frames for more than 500 ms puts the next stroke past the 400 ms window, so it
        // forms its own undo step.
        until(screen, () -> System.currentTimeMillis() > undone + 500);
        stroke(screen.findViewById(R.id.drawingView));
        screen.findViewById(R.id.undoButton).performLongClick();
        // The long press queues a revert dialog under tag "alert"; the transaction is run here so
        // the fragment can be found.
        screen.getSupportFragmentManager().executePendingTransactions();
        Dialog revert = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("alert")).getDialog();
        assertEquals(context.getString(R.string.popup_drawing_revert_title), ((TextView) revert.findViewById(R.id.title_label)).getText().toString());
        revert.findViewById(R.id.confirm).performClick();
        // After the revert is confirmed, the clear button shows again.
        until(screen, () -> screen.findViewById(R.id.clearButton).isShown());

        stroke(screen.findViewById(R.id.drawingView));
        screen.findViewById(R.id.clearButton).performClick();
        // Clearing a stroke must show its tip; nextButton may not exist at first, so it is checked
        // for null.
        until(screen, () -> screen.findViewById(R.id.nextButton) != null && screen.findViewById(R.id.nextButton).isShown());

        // Ending the screens here makes them save their settings before the preferences are read;
        // the later @After finds an empty list.
        closeScreens();
        // The size chosen as size4 must be stored as exactly 60, with no tolerance.
        assertEquals(60f, PairdConstants.getPreferences(context).getFloat("brushSize", 0), 0);
        assertTrue(PairdConstants.getPreferences(context).getBoolean(DrawingFragment.SETTINGS_SAW_DRAW_CLEAR_POPUP, false));
    }

    @Test
    public void thePartnersDrawingShowsAsABannerAndTheirPictureArrivesByPush() throws Exception {
        final JalmeVioActivity screen = open(JalmeVioActivity.class, JalmeVioActivity.getDrawingStartIntent(context, board));
        // Listens for both actions at once, since each is awaited in turn below.
        ServerFixture.Broadcasts received = ServerFixture.listen(context, "ADOU", "ADIU");

        ServerFixture.callAs(partner, "api/dashboards/" + board + "/onlineUsers", "application/json", new byte[0]);
        // After the partner's call to onlineUsers, the board's mou push is delivered to the app as
        // a device would receive it.
        ServerFixture.deliver(context, ServerFixture.push("tag", board, "mou"));
        received.await("ADOU");
        until(screen, () -> screen.findViewById(R.id.drawingAlertHolder).isShown());
        // The banner text must end with the is-drawing phrase.
        assertTrue(((TextView) screen.findViewById(R.id.drawingAlertText)).getText().toString()
                .endsWith(context.getString(R.string.drawing_alert_is_drawing)));

        ServerFixture.uploadAs(partner, board, pngOf(0xffcc0000));
        ServerFixture.deliver(context, ServerFixture.push("tag", board, "iu"));
        assertEquals(board, received.await("ADIU").getStringExtra("dashboardId"));
        received.close();
        final DrawingFragment drawing = (DrawingFragment) screen.getSupportFragmentManager().findFragmentById(R.id.drawFragment);
        // pngOf fills the whole 1024 × 1284 image with one colour, so any pixel inside, such as
        // (500, 600), must end up in the partner's colour.
        until(screen, () -> drawing.getImage().foreground.getPixel(500, 600) == 0xffcc0000);
    }

    @Test
    public void aDrawingIsSavedToTheGalleryAndPostedOnFacebook() throws Exception {
        // nanoTime gives each run its own Facebook id, so users registered on the stub in earlier
        // runs do not clash.
        String facebookId = "fb" + System.nanoTime();
        // Registers a stub graph user with this user's email and no friends.
        post("graph/_users", "{\"id\":\"" + facebookId + "\",\"name\":\"Ann\",\"email\":\"" + me + "\",\"friends\":[]}");
        // The property is set only for this test and cleared in finally.
        System.setProperty("jalmevio.facebook.user", facebookId);
        try {
            JalmeVioActivity screen = open(JalmeVioActivity.class, JalmeVioActivity.getDrawingStartIntent(context, board));
            stroke(screen.findViewById(R.id.drawingView));

            Dialog share = sharePopup(screen);
            share.findViewById(R.id.btnFacebook).performClick();
            // Waits up to about 5 seconds for the Facebook login to finish.
            for (int i = 0; i < 500 && !FacebookManager.getInstance().isLoggedIn(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            assertTrue(((ToggleButton) share.findViewById(R.id.btnFacebook)).isChecked());
            share.findViewById(R.id.btnShare).performClick();
            String posts = "[]";
            // Polls the stub's posts up to 500 times, 10 ms apart, until the list is no longer
            // empty.
            for (int i = 0; i < 500 && posts.equals("[]"); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
                posts = get("_stub/posts");
            }
            // On failure the message is the posts text, which shows what the stub received.
            assertTrue(posts, posts.contains("\"from\":\"" + facebookId + "\"") && posts.contains("\"type\":\"photo\""));

            // A second share popup is opened, and its save button must write one file into the
            // public Pictures/JalmeVio album.
            sharePopup(screen).findViewById(R.id.btnSaveToGallery).performClick();
            File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "JalmeVio");
            assertEquals(1, album.list().length);
            // The most recent broadcast the app sent must carry the saved file's Uri.
            Intent scan = shadowOf((Application) context).getBroadcastIntents().get(shadowOf((Application) context).getBroadcastIntents().size() - 1);
            assertEquals(Uri.fromFile(new File(album, album.list()[0])), scan.getData());
        } finally {
            // Runs even when an assert fails, so the property and the FacebookManager login do not
            // carry into other tests.
            System.clearProperty("jalmevio.facebook.user");
            FacebookManager.getInstance().logout();
        }
    }

    /** The share popup that the drawing's share button opens. */
    private static Dialog sharePopup(JalmeVioActivity screen) {
        // The click queues the popup's fragment; the transaction and the looper are run so it can
        // be found under "sharePicture".
        screen.findViewById(R.id.shareButton).performClick();
        screen.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("sharePicture")).getDialog();
    }

    @Test
    public void offlineTheDrawingWaitsAndThePartnersPictureIsFetchedOnceTheNetworkComesBack() throws Exception {
        JalmeVioActivity screen = open(JalmeVioActivity.class, JalmeVioActivity.getDrawingStartIntent(context, board));
        ServerFixture.Broadcasts results = ServerFixture.listen(context, "ARUPDI", "ARUDI", "ADIU");
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored later.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // A null active network plus the connectivity broadcast make the app see that the network
        // is gone.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();

        stroke(screen.findViewById(R.id.drawingView));
        screen.findViewById(R.id.drawingCloseButton).performClick();
        // Waits until the DAO marks the board's upload as pending.
        for (int i = 0; i < 500 && !DAO.getInstance().getPendingUpload(board).isPending(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(DAO.getInstance().getPendingUpload(board).isPending());
        // meanwhile the partner draws; fetching it fails
        ServerFixture.uploadAs(partner, board, pngOf(0xff00aa00));
        ServerFixture.deliver(context, ServerFixture.push("tag", board, "iu"));
        results.await("ARUDI");
        // After the ARUDI broadcast, the partner's picture must be waiting as a pending download.
        assertTrue(DAO.getInstance().getPendingDownload(board).isPending());

        shadowOf(network).setActiveNetworkInfo(online);
        // The network comes back and the app is told through the same broadcast.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // The loop below drains every started service: only the two retry services are run with
        // their own intents, and the rest are discarded.
        Application app = (Application) context;
        // the system starts the services the app asks for
        for (Intent retry; (retry = shadowOf(app).getNextStartedService()) != null; ) {
            String service = retry.getComponent() == null ? "" : retry.getComponent().getClassName();
            if (service.equals(RetryUploadService.class.getName())) {
                Robolectric.buildService(RetryUploadService.class, retry).create().startCommand(0, 1);
            } else if (service.equals(RetryDownloadService.class.getName())) {
                Robolectric.buildService(RetryDownloadService.class, retry).create().startCommand(0, 2);
            }
        }
        // The retried upload must succeed and the partner's picture must arrive for the board.
        assertEquals(0, results.await("ARUPDI").getIntExtra("result", 2));
        assertEquals(board, results.await("ADIU").getStringExtra("dashboardId"));
        results.close();
        // Worked: the partner's upload came first, so the retried drawing is expected as version 2
        // of the foreground.
        assertEquals(200, image("fg", 2));
    }

    /** Opens a sticker pack's page from its button in the sticker tray; returns its grid. */
    private static GridView stickerPack(JalmeVioActivity screen, int button) {
        screen.findViewById(button).performClick();
        // The click queues the pack's page; the transaction and the looper are run so the fragment
        // and its dialog exist.
        screen.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        DialogFragment details = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("StickerPackDetails");
        return (GridView) details.getDialog().findViewById(R.id.stickerGrid);
    }

    /** Opens a tool's menu with its button and taps the item. */
    private static void pick(final Activity screen, int button, final int menu, int item) throws Exception {
        tap(screen, screen.findViewById(button));
        // Each wait keeps a tap from landing while the menu is still opening or closing.
        until(screen, () -> ((MenuView) screen.findViewById(menu)).getState() == MenuView.MenuState.Open);
        tap(screen, screen.findViewById(item));
        until(screen, () -> ((MenuView) screen.findViewById(menu)).getState() == MenuView.MenuState.Closed);
    }

    /** The tray is shown and its animation has ended. */
    private static boolean settled(View tray) {
        // A tray with no animation set counts as settled as soon as it is shown.
        return tray.isShown() && (tray.getAnimation() == null || tray.getAnimation().hasEnded());
    }

    /** The importer shows the image; its commit opens the drawing with it as background. */
    private Intent cropAndCommit(Intent toImporter) throws Exception {
        // until below calls its Callable on every round: a click on the commit button counts only
        // once performClick reports a listener and the importer is finishing, so the click repeats
        // until the image is shown and the commit is taken.
        final ImageImporterActivity importer = open(ImageImporterActivity.class, toImporter);
        // the commit is taken once the image is shown
        until(importer, () -> importer.findViewById(R.id.manipulatorCommitButton).performClick() && importer.isFinishing());
        // The commit must start JalmeVioActivity, and that intent is handed back to the caller.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(JalmeVioActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private String lastViewed() {
        // Gives "" when no group has been stored as last viewed.
        return PairdConstants.getPreferences(context).getString("jalmevioLastViewedDashboard", "");
    }

    /** A photo in the device's storage. */
    private Uri photo() throws Exception {
        File file = new File(context.getCacheDir(), "photo.jpg");
        // A solid 200 × 250 image saved as JPEG at quality 90 in the cache directory, overwriting
        // it on each call.
        Bitmap bitmap = Bitmap.createBitmap(200, 250, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return Uri.fromFile(file);
    }

    // Shared by all touches in all tests; each touch moves it on by 16 ms, so event times only
    // increase.
    private static long eventTime = 1000;

    private static void touch(View view, int action, float x, float y) {
        // Arguments are evaluated left to right, so the first gets the old time and the second the
        // time 16 ms later: for example 1000 and 1016, then 1016 and 1032.
        view.dispatchTouchEvent(MotionEvent.obtain(eventTime, eventTime += 16, action, x, y, 0));
    }

    /** A finger's tap on the view, through the screen's window. */
    private static void tap(Activity screen, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = screen.getWindow().getDecorView();
        // Worked: a view at window position (40, 300) that is 100 × 60 is tapped at its centre,
        // (90, 330).
        touch(window, MotionEvent.ACTION_DOWN, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
        touch(window, MotionEvent.ACTION_UP, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
        ShadowLooper.idleMainLooper();
    }

    /** The server's push of the topic to the board's members, once the app's call has reached it. */
    private static Map<?, ?> awaitPush(String board, String topic) throws InterruptedException {
        // Up to 500 rounds; each runs the looper and tries the lookup, where an AssertionError
        // means the push has not been sent yet.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            try {
                return ServerFixture.push("tag", board, topic);
            } catch (AssertionError notYet) {
                Thread.sleep(10);
            }
        }
        // A last try after the loop, whose AssertionError then fails the test.
        return ServerFixture.push("tag", board, topic);
    }

    /** How many "is drawing" pushes the server has sent. */
    private static int onlinePushes() {
        int count = 0;
        for (Map<String, Object> push : ServerFixture.server.pushes()) {
            // The topic is read from each push's extras map; only mou pushes are counted.
            count += "mou".equals(((Map<?, ?>) push.get("extras")).get("topic")) ? 1 : 0;
        }
        return count;
    }

    private static void stroke(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 20, 20);
        // Worked: starting at (20, 20) and moving by (10, 8) ten times ends at (120, 100), where
        // the finger lifts.
        for (int i = 1; i <= 10; i++) {
            touch(view, MotionEvent.ACTION_MOVE, 20 + i * 10, 20 + i * 8);
        }
        touch(view, MotionEvent.ACTION_UP, 120, 100);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the screen's frames as the display does (the looper, then a draw at the frame's time,
     * which advances the views' animations) until done holds.
     */
    private static void until(Activity screen, Callable<Boolean> done) throws Exception {
        View window = screen.getWindow().getDecorView();
        // The decor view's hidden attach info holds the drawing time; setting it to the uptime
        // before each draw is what advances the views' animations.
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(window);
        Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        // At least 1 × 1, since a bitmap cannot have a zero size.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        // Up to 1000 rounds of 20 ms of looper, a draw and a 5 ms sleep; the condition runs once
        // per round and once more in the assert, so a condition with side effects runs again
        // there.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            drawingTime.setLong(info, SystemClock.uptimeMillis());
            window.draw(new Canvas(frame));
            Thread.sleep(5);
        }
        assertTrue(done.call());
    }

    /** The status of the server's image of the board's layer and version. */
    private int image(String layer, int version) throws Exception {
        URL url = new URL(ServerFixture.server.baseUrl() + "images/" + board + "/" + layer + "/" + version);
        // Returns only the HTTP status without reading the body; 200 means the image exists.
        return ((HttpURLConnection) url.openConnection()).getResponseCode();
    }

    private static String get(String path) throws Exception {
        // The \A delimiter makes the whole response a single token; an empty body gives "".
        Scanner in = new Scanner(new URL(ServerFixture.server.baseUrl() + path).openStream(), "UTF-8").useDelimiter("\\A");
        return in.hasNext() ? in.next() : "";
    }

    private static void post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ServerFixture.server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        OutputStream out = c.getOutputStream();
        out.write(json.getBytes("UTF-8"));
        out.close();
        // Any status other than 200 fails the caller's test.
        assertEquals(200, c.getResponseCode());
    }

    /** A drawing of one colour, as the partner's device encodes it. */
    private static byte[] pngOf(int colour) {
        // A solid image 1024 wide and 1284 high; PNG is lossless, so every pixel keeps the exact
        // colour.
        Bitmap drawn = Bitmap.createBitmap(1024, 1284, Bitmap.Config.ARGB_8888);
        drawn.eraseColor(colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        drawn.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }
}
