/*
 * Friend source kinds, each with a numeric value.
 */
package co.jalmevio.core.models;

/**
 *     Enum representing all possible sources of JalmeVioFriends.
 */
public enum JalmeVioFriendSourceType{
	FACEBOOK(0),
	PHONE_NUMBER(1),
	DASHBOARD(2),
	INVITE(3);
	
	private int value;
	private static final JalmeVioFriendSourceType[] ordinal_values_helper = JalmeVioFriendSourceType.values();
	
	private JalmeVioFriendSourceType(int value){
		this.value = value;
	}
	
	public int getValue(){
		return this.value;
	}
	
	/**
	 * Indexes by ordinal, not by value; the two agree because values run 0 to 3 in declaration
	 * order. Any other number throws ArrayIndexOutOfBoundsException.
	 */
	public final static JalmeVioFriendSourceType getType(int ordinal){
		return ordinal_values_helper[ordinal];
	}
}
