package co.jalmevio.utils;

import android.content.Context;
import android.net.Uri;

import co.jalmevio.importer.ImageImporterActivity;

/**
 * Image helpers for the screens that receive a picture uri.
 */
public class ImageHelper {

	/**
	 * The file path behind a content uri (the importer's own lookup: MediaStore's DATA column,
	 * else the uri itself).
	 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		return ImageImporterActivity.getRealPathFromURI(context, uri);
	}
}
