package co.jalmevio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import co.jalmevio.importer.ImageImporterActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Decodes pictures no larger than needed and turns them upright.
 */
public class ImageResizer {

	private static final String TAG = "ImageResizer";

	/**
	 * Decodes the file at path, sampled down by the smallest power of two that makes it fit
	 * maxWidth x maxHeight once turned by rotation degrees, then turns it. Null when the file
	 * cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromFileWithRotation(String path, int maxWidth, int maxHeight, float rotation) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		// The box is upright; a picture turned a quarter is compared with the box turned too.
		final boolean quarterTurn = Math.round(rotation / 90.0f) % 2 != 0;
		final int boxWidth = quarterTurn ? maxHeight : maxWidth;
		final int boxHeight = quarterTurn ? maxWidth : maxHeight;

		options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, boxWidth, boxHeight);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null || rotation == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	/**
	 * As decodeSampledBitmapFromFileWithRotation for a picture that is not a local file: an
	 * http(s) address or a content uri (e.g. a picture kept online by a gallery app). It is copied
	 * to a temporary file first. Null when it cannot be read or decoded.
	 */
	public static Bitmap decodeSampledBitmapFromInternetWithRotation(String url, int maxWidth, int maxHeight, float rotation, Context context) {
		File tempFile = null;
		InputStream input = null;
		OutputStream output = null;
		try {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				input = new URL(url).openStream();
			} else {
				input = context.getContentResolver().openInputStream(Uri.parse(url));
			}
			if (input == null) {
				return null;
			}
			tempFile = File.createTempFile("import", ".tmp", context.getCacheDir());
			output = new FileOutputStream(tempFile);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = input.read(buffer)) >= 0) {
				output.write(buffer, 0, read);
			}
			output.close();
			output = null;
			return decodeSampledBitmapFromFileWithRotation(tempFile.getAbsolutePath(), maxWidth, maxHeight, rotation);
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "Could not read picture " + url, e);
			return null;
		} finally {
			FileUtils.closeStream(input);
			FileUtils.closeStream(output);
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}

	/**
	 * The picture's EXIF orientation in degrees (the importer's own reading).
	 */
	public static float getRotationForImage(String path) {
		return ImageImporterActivity.getRotationForImage(path);
	}

	/**
	 * The smallest power of two that brings width x height within maxWidth x maxHeight.
	 */
	static int calculateInSampleSize(int width, int height, int maxWidth, int maxHeight) {
		int inSampleSize = 1;
		while (width / inSampleSize > maxWidth || height / inSampleSize > maxHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
