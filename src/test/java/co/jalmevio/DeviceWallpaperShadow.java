package co.jalmevio;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's part of WallpaperManager: a still wallpaper of one colour. Robolectric's own shadow
 * of it names a class that SDK 35's android-all lacks (android.app.wallpaper.WallpaperDescription),
 * so a screen that loads the wallpaper runs with @Config(shadows = DeviceWallpaperShadow.class).
 */
@Implements(WallpaperManager.class)
public class DeviceWallpaperShadow {

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return null;
    }

    @Implementation
    protected Drawable getDrawable() {
        return new ColorDrawable(0xff204060);
    }
}
