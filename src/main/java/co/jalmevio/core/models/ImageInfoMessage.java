/*
 * Carries image info with foreground, background and fallback strings.
 */
package co.jalmevio.core.models;

public class ImageInfoMessage {

    public String fallback;
    public String foreground;
    public String background;

    public ImageInfo imageInfo;
}
