/*
 * Stores which wallpaper the app shows in the private "pairdPrefs" preferences and turns that
 * choice back into a Drawable. Each set method writes a use type together with either a file URI
 * or a resource id. The custom path first copies the picked file to a fixed location and saves
 * thumbnails next to it. loadCurrentWallpaper reads the same keys and falls back from a custom
 * file to the system wallpaper and then to a bundled drawable, rewriting the stored choice as it
 * goes. All writes use apply(), so they take effect in memory at once and reach disk later.
 */
package co.jalmevio.utils;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;

import java.io.File;
import java.net.URI;

public class WallpaperHelper
{
	/**
	 * Only onActivityResult reads this request code.
	 */
	private final static int	REQUEST_IMPORT_CUSTOM_DRAWABLE	= 1923123;

	/**
	 * Returns true only when the request code is this helper's own, so the caller can stop
	 * dispatching; resultCode and data are not read.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQUEST_IMPORT_CUSTOM_DRAWABLE) {
			return true;
		}
		return false;
	}

	public static boolean setCustomWallpaper(Context context, File wallpaperFile)
	{
		boolean result = false;
		File destFile = WallpaperHelper.getCustomWallpaperFile();
		File destThumbFile = WallpaperHelper.getCustomWallpaperThumbnailFile();
		File destPrevThumbFile = WallpaperHelper.getCustomPreviousWallpaperThumbnailFile();
		// copyFiles takes the destination first. If the copy fails, no thumbnail is made and no
		// preference changes, so the previous choice stays in effect and false is returned.
		if(FileUtils.copyFiles(destFile, wallpaperFile)) {
			// The thumbnail is decoded at the size of a wallpaper popup item, with the photo's
			// rotation applied, not at full size.
			int width = (int)context.getResources().getDimension(R.dimen.popup_wallpaper_item_width);
			int height = (int)context.getResources().getDimension(R.dimen.popup_wallpaper_item_height);
			float rotation = ImageResizer.getRotationForImage(destFile.getAbsolutePath());
			Bitmap b = ImageResizer.decodeSampledBitmapFromFileWithRotation(destFile.getAbsolutePath(),
					width, height, rotation);
			// The same bitmap fills both the current and the previous thumbnail files, so after
			// this call they show the same image.
			PictureDecoder.savePictureToFile(destThumbFile, b, false);
			PictureDecoder.savePictureToFile(destPrevThumbFile, b, false);

			SharedPreferences prefs = context.getSharedPreferences("pairdPrefs",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putInt("jalmevioWallpaperUseType", PairdConstants.WALLPAPER_TYPE_CUSTOM);
			// The wallpaper is stored as a file URI string, which loadCurrentWallpaper turns back
			// into a File through java.net.URI.
			editor.putString("jalmevioWallpaperUri", Uri.fromFile(destFile).toString());
			editor.putString("jalmevioWallpaperThumbUri",
					Uri.fromFile(destThumbFile).toString());
			editor.putString("jalmevioWallpaperPrevThumbUri",
					Uri.fromFile(destPrevThumbFile).toString());
			// Resource id 0 means no bundled drawable is chosen.
			editor.putInt("jalmevioWallpaperRes", 0);
			editor.apply();
			result = true;
		}
		return result;
	}

	public static boolean setDefaultWallpaper(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("pairdPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("jalmevioWallpaperUseType", PairdConstants.WALLPAPER_TYPE_DEFAULT);
		editor.putString("jalmevioWallpaperUri", "");
		editor.putInt("jalmevioWallpaperRes", 0);
		// Only the thumbnail key is dropped; the previous-thumbnail key and the files on disk are
		// left as they are.
		editor.remove("jalmevioWallpaperThumbUri");
		editor.apply();

		// Always returns true, because apply() reports no failure.
		return true;
	}

	public static boolean setResourceWallpaper(Context context, int resId)
	{
		SharedPreferences prefs = context.getSharedPreferences("pairdPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("jalmevioWallpaperUseType", PairdConstants.WALLPAPER_TYPE_RESOURCE);
		editor.putString("jalmevioWallpaperUri", "");
		editor.putInt("jalmevioWallpaperRes", resId);
		editor.remove("jalmevioWallpaperThumbUri");
		editor.apply();

		return true;
	}

	/**
	 * Fixed paths under BASE_PATH, so each new custom wallpaper overwrites the last one along with
	 * its thumbnails.
	 */
	public static File getCustomWallpaperFile()
	{
		return new File(PairdConstants.BASE_PATH + "wallpaper");
	}

	public static File getCustomWallpaperThumbnailFile()
	{
		return new File(PairdConstants.BASE_PATH + "wallpaperThumb");
	}

	public static File getCustomPreviousWallpaperThumbnailFile()
	{
		return new File(PairdConstants.BASE_PATH + "wallpaperPrevThumb");
	}

	public static int getCurrentWallpaperType(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("pairdPrefs",
				Context.MODE_PRIVATE);
		return prefs.getInt("jalmevioWallpaperUseType", PairdConstants.WALLPAPER_TYPE_DEFAULT);
	}

	public static int getCurrentWallpaperResId(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("pairdPrefs",
				Context.MODE_PRIVATE);
		return prefs.getInt("jalmevioWallpaperRes", 0);
	}

	public static String getCurrentWallpaperPath(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("pairdPrefs",
				Context.MODE_PRIVATE);
		return prefs.getString("jalmevioWallpaperUri", "");
	}

	/**
	 * Reads the URI string stored under the key uriMapping, such as the thumbnail keys written
	 * above, and decodes the file it names. Returns null when that file is not there, when it
	 * cannot be decoded, or when IllegalArgumentException is thrown.
	 */
	public static Drawable loadUriFromSettings(Context context, String uriMapping)
	{
		SharedPreferences prefs = context.getSharedPreferences("pairdPrefs",
				Context.MODE_PRIVATE);
		String cPath = prefs.getString(uriMapping, "");
		Uri drawableUri = Uri.parse(cPath);
		try {
			if(new File(drawableUri.getPath()).exists()) {
				return BitmapDrawable.createFromPath(drawableUri.getPath());
			}
		}
		catch(IllegalArgumentException e) {
			return null;
		}
		return null;
	}

	// Wallpaper types: 0 = custom file, 1 = system wallpaper, 2 = bundled resource.
	// Each type falls through to the next one when it cannot be loaded.
	public static Drawable loadCurrentWallpaper(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("pairdPrefs",
				Context.MODE_PRIVATE);
		// When no type has been stored, the system wallpaper path is taken.
		int cWallpaperType = prefs.getInt("jalmevioWallpaperUseType", PairdConstants.WALLPAPER_TYPE_DEFAULT);
		Drawable d = null;
		if(cWallpaperType == PairdConstants.WALLPAPER_TYPE_CUSTOM) {
			boolean success = false;
			String cWallpaperUri = prefs.getString("jalmevioWallpaperUri", "");
			// The stored string must be an absolute file URI, as setCustomWallpaper writes, for
			// the File(URI) constructor to accept it.
			URI cURI = URI.create(cWallpaperUri);
			File f = new File(cURI);
			if(f.exists()) {
				d = BitmapDrawable.createFromPath(cURI.getPath());
				if(d != null) {
					success = true;
				}
			}
			if(success) {
				return d;
			}
			// A missing or undecodable custom file demotes the stored type to default, so later
			// calls go straight to the system wallpaper; the default branch below then runs in
			// this same call.
			cWallpaperType = PairdConstants.WALLPAPER_TYPE_DEFAULT;
			SharedPreferences.Editor e = prefs.edit();
			e.putInt("jalmevioWallpaperUseType", PairdConstants.WALLPAPER_TYPE_DEFAULT);
			e.apply();
		}
		if(cWallpaperType == PairdConstants.WALLPAPER_TYPE_DEFAULT) {

			WallpaperManager wm = WallpaperManager.getInstance(context);
			// getWallpaperInfo is non-null when a live wallpaper is set; in that case no static
			// drawable is read and the bundled drawable is used instead.
			if(wm.getWallpaperInfo() == null) {
				try {
					d = wm.getDrawable();
					return d;
				}
				catch(Exception e) {
					// This call goes on into the resource branch with the bundled id, while the
					// stored type stays default, so the next call tries the system wallpaper
					// again.
					cWallpaperType = PairdConstants.WALLPAPER_TYPE_RESOURCE;
					SharedPreferences.Editor ed = prefs.edit();
					ed.putInt("jalmevioWallpaperUseType", PairdConstants.WALLPAPER_TYPE_DEFAULT);
					ed.putInt("jalmevioWallpaperRes", R.drawable.jalmevio_wallpaper_1);
					ed.apply();
				}
			}
			else {
				// The live-wallpaper case takes the same fallback as a failed read.
				cWallpaperType = PairdConstants.WALLPAPER_TYPE_RESOURCE;
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("jalmevioWallpaperUseType", PairdConstants.WALLPAPER_TYPE_DEFAULT);
				ed.putInt("jalmevioWallpaperRes", R.drawable.jalmevio_wallpaper_1);
				ed.apply();
			}
		}
		if(cWallpaperType == PairdConstants.WALLPAPER_TYPE_RESOURCE) {
			// The fallback branches above have just stored the bundled id, so it is read back
			// here; a stored resource type reads whatever setResourceWallpaper saved.
			int cWallpaperResId = prefs.getInt("jalmevioWallpaperRes",
					R.drawable.jalmevio_wallpaper_1);
			try {
				d = context.getResources().getDrawable(cWallpaperResId);
			}
			catch(Resources.NotFoundException e) {
				// An id that no longer resolves, including 0, throws NotFoundException; the
				// bundled drawable is then used and stored as a resource choice.
				d = context.getResources().getDrawable(R.drawable.jalmevio_wallpaper_1);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("jalmevioWallpaperUseType", PairdConstants.WALLPAPER_TYPE_RESOURCE);
				ed.putInt("jalmevioWallpaperRes", R.drawable.jalmevio_wallpaper_1);
				ed.apply();
			}
			return d;
		}
		// Reached only when the stored type matches none of the three constants.
		return null;
	}
}
