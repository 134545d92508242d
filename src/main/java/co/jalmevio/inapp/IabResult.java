package co.jalmevio.inapp;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponse} and {@link #getMessage()}, respectively. You
 * can also inquire whether a result is a success or a failure by
 * calling {@link #isSuccess} and {@link #isFailure}.
 */
public class IabResult {
	/**
	 * Response code as passed in; 0 means success, any other value means failure.
	 */
	int mResponse;
	String mMessage;
	
	public IabResult(int response, String message) {
		mResponse = response;
		// A null or blank message falls back to the code's description alone. Otherwise the
		// description is appended, e.g. "Timeout" becomes "Timeout (response: <description>)".
		if (message == null || message.trim().length() == 0) {
			mMessage = IabHelper.getResponseDesc(response);
		} else {
			mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
		}
	}
	
	/**
	 * The IAB response code for this result.
	 * @return The response code.
	 */
	
	public int getResponse() {
		return mResponse;
	}
	
	/**
	 * A human-readable message for this response, including the description
	 * of the response code.
	 */
	
	public String getMessage() {
		return mMessage;
	}
	
	/**
	 * True if this indicates success. This means the operation succeeded.
	 */
	
	public boolean isSuccess() {
		// Only code 0 counts as success, so negative codes are failures too.
		return mResponse == 0;
	}

	/**
	 * True if this indicates a failure. This means the operation failed.
	 */

	public boolean isFailure() {
		return ! isSuccess();
	}
	
	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}
}
