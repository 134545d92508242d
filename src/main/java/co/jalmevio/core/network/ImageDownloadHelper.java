/*
 * Static helpers for fetching dashboard images. The version checks decide whether a background or
 * foreground image must be fetched again, downloadImage sends a plain GET through the shared API
 * client, and extractImageFromResponseIntoFile streams the response body to disk. These steps are
 * independent of each other, so a caller combines them, and the class keeps no state between
 * calls.
 */
package co.jalmevio.core.network;

import android.util.Log;

import co.jalmevio.core.models.ImageInfo;
import co.jalmevio.core.models.ImageInfoMessage;
import co.jalmevio.core.network.api.JalmeVioApiHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit.client.Request;
import retrofit.client.Response;

public class ImageDownloadHelper {

    private static final String TAG = ImageDownloadHelper.class.getSimpleName();

    /**
     * A missing old record counts as stale, so a dashboard seen for the first time always
     * downloads. Otherwise only a strictly higher version triggers an update: 3 against 3 gives
     * false, and 4 against 3 gives true. newImageInfo and its imageInfo must not be null.
     */
    public static boolean needsBackgroundUpdate(ImageInfoMessage newImageInfo, ImageInfo oldImageInfo) {

        return oldImageInfo == null || (newImageInfo.imageInfo.backgroundVersion > oldImageInfo.backgroundVersion);
    }

    /**
     * Applies the same rule as needsBackgroundUpdate, but to foregroundVersion.
     */
    public static boolean needsForegroundUpdate(ImageInfoMessage newImageInfo, ImageInfo oldImageInfo) {

        return oldImageInfo == null || newImageInfo.imageInfo.foregroundVersion > oldImageInfo.foregroundVersion;
    }

    /**
     * Returns true only when a non-null stream closed without an IOException. A failure is printed
     * and not rethrown, so the finally block below still closes both streams.
     */
    private static boolean closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static boolean deleteFile(File file) {

        // A null file yields false instead of throwing.
        return file != null ? file.delete() : false;
    }

    public static Response downloadImage(String url) throws IOException {

        // Builds a bare GET with no headers and no body. It runs synchronously on the client held
        // by JalmeVioApiHelper.INSTANCE, and network errors surface as IOException.
        Request r = new Request("GET", url, null, null);

        return JalmeVioApiHelper.INSTANCE.getClient().execute(r);
    }

    /**
     * Copies the body in 4 KB chunks until read returns -1. Any exception, including one from a
     * missing body, is logged and makes the result false, and both streams are closed either way.
     * On failure the file may already hold part of the data.
     */
    public static boolean extractImageFromResponseIntoFile(Response response, File file) {

        boolean success = false;
        InputStream input = null;
        OutputStream output = null;

        try {

            input = response.getBody().in();
            output = new FileOutputStream(file);

            byte data[] = new byte[1024 * 4];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            success = true;
        } catch (Exception e) {
            Log.e(TAG, "Image extraction failure " + e);
            e.printStackTrace();
        } finally {
                closeStream(input);
                closeStream(output);
            }
        return success;
    }
}
