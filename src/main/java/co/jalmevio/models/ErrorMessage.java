/*
 * Pairs an error id with a message; hasErrors needs both an id other than -1 and a non-null
 * message.
 */
package co.jalmevio.models;

public class ErrorMessage {
	public int errorId = -1;
	public String errorMsg;
	
	public ErrorMessage(int errorId, String errorMsg){
		this.errorId = errorId;
		this.errorMsg = errorMsg;
	}
	
	public boolean hasErrors(){
		return errorId != -1 && errorMsg != null;
	}
}
