/*
 * Unit checks, run under Robolectric, of the undo stack, the drawing-view picture cache and the
 * layer version comparison in the image download helper. Each test builds its own objects from
 * small solid bitmaps made by filled() and reads one pixel back to tell which state was restored.
 * The undo tests push solid-colour states and pop them into a blank canvas. The cache test saves a
 * picture and loads it back from the data the save returned. It then cancels a second load before
 * starting it.
 */
package co.jalmevio.drawing.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.jalmevio.core.models.ImageInfo;
import co.jalmevio.core.models.ImageInfoMessage;
import co.jalmevio.core.network.ImageDownloadHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the picture jobs rest on: the undo stack, the picture cache, the image versions.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A 4×4 ARGB_8888 bitmap takes 4*4*4 = 64 bytes, the size passed to every UndoStackHelper
     * here. A single colour lets any one pixel identify the state.
     */
    private static Bitmap filled(int colour) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    @Test
    public void theUndoStackGivesBackTheNewestStatesUpToItsCapacity() {
        // Four states are pushed into this stack, and the stored count must end at 3, so the
        // oldest push is dropped.
        UndoStackHelper stack = new UndoStackHelper(1, 3, 4 * 4 * 4, context);
        int[] states = {0xff000001, 0xff000002, 0xff000003, 0xff000004};
        for (int state : states) {
            // Spins until isReadyForPush() is true before each push; Thread.yield() gives other
            // threads the processor while it waits.
            while (!stack.isReadyForPush()) {
                Thread.yield();
            }
            stack.push(filled(state));
        }
        assertEquals(3, stack.getStoredUndoCount());

        Bitmap canvas = filled(0);
        // Pops come back newest first. As i goes 3, 2, 1, the canvas must show 0xff000004, then
        // 0xff000003, then 0xff000002. states[0] is never expected back.
        for (int i = states.length - 1; i >= 1; i--) {
            assertTrue(stack.pop(canvas));
            assertEquals(states[i], canvas.getPixel(2, 2));
        }
        // the oldest state fell out of the ring
        assertFalse(stack.hasUndo());
        assertFalse(stack.pop(canvas));
        stack.clearResources();
    }

    @Test
    public void theUndoStackUsesTheFileWithoutBuffersAndItsBuffersAgainAfterADeactivation() {
        Bitmap canvas = filled(0);
        // The test name calls this the case without buffers, where the pushed state goes through
        // the file and must still pop back.
        UndoStackHelper file = new UndoStackHelper(0, 2, 4 * 4 * 4, context);
        file.push(filled(0xff000001));
        assertTrue(file.pop(canvas));
        assertEquals(0xff000001, canvas.getPixel(2, 2));
        file.clearResources();

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 64L << 20 is 64 MiB (67 108 864 bytes). It is set as available memory in the shadow
        // ActivityManager before the second stack is constructed.
        memory.availMem = 64L << 20;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        UndoStackHelper buffers = new UndoStackHelper(2, 0, 4 * 4 * 4, context);
        // Deactivating, resetting and activating before any push; the stack must still store and
        // restore a state after that sequence.
        buffers.deactivate();
        buffers.reset();
        buffers.activate();
        buffers.push(filled(0xff000002));
        assertTrue(buffers.pop(canvas));
        assertEquals(0xff000002, canvas.getPixel(2, 2));
        buffers.clearResources();
    }

    @Test
    public void aCachedPictureLoadsBackAndACancelledJobTellsNobody() {
        final DrawingViewPictureCache.CacheControlObject[] told = new DrawingViewPictureCache.CacheControlObject[1];
        DrawingViewPictureCache.DrawingViewPictureCacheListener listener = new DrawingViewPictureCache.DrawingViewPictureCacheListener() {
            @Override
            public void onPictureCached(DrawingViewPictureCache.CacheControlObject job) {
                told[0] = job;
            }

            @Override
            public void onPictureLoaded(DrawingViewPictureCache.CacheControlObject job) {
                told[0] = job;
            }
        };
        // Save job with a red foreground and a blue background under the key "board". The
        // assertion right after start() requires the listener to have been called before start()
        // returns.
        DrawingViewPictureCache.CacheControlObject save = DrawingViewPictureCache.createSaveToCacheControlObject(
                filled(0xffcc0000), null, filled(0xff0000cc), null, true, listener, context, "board");
        save.start();
        assertEquals(save, told[0]);
        DrawingViewPictureCache.CachedPicture saved = save.getCachedPicture();
        // After saving, the returned picture holds no foreground bitmap. The load below is built
        // from foregroundData and backgroundData alone.
        assertNull(saved.foregroundBitmap);

        DrawingViewPictureCache.CacheControlObject load = DrawingViewPictureCache.createLoadFromCacheControlObject(
                saved.foregroundData, saved.backgroundData, true, listener, context, "board");
        load.start();
        assertEquals(load, told[0]);
        assertEquals(0xffcc0000, load.getCachedPicture().foregroundBitmap.getPixel(2, 2));
        // This load was handed its data directly, and isLoadedFromStorage() must report false for
        // it.
        assertFalse(load.isLoadedFromStorage());

        told[0] = null;
        DrawingViewPictureCache.CacheControlObject cancelled = DrawingViewPictureCache.createLoadFromCacheControlObject(
                saved.foregroundData, saved.backgroundData, true, listener, context, "board");
        // cancel() before start(): the job must still count as finished, call neither listener
        // method and leave no foreground bitmap.
        cancelled.cancel();
        cancelled.start();
        assertTrue(cancelled.isFinished());
        assertNull(told[0]);
        assertNull(cancelled.getCachedPicture().foregroundBitmap);
    }

    @Test
    public void onlyANewerLayerVersionIsFetched() {
        ImageInfoMessage server = new ImageInfoMessage();
        server.imageInfo = new ImageInfo();
        server.imageInfo.foregroundVersion = 3;
        server.imageInfo.backgroundVersion = 1;
        ImageInfo stored = new ImageInfo();
        stored.foregroundVersion = 2;
        stored.backgroundVersion = 1;

        // Server foreground version 3 against stored 2 must be fetched. Background versions 1 and
        // 1 are equal and must not be. Once the stored foreground rises to 4, the server's 3 is
        // older and is not fetched.
        assertTrue(ImageDownloadHelper.needsForegroundUpdate(server, stored));
        assertFalse(ImageDownloadHelper.needsBackgroundUpdate(server, stored));
        stored.foregroundVersion = 4;
        assertFalse(ImageDownloadHelper.needsForegroundUpdate(server, stored));
        // nothing stored: every layer is fetched
        assertTrue(ImageDownloadHelper.needsForegroundUpdate(server, null));
        assertTrue(ImageDownloadHelper.needsBackgroundUpdate(server, null));
    }
}
