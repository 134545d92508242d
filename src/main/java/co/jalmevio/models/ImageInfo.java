package co.jalmevio.models;

import java.io.Serializable;

/**
 * Represents information about uploaded images (background and foreground).
 */
public class ImageInfo implements Serializable {
	
	/**
	 * Represents image info compare result.
	 */
	public enum ImageInfoUpdate{
		FOREGROUND, BACKGROUND, BOTH, NONE;
		
		/**
		 * Example: foreground true, background false gives FOREGROUND.
		 */
		public static ImageInfoUpdate getValue(boolean foreground, boolean background){
			if(foreground){
				if(background){
					return BOTH;
				}
				else{
					return FOREGROUND;
				}
			}
			else{
				if(background){
					return BACKGROUND;
				}
				else{
					return NONE;
				}
			}
		}
		
		public static boolean hasForeground(ImageInfoUpdate imageInfoUpdate){
			return imageInfoUpdate==BOTH || imageInfoUpdate==FOREGROUND;
		}
		
		public static boolean hasBackground(ImageInfoUpdate imageInfoUpdate){
			return imageInfoUpdate==BOTH || imageInfoUpdate==BACKGROUND;
		}
	}

	// Background and foreground image versions
	public long foregroundVersion = -1;
	/**
	 * -1 means no version known yet.
	 */
	public long backgroundVersion = -1;
	
	public long lastModified = -1;
	
	public ImageInfo(){
		
	}
	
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
	 * Flags a part when the new version is strictly higher than the local one. Example: new
	 * background 5, local 3, foregrounds equal gives BACKGROUND. Equal or lower versions give
	 * NONE.
	 */
	public static ImageInfoUpdate compare(ImageInfo newInfo, ImageInfo localInfo){
		ImageInfoUpdate result = ImageInfoUpdate.NONE;
		if(newInfo.backgroundVersion > localInfo.backgroundVersion){
			result = ImageInfoUpdate.BACKGROUND;
		}
		if(newInfo.foregroundVersion > localInfo.foregroundVersion){
			if(result == ImageInfoUpdate.BACKGROUND){
				result = ImageInfoUpdate.BOTH;
			}
			else{
				result = ImageInfoUpdate.FOREGROUND;
			}
		}
		
		return result;
	}

}
