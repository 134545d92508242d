package co.jalmevio.models;

/**
 * Represents information about uploaded images (background and foreground).
 */
public class ImageInfoMessage {
	
	// Background and foreground image versions
	public ImageInfo imageInfo;
	/**
	 * imageInfo starts null, unlike Dashboard, which creates an empty ImageInfo.
	 */
	public String fallback;
	public String background;
	public String foreground;
}
