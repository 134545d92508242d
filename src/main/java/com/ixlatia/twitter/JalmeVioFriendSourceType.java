/*
 * Four friend-source constants, each paired with a fixed int code.
 */
package com.ixlatia.twitter;

public enum JalmeVioFriendSourceType
{
	FACEBOOK(0),
	PHONE_NUMBER(1),
	DASHBOARD(2),
	INVITE(3);

	private int value;
	private JalmeVioFriendSourceType(int i_value)
	{
		value = i_value;
	}
	public int getValue()
	{
		return value;
	}

	private static final JalmeVioFriendSourceType[] ordinal_values_helper;
	static
	{
		ordinal_values_helper = values();
	}
	/**
	 * Indexes by ordinal rather than by getValue; an out-of-range number throws.
	 */
	public static final JalmeVioFriendSourceType getType(int ordinal)
	{
		return ordinal_values_helper[ordinal];
	}
}
