/*
 * Keeps each dashboard's picture in a static map as encoded foreground and background bytes plus a
 * composite preview bitmap, backed by a per-dashboard picture cache file and a preview cache file.
 * The update methods load the cached picture, replace one or both layers, rebuild the preview and
 * re-encode everything to the cache. The getters decode the cache lazily on first use.
 * setupDashboardImages has to fill the map first, because methods taking a board ID ignore or
 * reject IDs missing from it. The map and its pictures are only accessed while holding
 * SYNC_OBJECT, and a heap check that may force garbage collection runs before most image work.
 */
package co.jalmevio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.DashboardsManager;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.utils.exception.CorruptedImageException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * This class handles the content of dashboards and provides images for each one of them
 */
public class PictureStorage {

    /**
     * Class name used as the log tag for the error messages below.
     */
    private static final String TAG = PictureStorage.class.getName();
    /**
     * Single lock for the picture map, every StoredPicture in it and the preview size written by
     * init. Public methods that take a board ID hold it for their whole body, so the private
     * helpers assume it is already held.
     */
    private static final Object SYNC_OBJECT = new Object();

    // === classes ===

    private static class StoredPicture {
        /**
         * Readers currently using this board's picture, counted by startUsingPicture and
         * stopUsingPicture.
         */
        public int inUseCount = 0;

        /**
         * Encoded image bytes of the background layer, fed to BitmapFactory.decodeByteArray when a
         * bitmap is needed. Null means the board has no background, which also changes how
         * previews and compound pictures are built.
         */
        public byte[] backgroundData = null;
        /**
         * Encoded image bytes of the foreground layer. They stay null until the cache is decoded,
         * the default picture is applied or an update supplies new data.
         */
        public byte[] foregroundData = null;
        /**
         * Composite of background and foreground at the preview size, rebuilt by
         * updatePreviewImage or read from the preview cache file. It is null when not yet built or
         * when the picture is not loaded.
         */
        public Bitmap preview = null;
        /**
         * Set once the layers reflect the cache or a newer update, so ensureIsLoaded decodes the
         * cache file at most once per successful load. A failed cache decode leaves it false and
         * the next access tries again.
         */
        public boolean isLoaded = false;

        /**
         * Key of this entry in storedPictures and the ID used to find its cache and preview cache
         * files.
         */
        public String dashboardId = "default";
    }

    // === fields ===

    private static HashMap<String, StoredPicture> storedPictures = new HashMap<>();
    /**
     * Preview size in pixels. It starts at 1024 by 1284, and init may shrink it to fit the screen
     * but never makes it larger; previews built before init use the starting size.
     */
    private static int previewWidth = 1024;
    private static int previewHeight = 1284;
    private static String activeDashboardId = "default";

    // === methods ===

    public static boolean cacheFileExists(Context context, String dashboardId) {
        boolean exists = false;
        // A null file from DashboardsManager counts as missing, the same as a file that is not on
        // disk.
        File file = DashboardsManager.getImageCacheFile(dashboardId);
        if (file != null && file.exists()) {
            exists = true;
        }
        return exists;
    }

    /**
     * Sets the preview size from the default display, so it only affects previews built after it
     * runs. PictureDecoder.getSize fits the screen size into the 1024 by 1284 frame. If either
     * resulting side exceeds that frame, both sides fall back to 1024 by 1284, so neither preview
     * side can end up larger than the frame.
     */
    public static void init(Context context){

        synchronized(SYNC_OBJECT) {

            // get screen size
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // adjust size to fit into a square kept in the right proportions
            Point sizeToUse = PictureDecoder.getSize(1024,
                    1284,size.x,size.y, PictureDecoder.FitMode.FitLetterbox);
            // make sure the new size is never bigger than the original, or it would look horrible
            if (sizeToUse.x > 1024 || sizeToUse.y > 1284) {
                previewWidth = 1024;
                previewHeight = 1284;
            } else {
                previewWidth = sizeToUse.x;
                previewHeight = sizeToUse.y;
            }


        }
    }

    /**
     * Marks the board's picture as in use by one more reader; pair with stopUsingPicture.
     */
    public static void startUsingPicture(Context context, String boardId) {
        synchronized(SYNC_OBJECT) {
            StoredPicture picture = storedPictures.get(boardId);
            // Unknown board IDs are ignored, so the count only tracks boards already set up.
            if(picture != null) {
                picture.inUseCount++;
            }
        }
    }

    /**
     * Ends one reader's use of the board's picture.
     */
    public static void stopUsingPicture(Context context, String boardId) {
        synchronized(SYNC_OBJECT) {
            StoredPicture picture = storedPictures.get(boardId);
            // The count stops at zero, so an extra stop call cannot make it negative.
            if(picture != null && picture.inUseCount > 0) {
                picture.inUseCount--;
            }
        }
    }

    public static int getPreviewWidth() {
        return previewWidth;
    }

    public static int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * Sets up boards to be saved, this method should be called only once, after calling it,
     * modifications to StoredPicture call be done by way of calls to ensureIsLoaded and
     * savePictureToCache
     *
     * @param context
     * @param dashboards
     */
    public static void setupDashboardImages(final Context context, final Collection<Dashboard> dashboards){
        synchronized(SYNC_OBJECT) {
            // Builds the replacement map from scratch. The existing entry is reused for each
            // dashboard still present, so its loaded data, preview and use count survive; new
            // dashboards get an empty, unloaded entry.
            final HashMap<String, StoredPicture> newStoredPictures = new HashMap<>();
            for(Dashboard d : dashboards) {
                StoredPicture sp = storedPictures.get(d.getId());
                if(sp == null) {
                    sp = new StoredPicture();
                    sp.dashboardId = d.getId();
                }
                newStoredPictures.put(d.getId(), sp);

            }
            //delete untracked cache
            for(StoredPicture picture : storedPictures.values()) {
                // Runs over the old map before it is replaced. Any board absent from the new set
                // has its picture and preview cache files deleted, so dropping a dashboard from
                // the collection also removes its files.
                StoredPicture newSP = newStoredPictures.get(picture.dashboardId);
                if(newSP == null) {
                    deletePictureFromCache(context, picture);
                }
            }
            storedPictures = newStoredPictures;
            // The bundled default image is written only when a dashboard with ID "default" is in
            // the collection and has no picture cache file yet.
            StoredPicture picture = storedPictures.get("default");
            // make sure the default picture is on the cache
            if(picture != null) {
                if (!cacheFileExists(context, "default")) {
                    applyDefaultPicture(context, picture);
                    // The preview is built before saving because savePictureToCache also writes
                    // the preview file from picture.preview.
                    updatePreviewImage(picture);
                    savePictureToCache(context, picture);
                }
            }
        }
    }

    /**
     * Updates the background from a new image file
     *
     * @param context
     * @param backFile
     * @param boardId
     * @return
     */
    public static PictureDecoder.PictureError updateBackgroundFromFile(Context context,
                                                                       File backFile, String boardId){

        PictureDecoder.PictureError errorCode = PictureDecoder.PictureError.OK;

        synchronized(SYNC_OBJECT) {

            // Each update method starts with the heap check, then loads the current picture so the
            // layer it leaves alone is present when the whole picture is re-encoded to the cache.
            ensureHasEnoughMemory();

            StoredPicture picture = storedPictures.get(boardId);

            if(picture != null) {
                // Without this load, a fresh entry would still have a null foreground and the
                // cache would be re-encoded from it.
                ensureIsLoaded(context, picture);
                PictureDecoder.PictureInfo pInfo =
                        PictureDecoder.loadRawBackgroundBitmap(backFile, true);
                // The decoded background replaces the old one unconditionally, so a null result
                // clears the background.
                picture.backgroundData = pInfo.backgroundData;
                updatePreviewImage(picture);
                // The returned code comes from encoding the cache; the preview file is written as
                // part of the same call.
                errorCode = savePictureToCache(context, picture);
            } else {
                Log.e(TAG, "Warning: updating background from file in non-existing dashboard " +
                        boardId);
                errorCode = PictureDecoder.PictureError.ERROR_DASHBOARD_DOESNT_EXIST;
            }
        }

        return errorCode;
    }

    /**
     * Updates the background from a file's data
     */
    public static PictureDecoder.PictureError updateBackground(Context context,
                                                               byte[] backFileData, String boardId){

        PictureDecoder.PictureError errorCode = PictureDecoder.PictureError.OK;

        synchronized(SYNC_OBJECT) {

            ensureHasEnoughMemory();

            StoredPicture picture = storedPictures.get(boardId);

            if(picture != null) {
                ensureIsLoaded(context, picture);
                // The bytes are stored as given, without decoding or copying. A null array removes
                // the background, and undecodable bytes are simply skipped when the preview is
                // drawn.
                picture.backgroundData = backFileData;
                updatePreviewImage(picture);
                errorCode = savePictureToCache(context, picture);
            } else {
                Log.e(TAG, "Warning: updating background in non-existing dashboard " + boardId);
                errorCode = PictureDecoder.PictureError.ERROR_DASHBOARD_DOESNT_EXIST;
            }
        }

        return errorCode;
    }

    /**
     * Updates the foreground from a file's data
     */
    public static PictureDecoder.PictureError updateForeground(Context context,
                                                               byte[] foregroundData, String boardId){
        PictureDecoder.PictureError errorCode = PictureDecoder.PictureError.OK;

        synchronized(SYNC_OBJECT) {

            ensureHasEnoughMemory();

            StoredPicture picture = storedPictures.get(boardId);

            if(picture != null) {
                ensureIsLoaded(context, picture);
                // If the cache could not be decoded the board stays unloaded and nothing changes;
                // a null array is ignored as well. Both cases still return OK.
                if(picture.isLoaded) {
                    if(foregroundData != null) {
                        picture.foregroundData = foregroundData;
                        updatePreviewImage(picture);
                        // Saving runs only after both checks pass, so a skipped update leaves the
                        // cache file untouched.
                        errorCode = savePictureToCache(context, picture);
                    }
                }
            } else {
                Log.e(TAG, "Warning: updating foreground in non-existing dashboard " + boardId);
                errorCode = PictureDecoder.PictureError.ERROR_DASHBOARD_DOESNT_EXIST;
            }
        }

        return errorCode;
    }

    /**
     * Updates the dashboard images from a file.
     *
     * @param context
     * @param foregroundFile
     * @param boardId
     * @return
     */
    public static PictureDecoder.PictureError updatePictureFromFile(Context context,
                                                                    File foregroundFile, String boardId){

        PictureDecoder.PictureError errorCode = PictureDecoder.PictureError.OK;

        synchronized(SYNC_OBJECT) {

            ensureHasEnoughMemory();

            StoredPicture picture = storedPictures.get(boardId);

            if(picture != null) {
                ensureIsLoaded(context, picture);
                PictureDecoder.PictureInfo pInfo =
                        PictureDecoder.decodePicture(foregroundFile, false, true);
                // If the file's foreground cannot be decoded, the board is reset to the bundled
                // default image rather than keeping its old layers. Otherwise both layers are
                // taken from the file, including a null background.
                if (pInfo.foregroundData != null) {
                    picture.foregroundData = pInfo.foregroundData;
                    picture.backgroundData = pInfo.backgroundData;
                }
                else {
                    applyDefaultPicture(context, picture);
                }
                updatePreviewImage(picture);
                // Saving runs after either branch, so a reset to the default is written to the
                // cache too.
                errorCode = savePictureToCache(context, picture);
            } else {
                Log.e(TAG, "Warning: updating picture from file in non-existing dashboard " +
                        boardId);
                errorCode = PictureDecoder.PictureError.ERROR_DASHBOARD_DOESNT_EXIST;
            }
        }

        return errorCode;
    }

    /**
     * Updates the dashboard images from a pair of files.
     *
     * @param context
     * @param foregroundFile
     * @param backgroundFile
     * @param boardId
     * @return
     */
    public static PictureDecoder.PictureError updatePictureFromFiles(Context context,
                                                                     File foregroundFile, File backgroundFile,
                                                                     String boardId, boolean updateForeground, boolean updateBackground){

        PictureDecoder.PictureError errorCode = PictureDecoder.PictureError.OK;

        synchronized(SYNC_OBJECT) {

            ensureHasEnoughMemory();

            StoredPicture picture = storedPictures.get(boardId);

            if(picture != null) {
                Log.d("KW","Ensuring picture for " +boardId +"is loaded");
                ensureIsLoaded(context, picture);
                // Each layer is touched only when its flag is set; with both flags false the call
                // just re-encodes the current picture.
                if(updateForeground) {
                    Log.d("KW","updating foreground for "+boardId);
                    // A missing or unreadable foreground file yields null, and the previous
                    // foreground is kept.
                    byte[] foregroundData = loadFileIntoByteArray(foregroundFile);
                    if(foregroundData != null){
                        Log.d("KW","foreground data is not null"+boardId);

                        picture.foregroundData = foregroundData;
                    } else {
                        Log.d("KW","ERROR: foreground data is null"+boardId);

                    }
                }
                if(updateBackground) {
                    Log.d("KW","updating background for "+boardId);
                    // give an empty background if there's no file
                    if (backgroundFile != null) {
                        Log.d("KW","background file is not null ");

                        // An existing but empty file reads as a zero-length array, which is turned
                        // into null below so it counts as no background. A missing or unreadable
                        // file also gives null.
                        picture.backgroundData = loadFileIntoByteArray(backgroundFile);

                        if(picture.backgroundData != null && picture.backgroundData.length == 0) {
                            Log.d("KW","background file is empty");
                            picture.backgroundData = null;
                        }
                    } else {
                        Log.d("KW","background file is null");
                        picture.backgroundData = null;
                    }
                }
                // The picture is marked loaded even when the earlier cache load failed, so the
                // supplied layers are treated as the full picture and get previewed and cached.
                picture.isLoaded = true;
                Log.d("KW","updating preview");

                updatePreviewImage(picture);
                Log.d("KW","saving to cache");
                errorCode = savePictureToCache(context, picture);
            } else {
                Log.e(TAG, "Warning: updating picture from file in non-existing dashboard " +
                        boardId);
                errorCode = PictureDecoder.PictureError.ERROR_DASHBOARD_DOESNT_EXIST;
            }
        }

        return errorCode;
    }

    /**
     * Updates the dashboard images from a file's data
     */
    public static PictureDecoder.PictureError updatePicture(Context context,
                                                            byte[] backFileData, byte[] foregroundFileData, String boardId){

        PictureDecoder.PictureError errorCode = PictureDecoder.PictureError.OK;

        synchronized(SYNC_OBJECT) {

            ensureHasEnoughMemory();

            StoredPicture picture = storedPictures.get(boardId);

            if(picture != null) {
                ensureIsLoaded(context, picture);
                // A null foreground keeps the current one. The background is always replaced, so
                // passing null for it clears the background.
                if(foregroundFileData != null) {
                    picture.foregroundData = foregroundFileData;
                }
                picture.backgroundData = backFileData;
                updatePreviewImage(picture);
                errorCode = savePictureToCache(context, picture);
            } else {
                Log.e(TAG, "Warning: updating picture in non-existing dashboard " + boardId);
                errorCode = PictureDecoder.PictureError.ERROR_DASHBOARD_DOESNT_EXIST;
            }
        }

        return errorCode;
    }

    public static PictureDecoder.PictureError resetToDefaultPicture(Context context, String boardId){

        PictureDecoder.PictureError errorCode = PictureDecoder.PictureError.OK;

        synchronized(SYNC_OBJECT) {

            ensureHasEnoughMemory();

            StoredPicture picture = storedPictures.get(boardId);

            if(picture != null) {

                // No cache load is needed first, since both layers are overwritten: the bundled
                // default becomes the foreground and the background is cleared.
                applyDefaultPicture(context, picture);
                updatePreviewImage(picture);
                errorCode = savePictureToCache(context, picture);
            } else {
                Log.e(TAG, "Warning: resetting picture in non-existing dashboard " + boardId);
                errorCode = PictureDecoder.PictureError.ERROR_DASHBOARD_DOESNT_EXIST;
            }
        }

        return errorCode;
    }

    /**
     * Saves the board's picture into a file, encoding background and foreground together.
     *
     * @param context
     * @param file
     * @param boardId
     * @return 
     */
    public static PictureDecoder.PictureError savePictureToFile(Context context,
                                                                File file, String boardId){

        PictureDecoder.PictureError errorCode = PictureDecoder.PictureError.OK;

        synchronized(SYNC_OBJECT) {

            StoredPicture picture = storedPictures.get(boardId);

            if(picture != null) {
                // Loading first means a board not yet read is encoded from its cache contents
                // rather than from null layers. The same encode flag as the cache is used.
                ensureIsLoaded(context, picture);
                errorCode = PictureDecoder.encodePicture(picture.backgroundData,
                        picture.foregroundData, file, false);
            } else {
                Log.e(TAG, "Warning: saving picture to file in non-existing dashboard " + boardId);
                errorCode = PictureDecoder.PictureError.ERROR_DASHBOARD_DOESNT_EXIST;
            }
        }

        return errorCode;

    }

    /**
     * Saves the board's foreground and background data into two separate files.
     *
     * @param context
     * @param foregrndFile
     * @param backgrndFile
     * @param boardId
     */
    public static void savePictureToFiles(Context context,
                                          File foregrndFile, File backgrndFile, String boardId){


        synchronized(SYNC_OBJECT) {

            StoredPicture picture = storedPictures.get(boardId);

            if(picture != null) {
                ensureIsLoaded(context, picture);
                // A null layer, such as a board without background, leaves its target file empty,
                // because saveByteArrayIntoFile opens the file before checking the data.
                saveByteArrayIntoFile(picture.foregroundData, foregrndFile);
                saveByteArrayIntoFile(picture.backgroundData, backgrndFile);
            } else {
                Log.e(TAG, "Warning: saving picture to file in non-existing dashboard " + boardId);
            }
        }
    }

    /**
     * Saves the board's picture into a file, as one compound image.
     *
     * @param context
     * @param file
     * @param boardId
     */
    public static boolean saveCompoundPictureToFile(Context context, File file, boolean ensureHasBackground, Drawable altBackground, Drawable watermark, boolean isBackgroundTransparent, String boardId){

        synchronized(SYNC_OBJECT) {

            StoredPicture picture = storedPictures.get(boardId);

            if(picture != null) {
                // Returns true when no I/O exception occurs, even if the picture is not loaded and
                // the file is left empty. It returns false for an unknown board or a failed write.
                FileOutputStream fileStream = null;
                try {
                    if(file != null) {
                        // Any old file is deleted before the board is loaded and the new stream is
                        // opened.
                        if(file.exists()) {
                            file.delete();
                        }
                    }
                    ensureIsLoaded(context, picture);
                    fileStream =
                            new java.io.FileOutputStream(file);
                    BufferedOutputStream fOutputStream =
                            new BufferedOutputStream(fileStream);
                    
                    if(picture.isLoaded) {
                        // With a background, the preview already holds both layers. It is copied
                        // into a mutable ARGB bitmap so the watermark can be drawn without
                        // changing the stored preview. The watermark is drawn at whatever bounds
                        // it already has.
                        if(picture.backgroundData != null) {
                            Bitmap bmp =
                                    picture.preview.copy(Bitmap.Config.ARGB_8888, true);
                            Canvas canvas = new Canvas(bmp);
                            if(watermark != null) {
                                watermark.draw(canvas);
                            }
                            PictureDecoder.compressToStream(bmp, true, fOutputStream);
                        } else {
                            // Without a background, a fixed 1024 by 1024 canvas is used and the
                            // foreground is drawn at its own size from the top-left corner. A
                            // larger foreground is clipped at the canvas edges, and a smaller one
                            // leaves transparent space.
                            Bitmap bmp = Bitmap.createBitmap(1024,1024,Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bmp);
                            Bitmap foregroundBitmap =
                                    BitmapFactory.decodeByteArray(picture.foregroundData, 0,
                                            picture.foregroundData.length);
                            // When a background is required, the canvas is first filled with black
                            // at alpha 160 of 255. If altBackground is given, it is stretched over
                            // the whole canvas under the foreground; otherwise only the dark fill
                            // lies underneath.
                            if(ensureHasBackground) {
                                if(altBackground != null) {
                                    altBackground.setBounds(0,0,bmp.getWidth(),bmp.getHeight());
                                    canvas.drawARGB(160,0,0,0);

                                    altBackground.draw(canvas);
                                    canvas.drawBitmap(foregroundBitmap, 0, 0, null);
                                    if(watermark != null) {
                                        watermark.draw(canvas);
                                    }
                                    if(isBackgroundTransparent) {
                                        PictureDecoder.compressToStream(bmp, true, fOutputStream);
                                    } else {
                                        PictureDecoder.compressToStream(bmp, true, fOutputStream);
                                    }
                                } else {
                                    canvas.drawARGB(160,0,0,0);
                                    canvas.drawBitmap(foregroundBitmap, 0, 0, null);
                                    if(watermark != null) {
                                        watermark.draw(canvas);
                                    }
                                    PictureDecoder.compressToStream(bmp, true, fOutputStream);
                                }
                            } else {
                                // With no background requested, only the foreground and then the
                                // watermark go onto the transparent canvas.
                                canvas.drawBitmap(foregroundBitmap, 0, 0, null);
                                if(watermark != null) {
                                    watermark.draw(canvas);
                                }
                                PictureDecoder.compressToStream(bmp, true, fOutputStream);
                            }
                            // The decoded foreground is only needed for this drawing, so its pixel
                            // memory is released here.
                            foregroundBitmap.recycle();
                        }
                    }
                    // The buffered stream is flushed and closed before the raw stream so the
                    // buffered bytes reach the file. FileUtils.closeStream in finally handles the
                    // paths where an exception skipped these closes.
                    fOutputStream.flush();
                    fOutputStream.close();
                    fileStream.close();
                } catch (FileNotFoundException e) {
                    Log.e(TAG,"Saving picture failed");
                    e.printStackTrace();
                    return false;
                } catch (IOException e) {
                    Log.e(TAG,"Saving picture failed");
                    e.printStackTrace();
                    return false;
                } finally {
                    FileUtils.closeStream(fileStream);
                }
                return true;
            } else {
                Log.e(TAG,"Saving picture failed: board not loaded");
            }
            return false;
        }
    }


    /**
     * Check the validity of a file
     *
     * @param context
     * @param boardId
     *
     * @return
     */
    public PictureDecoder.PictureError checkPictureValidity(Context context,
                                                            String boardId){
        PictureDecoder.PictureError errorCode = PictureDecoder.PictureError.OK;

        synchronized(SYNC_OBJECT) {

            StoredPicture picture = storedPictures.get(boardId);

            if(picture != null) {
                // Checks the cache file on disk rather than the bytes held in memory, and does not
                // load the board first.
                errorCode = PictureDecoder.checkPictureValidity(context, DashboardsManager.getImageCacheFile(picture.dashboardId));
            } else {
                errorCode = PictureDecoder.PictureError.ERROR_DASHBOARD_DOESNT_EXIST;
            }
        }

        return errorCode;
    }

    /**
     * Gets the foreground image for a dashboard.
     *
     * @param context
     * @param boardId
     *
     * @return a bitmap containing the stored image, or null if the board was not setup correctly.
     */
    public static Bitmap getForeground(Context context, String boardId) throws CorruptedImageException {

        synchronized(SYNC_OBJECT) {

            StoredPicture picture = storedPictures.get(boardId);

            if(picture != null) {
                ensureIsLoaded(context, picture);
                if(picture.foregroundData != null) {
                    // Decoded as a mutable bitmap so callers can draw onto it; each call decodes a
                    // new bitmap.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inMutable = true;
                    Bitmap foregroundBitmap =
                            BitmapFactory.decodeByteArray(picture.foregroundData, 0,
                                    picture.foregroundData.length, options);
                    // A foreground that will not decode is treated as corrupted. The board ID is
                    // added to the "currDash" string set in preferences, and a server download
                    // starts unless one is already running for this board. Then
                    // CorruptedImageException is thrown instead of returning null.
                    if (foregroundBitmap == null) {
                        SharedPreferences settings = PairdConstants.getPreferences(context);
                        // copy, since the set returned by the preferences must not be modified
                        Set<String> currSet = new HashSet<String>(
                                settings.getStringSet("currDash", new HashSet<String>()));
                        currSet.add(boardId);
                        SharedPreferences.Editor edit = settings.edit();
                        edit.putStringSet("currDash", currSet);
                        // apply writes the preference asynchronously, so the exception below is
                        // thrown without waiting for the disk write.
                        edit.apply();
                        if(!JalmeVioCore.getInstance().isDownloadingImage(boardId)) {
                            JalmeVioCore.getInstance().downloadImageFromServer(boardId,false,false,false);
                        }
                        throw new CorruptedImageException();
                    }
                    return foregroundBitmap;
                }
            } else {
                Log.e(TAG, "Warning: retrieving foreground image from non-existing dashboard " +
                        boardId);
            }

            // Reached for an unknown board, or when the board has no foreground, including after a
            // failed cache load.
            return null;
        }
    }

    /**
     * Gets the background image for a dashboard.
     *
     * @param context
     * @param boardId
     *
     * @return a bitmap containing the stored image, or null if the board was not setup correctly.
     */
    public static Bitmap getBackground(Context context, String boardId){

        synchronized(SYNC_OBJECT) {

            StoredPicture picture = storedPictures.get(boardId);

            if(picture != null) {
                ensureIsLoaded(context, picture);
                if(picture.backgroundData != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inMutable = true;
                    // Null when the bytes do not decode. Unlike getForeground, a failure here
                    // starts no download and throws nothing.
                    Bitmap backgroundBitmap =
                            BitmapFactory.decodeByteArray(picture.backgroundData, 0,
                                    picture.backgroundData.length, options);
                    return backgroundBitmap;
                }
            } else {
                Log.e(TAG, "Warning: retrieving background image from non-existing dashboard " +
                        boardId);
            }

            return null;
        }
    }

    /**
     * Gets the byte array representing a dash's foreground file.
     *
     * @param context
     * @param boardId
     *
     * @return
     */
    public static byte[] getForegroundFileData(Context context, String boardId){

        synchronized(SYNC_OBJECT) {

            StoredPicture picture = storedPictures.get(boardId);

            if(picture != null) {

                ensureIsLoaded(context, picture);
                // The stored array itself is returned, so a caller that changes it changes the
                // picture held here without the cache being rewritten.
                return picture.foregroundData;
            } else {
                Log.e(TAG, "Warning: retrieving foreground file data from non-existing dashboard " +
                        boardId);
            }

            return null;
        }
    }

    /**
     * Gets the byte array representing a dash's background file.
     */
    public static byte[] getBackgroundFileData(Context context, String boardId){

        synchronized(SYNC_OBJECT) {

            StoredPicture picture = storedPictures.get(boardId);

            if(picture != null) {
                ensureIsLoaded(context, picture);
                // Null when the board has no background or its cache failed to load.
                return picture.backgroundData;
            } else {
                Log.e(TAG, "Warning: retrieving background file data from non-existing dashboard " +
                        boardId);
            }

            return null;
        }
    }

    /**
     * Gets the picture for a dashboard that doesn't require decoding the entire file (lighweight)
     *
     * @param context
     * @param boardId
     *
     * @return a bitmap containing the stored image, or null if the board was not setup correctly.
     */
    public static Bitmap getPreview(Context context, String boardId){

        synchronized(SYNC_OBJECT) {

            StoredPicture picture = storedPictures.get(boardId);

            if(picture != null) {
                // Tries the preview cache file first and decodes the full picture only if that
                // fails. It can still return null when neither source is available.
                ensurePreviewIsLoaded(context, picture);
                return picture.preview;
            } else {
                Log.e(TAG, "Warning: retrieving preview for non-existing dashboard " + boardId);
                return null;
            }
        }
    }

    public static void setPreviewImage(Context context, String boardId, Bitmap preview){

        synchronized(SYNC_OBJECT) {

            StoredPicture picture = storedPictures.get(boardId);

            if(picture != null) {
                // Only the in-memory preview is replaced and nothing is written to disk here; any
                // later update rebuilds it from the layers.
                picture.preview = preview;
            } else {
                Log.e(TAG, "Warning: retrieving background and foreground image from " +
                        "non-existing dashboard " + boardId);
            }
        }
    }

    /**
     * Decodes the cache only while the picture is not loaded, so repeated calls cost nothing once
     * a load has succeeded.
     */
    private static void ensureIsLoaded(Context context, StoredPicture picture) {
        if (!picture.isLoaded) {
            ensureHasEnoughMemory();
            loadPictureFromCache(context, picture);
        }
    }

    /**
     * Reading only the preview file avoids decoding both layers. If that file is missing or
     * unreadable, the full load both fills the layers and rebuilds the preview.
     */
    private static void ensurePreviewIsLoaded(Context context, StoredPicture picture) {
        if (picture.preview == null) {
            ensureHasEnoughMemory();
            picture.preview = PictureDecoder.loadBitmap(DashboardsManager.getImagePreviewCacheFile(picture.dashboardId), false);
            if(picture.preview == null) {
                ensureIsLoaded(context, picture);
            }
        }
    }

    /**
     * Sets isLoaded only if a foreground comes out of the cache file. When the cache is missing,
     * the background is cleared, the foreground is left as it was, and a server download is
     * requested unless one is already running. On success the preview is read from the preview
     * file, or rebuilt and written when that file cannot be read.
     */
    private static void loadPictureFromCache(Context context, StoredPicture picture) {

        // get cache file
        File cacheFile = DashboardsManager.getImageCacheFile(picture.dashboardId);

        // decode only if it exists
        if (cacheFile != null && cacheFile.exists()) {

            // decode file
            PictureDecoder.PictureInfo pInfo =
                    PictureDecoder.decodePicture(cacheFile, true, true );

            // store image data
            picture.foregroundData = pInfo.foregroundData;
            picture.backgroundData = pInfo.backgroundData;
            if (picture.foregroundData != null) {
                picture.isLoaded = true;
            } else {
                // just in case the picture data couldn't be decoded
                Log.e(TAG, "Failure to load picture from cache, cached file is empty or " +
                        "could not be accessed - " + picture.dashboardId);
                picture.foregroundData = null;
                picture.backgroundData = null;
                picture.isLoaded = false;
            }

        } else { // cache doesn't even exist

            Log.e(TAG, "Failure to load picture from cache, cache file doesn't exist - " +
                    picture.dashboardId);
            picture.backgroundData = null;
            picture.isLoaded = false;
            if(!JalmeVioCore.getInstance().isDownloadingImage(picture.dashboardId)) {
                JalmeVioCore.getInstance().downloadImageFromServer(picture.dashboardId,false,false,false);
            }
        }

        // create preview
        if (picture.isLoaded) {
            picture.preview = PictureDecoder.loadBitmap(DashboardsManager.getImagePreviewCacheFile(picture.dashboardId), false);
            if(picture.preview == null) {
                // The rebuilt preview is written straight away, so later ensurePreviewIsLoaded
                // calls can read it without decoding both layers.
                updatePreviewImage(picture);
                savePreviewToFile(context, picture);
            }
        }
    }

    /**
     * Marks the picture loaded even if the bundled resource yields no data, in which case the
     * foreground is null.
     */
    private static void applyDefaultPicture(Context context, StoredPicture picture) {
        picture.foregroundData = loadResourceIntoByteArray(context, R.drawable.default_dashboard);
        picture.backgroundData = null;
        picture.isLoaded = true;
    }

    /**
     * The cache file is created before encoding, and a creation failure is only printed. The
     * preview file is then written whatever the encode result, and only the encode result is
     * returned, so callers must build the preview first.
     */
    private static PictureDecoder.PictureError savePictureToCache(Context context, StoredPicture picture){

        PictureDecoder.PictureError errorCode = PictureDecoder.PictureError.OK;
        File cacheFile = DashboardsManager.getImageCacheFile(picture.dashboardId);
        if (!cacheFile.exists()) {
            try {
                cacheFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        errorCode = PictureDecoder.encodePicture(picture.backgroundData,
                picture.foregroundData, cacheFile, false);

        savePreviewToFile(context, picture);

        return errorCode;
    }

    /**
     * The third argument tells PictureDecoder.savePictureToFile whether the board has no
     * background.
     */
    private static void savePreviewToFile(Context context, StoredPicture picture) {
        File cacheFile = DashboardsManager.getImagePreviewCacheFile(picture.dashboardId);
        if (!cacheFile.exists()) {
            try {
                cacheFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        PictureDecoder.savePictureToFile(cacheFile, picture.preview,picture.backgroundData == null);
    }

    /**
     * Removes both the picture cache file and the preview cache file. A failed delete is logged
     * and not retried, and the in-memory entry is left as it is.
     */
    private static void deletePictureFromCache(Context context, StoredPicture picture) {

        // delete stored picture
        File cacheFile = DashboardsManager.getImageCacheFile(picture.dashboardId);
        if (cacheFile != null && cacheFile.exists()) {
            if (!cacheFile.delete()) {
                Log.e(TAG, "Failed to delete cache file for " + picture.dashboardId);
            }
        }
        cacheFile = DashboardsManager.getImagePreviewCacheFile(picture.dashboardId);
        if (cacheFile != null && cacheFile.exists()) {
            if (!cacheFile.delete()) {
                Log.e(TAG, "Failed to delete cache file for " + picture.dashboardId);
            }
        }
    }

    /**
     * Draws onto a transparent bitmap of the current preview size: the background first, then the
     * foreground, each stretched to fill the whole preview regardless of its proportions. At the
     * default 1024 by 1284 preview, a 2048 by 2568 foreground is halved on each side, while a 1024
     * by 1024 one is stretched taller. Layers that are null or fail to decode are skipped.
     */
    private static void updatePreviewImage(StoredPicture info) {
        if(info.isLoaded) {
            info.preview = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(info.preview);
            Paint clearPaint = new Paint();
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            Paint p = new Paint();
            // Filtering and anti-aliasing smooth the scaling from each layer's own size to the
            // preview size.
            p.setFilterBitmap(true);
            p.setAntiAlias(true);
            Rect destRect = new Rect(0, 0, previewWidth, previewHeight);
            canvas.drawRect(destRect, clearPaint);
            if(info.backgroundData != null){
                Bitmap bmp = BitmapFactory.decodeByteArray(info.backgroundData, 0, info.backgroundData.length);
                if(bmp != null) {
                    Rect origRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                    canvas.drawBitmap(bmp, origRect, destRect, p);
                    bmp.recycle();
                }
            }
            if(info.foregroundData != null) {
                Bitmap bmp = BitmapFactory.decodeByteArray(info.foregroundData, 0, info.foregroundData.length);
                if(bmp != null) {
                    Rect origRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                    canvas.drawBitmap(bmp, origRect, destRect, p);
                    // Each decoded layer is recycled right after drawing, so at most one full-size
                    // layer bitmap is alive besides the preview.
                    bmp.recycle();
                }
            }
        } else {
            // An unloaded picture has no preview, so getPreview has to go through
            // ensurePreviewIsLoaded again.
            info.preview = null;
        }
    }

    /**
     * Treats maxMemory minus totalMemory as the headroom left for the heap to grow. The threshold
     * is three full pictures: 1024 × 1284 pixels × 4 bytes is 5,259,264 bytes, so the leeway is
     * 15,777,792 bytes. Below that it requests garbage collection and sleeps 500 ms, which blocks
     * the calling thread while it holds SYNC_OBJECT.
     */
    private static void ensureHasEnoughMemory() {
        Runtime runtime = Runtime.getRuntime();
        long usedMemory = runtime.totalMemory();
        long maxMemory = runtime.maxMemory();
        // size of a full 1024x1284 ARGB picture
        long imageTotalSize = 5259264L;
        long leewaySize = imageTotalSize * 3;
        // we need several image buffers to replace a picture
        if ((maxMemory - usedMemory) < leewaySize) {
            System.gc();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            usedMemory = runtime.totalMemory();
            maxMemory = runtime.maxMemory();
        }
    }

    /**
     * Returns null for a null, missing or unreadable file, and a zero-length array for an empty
     * one. The array is sized from the file length and filled by a single read call.
     */
    private static byte[] loadFileIntoByteArray(File f) {
        byte[] data = null;
        if(f != null) {
            if(f.exists()){
                try {
                    data = new byte[(int) f.length()];
                    FileInputStream fileStream =
                            new FileInputStream(f);
                    BufferedInputStream bStream =
                            new BufferedInputStream(fileStream);
                    bStream.read(data);
                    bStream.close();
                    fileStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    data = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    data = null;
                }
            }
        }
        return data;
    }
    /**
     * Load a resource item.
     *
     * @param context
     * @param resourceId
     * @return A byte array containing the data from the resource.
     */
    private static byte[] loadResourceIntoByteArray(Context context, int resourceId) {
        // Copies the raw resource through a 1024-byte buffer until read returns -1. If an
        // IOException stops the copy, whatever was read so far is still returned; an empty result
        // becomes null.
        byte[] outputData;
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            byteBuffer.close ();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Data only exists when the buffer contains data.
        if (byteBuffer.size () > 0) {
            outputData = byteBuffer.toByteArray ();
        } else {
            // If the buffer is empty then we can return null so that callers know there is no data.
            outputData = null;
        }
        return outputData;
    }

    /**
     * Saves a byte array into a file
     *
     * @param data
     * @param file
     *
     */
    private static boolean saveByteArrayIntoFile(byte[] data, File file) {

        // Opening the stream creates or truncates the file, so null data leaves an empty file and
        // still counts as success. Only a null file or an I/O error gives false.
        boolean success = false;
        FileOutputStream fileStream = null;
        if(file != null) {
            try {
                fileStream = new java.io.FileOutputStream(file);
                if(data != null) {
                    fileStream.write(data);
                }
                success = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                success = false;
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } finally {
                if(fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return success;
    }
}
