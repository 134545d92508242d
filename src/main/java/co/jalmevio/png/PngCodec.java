/*
 * Encodes a Bitmap to PNG bytes. It uses a native library when the static initializer managed to
 * load it, and the platform Bitmap.compress encoder otherwise. compressBitmap is the shared core.
 * On the native path it reads the pixels into an ARGB int array and hands them to
 * nativeCompressPixels. On the fallback path it compresses into a memory buffer at quality 100.
 * compressBitmapIntoStream writes a result to a caller's stream. runTest round-trips a bitmap
 * through compressBitmap and BitmapFactory and logs whether the size, the byte count and every
 * pixel survive.
 */
package co.jalmevio.png;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PngCodec {
	private static Object lockObject;
	/**
	 * Set only in the static initializer and read afterwards; it chooses the native or the
	 * platform path in both compress methods.
	 */
	private static boolean hasLoadedLibrary;
		
	static {
		hasLoadedLibrary = false;
		
		// A load failure of either kind is swallowed and hasLoadedLibrary stays false, so class
		// loading still succeeds and callers get the platform encoder.
		try {
			System.loadLibrary("loklokpng");
			hasLoadedLibrary = true;
		} catch (UnsatisfiedLinkError e) {
			// Unable to load, fall back to the platform PNG encoder
		} catch (Exception e) {
			// Unable to load
		}
		
		lockObject = new Object();
	}

	/**
	 * The decoded bitmap is returned even when a mismatch was logged, so a non-null result only
	 * means both directions produced output; null means compression or decoding failed.
	 */
	public static Bitmap runTest(Bitmap inBitmap) {
		byte[] compressedBitmap = compressBitmap(inBitmap);

		if (compressedBitmap != null) {
			Log.d("KW", "Compression success");

			Bitmap decompressedBitmap = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length);

			if (decompressedBitmap != null) {
				Log.d("KW", "Decompression success");
				Log.d("KW", "Checking for discrepancies:");

				if (decompressedBitmap.getWidth() != inBitmap.getWidth() || decompressedBitmap.getHeight() != inBitmap.getHeight()) {
					Log.d("KW", "Failure: sizes don't match");
				} else {
					// Checked before the pixel loop, because a bitmap decoded with fewer bytes per
					// pixel changes the byte count even when width and height match.
					if (decompressedBitmap.getByteCount() != inBitmap.getByteCount()) {
						Log.d("KW", "Failure: bytecount doesn't match");
					} else {
						int failureCount = 0;
						for (int y = 0; y < decompressedBitmap.getHeight(); y++) {
							for (int x = 0; x < decompressedBitmap.getWidth(); x++) {
								// Compares packed ARGB ints, so a 100x100 image with one differing
								// alpha value logs "Different pixels: 1".
								if (decompressedBitmap.getPixel(x, y) != inBitmap.getPixel(x, y)) {
									failureCount++;
								}
							}
						}
						
						if (failureCount == 0) {
							Log.d("KW", "Success! Compression and decompression work flawlessly!");
						} else {
							Log.d("KW", "Failure: Different pixels: " + failureCount);
						}
					}
				}
				
				return decompressedBitmap;
			} else {
				Log.d("KW", "Decompression failure");
			}
		} else {
			Log.d("KW", "Compression failed, internal error");
		}

		return null;
	}

	public static boolean compressBitmapIntoStream(Bitmap bitmap, OutputStream output) {
		boolean success = false;

		if (output != null) {
			if (hasLoadedLibrary) {
				success = false;
				
				byte[] compressedBytes = compressBitmap(bitmap);
				
				if (compressedBytes != null) {
					try {
						output.write(compressedBytes);
						success = true;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				// The platform path writes straight to the stream instead of going through
				// compressBitmap, so the setHasAlpha call made there is not applied here.
				success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			}
		}

		return success;
	}
	
	/**
	 * Static synchronized, so calls from different threads run one at a time on the class lock,
	 * whichever path they take.
	 */
	public static synchronized byte[] compressBitmap(Bitmap bitmap) {
		byte[] compressedBitmap = null;
		
		if (hasLoadedLibrary) {
			// One int per pixel, for example 4,000,000 for a 2000x2000 bitmap; getPixels fills
			// them row by row with the stride equal to the width, so there is no padding between
			// rows.
			int pixels[] = new int[bitmap.getWidth() * bitmap.getHeight()];
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			compressedBitmap = nativeCompressPixels(pixels, bitmap.getWidth(), bitmap.getHeight());
		} else {
			// Changes the caller's own bitmap before encoding, not a copy of it.
			bitmap.setHasAlpha(true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			compressedBitmap = stream.toByteArray();
		}
		
		return compressedBitmap;
	}

	private static native byte[] nativeCompressBitmap(Bitmap bitmap);
	private static native byte[] nativeCompressPixels(int pixels[], int width, int height);
}
