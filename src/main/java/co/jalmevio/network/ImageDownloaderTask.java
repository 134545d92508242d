/*
 * Downloads a dashboard's foreground and background images on a worker thread, stores them and
 * reports the outcome on the main thread. doInBackground takes every input from the constructor
 * rather than from execute's params. It fetches whichever URLs are set, and if neither gives a
 * usable image it tries a fallback URL and then a fixed default image, mapping the result to a
 * ReturnValue. onPostExecute turns that value into a core callback. On NO_UPDATE it instead clears
 * the pending download, resets the timers, sends broadcasts and may start an upload.
 */
package co.jalmevio.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import co.jalmevio.DashboardsManager;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.models.ImageInfoMessage;
import co.jalmevio.models.database.DAO;
import co.jalmevio.network.api.JalmeVioApiHelper;
import co.jalmevio.utils.PictureDecoder;
import co.jalmevio.utils.PictureStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit.client.Request;
import retrofit.client.Response;

public class ImageDownloaderTask extends AsyncTask<ImageInfoMessage, Void, ReturnValue> {

    private static final String TAG = ImageDownloaderTask.class.getSimpleName();
    /**
     * Carries the foreground, background and fallback URLs plus imageInfo; if it is null the task
     * returns ERROR.
     */
    private ImageInfoMessage response;
    private String dashboardId;
    private Context context;
    /**
     * Set by downloadFile so that the finally block can close a stream left open when copying
     * throws.
     */
    private InputStream input = null;
    private OutputStream output = null;
    private LocalBroadcastManager localBroadcastManager;
    private String sender;
    private long timestamp;
    private boolean tryToRecheckOtherPending;
    /**
     * Read only for NO_UPDATE: when true, an upload of this dashboard starts instead of the
     * pending retry.
     */
    private boolean shouldUploadIfNoDownload;

    public ImageDownloaderTask(ImageInfoMessage response, String dashid, Context applicationContext, LocalBroadcastManager localBroadcastManager, String sender, long timstamp, boolean shouldUploadIfNoDownload, boolean tryToRecheckOtherPending ){
        this.response = response;
        this.dashboardId = dashid;
        this.context = applicationContext;
        this.localBroadcastManager = localBroadcastManager;
        this.sender = sender;
        this.timestamp = timstamp;
        this.shouldUploadIfNoDownload = shouldUploadIfNoDownload;
        this.tryToRecheckOtherPending = tryToRecheckOtherPending;
    }

    @Override
    protected ReturnValue doInBackground(ImageInfoMessage... params) {
        // The lock is held across the network calls and the file writes, so other code locking the
        // same object waits for the whole download.
        synchronized (JalmeVioCore.READ_WRITE_DASHBOARD_SYNC_OBJ) {

            if (response == null ) {
                return ReturnValue.ERROR;
            } else {

                Log.d(TAG, "response.foreground:" + response.foreground);
                Log.d(TAG, "response.background:" + response.background);


                try{
                    Response respForeground =null;
                    Response respBackground =null;

                    // Both URLs empty means there is nothing to fetch, and the fallback is not
                    // tried either.
                    if(  checkNoUpdatesNeeded(response)){
                        Log.d(TAG, "No Update Needed");
                        return ReturnValue.NO_UPDATE;
                    }else{
                        if (!TextUtils.isEmpty(response.foreground)) {
                            Log.d(TAG, "Retrieving foreground from URL: " + response.foreground);
                            Request request = new Request("GET",response.foreground, null, null);
                            // A foreground 404 is kept as it is; shouldTryFallBack treats it like
                            // an absent response, but imagesDownloadedCorrectly does not.
                            respForeground = JalmeVioApiHelper.INSTANCE.getClient().execute(request);
                        }

                        if (!TextUtils.isEmpty(response.background)) {
                            Log.d(TAG, "Retrieving background from URL: " + response.background);
                            Request request = new Request("GET",response.background, null, null);
                            respBackground = JalmeVioApiHelper.INSTANCE.getClient().execute(request);
                            // A background 404 is closed and treated as if no background URL was
                            // given, so a lone foreground 200 still counts as a good download.
                            if(  respBackground.getStatus() == 404) {
                                closeBody(respBackground);
                                respBackground = null;
                            }
                        }

                        // Example: a foreground 404 with no background URL takes this path. A
                        // foreground 200 with a background 404 skips it and stores only the
                        // foreground.
                        if(shouldTryFallBack(respForeground, respBackground)){
                            Log.d(TAG, "Retrieving fallback from URL: " + response.fallback);
                            Request request = new Request("GET",response.fallback, null, null);
                            // The fallback image goes to the dashboard's general download file,
                            // not to the separate foreground or background files.
                            File fallBack = DashboardsManager.getImageDownloadFile(dashboardId);
                            respForeground = JalmeVioApiHelper.INSTANCE.getClient().execute(request);
                            if( respForeground.getStatus() == 404 ){
                                Log.d(TAG,"Got not found...");
                                closeBody(respForeground);
                                // This default is fetched only when the fallback answers 404. Any
                                // other non-200 status skips it and ends in ERROR.
                                Request requestfall = new Request("GET","https://images.example/default/dashboard.png", null, null);
                                respForeground = JalmeVioApiHelper.INSTANCE.getClient().execute(requestfall);

                            }
                            if( respForeground.getStatus() == 200){
                                downloadFile(respForeground, fallBack);
                                // This path stores the single fallback picture and does not record
                                // response.imageInfo.
                                PictureStorage.updatePictureFromFile(context, fallBack, this.dashboardId);
                                return ReturnValue.UPDATED;
                            }
                            Log.e(TAG, "Error downloading Image");
                            return ReturnValue.ERROR;
                        }else if(imagesDownloadedCorrectly(respForeground, respBackground)){

                            File foreground = null;
                            File background = null;
                            boolean updateForeground = false;
                            boolean updateBackground = false;
                            if (respForeground != null) {
                                updateForeground = true;
                                // The body is first written to a temp file, so a failed download
                                // throws before the dashboard's stored foreground is touched.
                                File temFor =  File.createTempFile("for", ".tmp");
                                downloadFile(respForeground, temFor);
                                foreground = temFor;
                                // An empty foreground body is replaced by a transparent 1024x1284
                                // ARGB bitmap saved into the temp file, so the copy still yields
                                // an image.
                                if (foreground.length() == 0) {
                                    Bitmap bmp = Bitmap.createBitmap(1024, 1284, Bitmap.Config.ARGB_8888);
                                    bmp.setHasAlpha(true);
                                    PictureDecoder.savePictureToFile(foreground, bmp,true);
                                    bmp.recycle();
                                }
                                // From here foreground names the dashboard's stored file, which is
                                // what updatePictureFromFiles receives.
                                foreground = DashboardsManager.getImageForegroundDownloadFile(dashboardId);
                                DashboardsManager.copyFile(temFor, foreground);
                                temFor.delete();
                            }
                            if( respBackground != null) {
                                updateBackground = true;
                                File temBack = File.createTempFile("bac", ".tmp");
                                downloadFile(respBackground, temBack);
                                background = temBack;
                                // The background gets no empty-body check, unlike the foreground.
                                background = DashboardsManager.getImageBackgroundDownloadFile(dashboardId);
                                DashboardsManager.copyFile(temBack, background);
                                temBack.delete();
                            }
                            Log.d(TAG, "imagesDownloadedCorrectly");
                            // A side that was not downloaded is passed as a null file with its
                            // update flag false.
                            PictureStorage.updatePictureFromFiles(context, foreground, background, dashboardId, updateBackground, updateForeground);
                            Log.d(TAG,"imagesUpdated....");
                            // imageInfo is recorded only after both stored files are in place.
                            JalmeVioUserDashboardManager.getInstance().updateImageInfo(this.dashboardId, response.imageInfo);

                            return ReturnValue.UPDATED;
                        }

                    }


                }catch (IOException e) {
                    // Any failure in the requests, the file writes or the picture updates ends as
                    // ERROR.
                    e.printStackTrace();
                    return ReturnValue.ERROR;
                } catch (Exception e){
                    e.printStackTrace();
                    return ReturnValue.ERROR;
                }finally {
                    // After a normal download, downloadFile has already closed both streams. This
                    // handles streams left open when a read or write threw.
                    try {
                        if (output != null) {
                            output.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException ignored) {
                    }
                }
                // Reached for mixed results, such as a foreground 500, or a foreground 404 with a
                // background 200.
                return ReturnValue.ERROR;
            }
        }
    }

    private static void closeBody(Response resp) throws IOException {
        if (resp.getBody() != null) {
            resp.getBody().in().close();
        }
    }

    private boolean shouldTryFallBack(Response respForeground, Response respBackground) {
        // True only when each side is absent or 404, for example (404, null) or (null, 404). The
        // background 404 has already been turned into null.
        return (respBackground == null || respBackground.getStatus() == 404) && (respForeground == null || respForeground.getStatus() == 404);
    }

    private boolean checkNoUpdatesNeeded(ImageInfoMessage response) {
        // TextUtils.isEmpty is true only for null or zero length, so a whitespace URL still counts
        // as set.
        return TextUtils.isEmpty(response.foreground) && TextUtils.isEmpty(response.background) ? true : false;
    }

    private boolean imagesDownloadedCorrectly(Response respForeground , Response respBackground) {
        // An absent side counts as fine. The case where both are absent is handled by the fallback
        // check first.
        boolean back_ok = respBackground == null || respBackground.getStatus() ==200 ? true : false;
        boolean fore_ok = respForeground == null || respForeground.getStatus() ==200   ? true : false;
        return back_ok && fore_ok;
    }

    private void downloadFile(Response resp, File file) throws IOException {
        input = resp.getBody().in();
        output = new FileOutputStream(file);
        byte[] data = new byte[4096];
        int count = -1;
        // Each pass writes only count bytes, so a short final read of fewer than 4096 bytes copies
        // exactly what arrived.
        while ((count = input.read(data)) != -1) {
            output.write(data, 0, count);
        }
        output.close();
        input.close();

    }

    @Override
    protected void onPostExecute(ReturnValue result) {
        // Runs on the main thread with the value returned by doInBackground.
        if(result ==  ReturnValue.ERROR){
            JalmeVioCore.getInstance().onDashboardImageDownloadFailed(this.dashboardId, timestamp);
        }else if(result ==  ReturnValue.UPDATED){
            JalmeVioCore.getInstance().onDashboardImageDownloadSucceded(this.dashboardId,sender,
                                                                            timestamp, tryToRecheckOtherPending);
        }else if(result == ReturnValue.NO_UPDATE){
            //Remove From PendingDownloads...
            DAO dao =  DAO.getInstance();
            // With nothing new to fetch, this dashboard's pending-download record is removed.
            dao.deletePendingDownload(dashboardId);
            SharedPreferences settings = context.getSharedPreferences("pairdPrefs",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Set warning time settings
            editor.putLong("downloadTimer", 30000L);
            editor.putLong("uploadTimer", 30000L);
            editor.commit();
            // This one goes only to in-app receivers through LocalBroadcastManager; the next is
            // sent system-wide through the context.
            Intent alert = new Intent().setAction("AAU");
            localBroadcastManager.sendBroadcast(alert);
            Intent updateWidget = new Intent().setAction("co.jalmevio.PROBLEM_UPDATE");
            context.sendBroadcast(updateWidget);

            if (this.shouldUploadIfNoDownload) {
                JalmeVioCore.getInstance().uploadImage(this.dashboardId, tryToRecheckOtherPending);
            } else {
                // Pending work is retried only when no upload is started.
                if (tryToRecheckOtherPending) {
                    JalmeVioCore.getInstance().onSuccessfulActionRetryPendings();
                }
            }
        }
    }
}
