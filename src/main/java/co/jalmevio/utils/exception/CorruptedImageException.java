package co.jalmevio.utils.exception;

/**
 * Thrown when we try to read information from the image and something went horribly wrong.
 */

public class CorruptedImageException extends Exception {
    /**
     * Fixed serial version so serialized instances stay compatible between builds.
     */
    private static final long serialVersionUID = 2958429591122358667L;
}
