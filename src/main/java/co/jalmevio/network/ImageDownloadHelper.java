/*
 * Helpers for fetching board images and writing them to disk: two checks report whether an image
 * info message carries a non-empty background or foreground value, and the rest handle the
 * transfer. A caller first calls downloadImage to run a blocking GET through the shared API
 * client, then passes the Response to extractImageFromResponseIntoFile. That method streams the
 * body into the given file, and deleteFile removes the file again.
 */
package co.jalmevio.network;

import android.text.TextUtils;
import android.util.Log;

import co.jalmevio.models.ImageInfoMessage;
import co.jalmevio.network.api.JalmeVioApiHelper;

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


	public static boolean needsBackgroundUpdate(ImageInfoMessage imageInfoMessage) {
		return !TextUtils.isEmpty(imageInfoMessage.background);
	}


	public static boolean needsForegroundUpdate(ImageInfoMessage imageInfoMessage) {
		return !TextUtils.isEmpty(imageInfoMessage.foreground);
	}


	/**
	 * Returns true only when a non-null stream closed without an IOException. A failure is printed
	 * and swallowed, so calling this from a finally block never throws.
	 */
	private static boolean closeStream(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
				return true;
			} catch (IOException failure) {
				failure.printStackTrace();
			}
		}
		return false;
	}


	public static boolean deleteFile(File file) {
		return (file != null) ? file.delete() : false;
	}


	public static Response downloadImage(String url) throws IOException {
		// The two nulls are the header list and the body, so the request goes out bare. execute
		// blocks until the response arrives.
		Request request = new Request("GET", url, null, null);
		Response response = JalmeVioApiHelper.INSTANCE.getClient().execute(request);
		return response;
	}


	/**
	 * Returns false on any exception, after logging it. The file is not removed in that case and
	 * may hold a partial copy, so cleanup is left to the caller, for example through deleteFile.
	 */
	public static boolean extractImageFromResponseIntoFile(Response response, File file) {
		InputStream input = null;
		OutputStream output = null;
		try {
			input = response.getBody().in();
			output = new FileOutputStream(file);
			byte data[] = new byte[4096];
			int count;
			// read returns -1 at end of stream. A read can fill fewer than 4096 bytes, which is
			// why only count bytes are written each pass.
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
		} catch (Exception failure) {
			Log.e(TAG, "Image extraction failure " + failure);
			failure.printStackTrace();
			return false;
		} finally {
			closeStream(input);
			closeStream(output);
		}
		return true;
	}

}
