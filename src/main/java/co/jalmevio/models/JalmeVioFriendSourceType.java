/*
 * Source kinds with integer codes; getType looks them up by ordinal, which equals getValue only
 * while the declaration order and codes stay aligned, from FACEBOOK 0 to INVITE 3.
 */
package co.jalmevio.models;

public enum JalmeVioFriendSourceType{
	FACEBOOK(0),
	PHONE_NUMBER(1),
	DASHBOARD(2),
	INVITE(3);
	
	private int value;
	
	private JalmeVioFriendSourceType(int type){
		this.value = type;
	}
	
	public int getValue(){
		return value;
	}

	private static final JalmeVioFriendSourceType[] ordinal_values_helper = JalmeVioFriendSourceType.values();
	/**
	 * Any index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
	 */
	public static final JalmeVioFriendSourceType getType(int index){
		return ordinal_values_helper[index];
	}
}
