/*
 * A checked exception that carries no message or cause.
 */
package co.jalmevio.exception;

public class CorruptedImageException extends Exception {
	
	private static final long serialVersionUID = 2958429591122358667L;
	
	public CorruptedImageException(){
		super();
	}
}
