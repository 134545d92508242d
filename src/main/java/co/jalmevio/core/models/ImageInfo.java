/*
 * Foreground and background image versions plus a modification time, each -1 when unset, with
 * helpers that report which image has a newer version.
 */
package co.jalmevio.core.models;

public class ImageInfo {

    public long foregroundVersion = -1;
    public long backgroundVersion = -1;
    public long lastModified = -1;

    public ImageInfo(){  }

    public ImageInfo(long foregroundVersion, long backgroundVersion){
        this.foregroundVersion = foregroundVersion;
        this.backgroundVersion = backgroundVersion;
    }

    public ImageInfo(long foregroundVersion, long backgroundVersion, long lastModified){
        this.foregroundVersion = foregroundVersion;
        this.backgroundVersion = backgroundVersion;
        this.lastModified = lastModified;
    }

    /**
     * Both arguments must be non-null, and lastModified is ignored. A side counts only if the new
     * version is strictly greater. Example: old fg 2, bg 5 against new fg 3, bg 6 gives BOTH;
     * against new fg 3, bg 5 it gives FOREGROUND; equal or lower versions give NONE.
     */
    public static ImageInfoUpdate compare(ImageInfo oldValue, ImageInfo newValue){

        ImageInfoUpdate res = ImageInfoUpdate.NONE;
        if(oldValue.backgroundVersion < newValue.backgroundVersion){
            res = ImageInfoUpdate.BACKGROUND;
        }
        if(oldValue.foregroundVersion < newValue.foregroundVersion){
            res = (res == ImageInfoUpdate.BACKGROUND)? ImageInfoUpdate.BOTH: ImageInfoUpdate.FOREGROUND;
        }
        return res;
    }

    public enum ImageInfoUpdate{

        FOREGROUND,
        BACKGROUND,
        BOTH,
        NONE;

        public static ImageInfoUpdate getValue(boolean hasForegroundUpdate, boolean hasBackgroundUpdate){

            // Maps two flags to one value: (true, false) gives FOREGROUND and (false, false) gives
            // NONE.
            return (hasForegroundUpdate)? ((hasBackgroundUpdate)? BOTH : FOREGROUND): ((hasBackgroundUpdate)? BACKGROUND : NONE);
        }

        public static boolean hasForeground(ImageInfoUpdate imageInfoUpdate){
            return (imageInfoUpdate == BOTH || imageInfoUpdate == FOREGROUND);
        }

        public static boolean hasBackground(ImageInfoUpdate imageInfoUpdate){
            return (imageInfoUpdate == BOTH || imageInfoUpdate == BACKGROUND);
        }

    };
}
