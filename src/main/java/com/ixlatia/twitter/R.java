package com.ixlatia.twitter;

/**
 * Wrapper class for referencing resources.
 *
 */
public final class R
{
	/**
	 * Id resources.
	 */
	public static final class id
	{
		public static final int webViewOAuth = 0x7f0f0162;
	}

	/**
	 * Drawable resources.
	 */
	public static final class drawable
	{
		public static final int ic_launcher = 0x7f02007c;
	}

	/**
	 * Layout resources.
	 */
	public static final class layout
	{
		public static final int oauth_webview = 0x7f030041;
	}

	/**
	 * String resources.
	 */
	public static final class string
	{
		public static final int app_name = 0x7f08009e;
	}

	/**
	 * Style resources.
	 */
	public static final class style
	{
		public static final int AppBaseTheme = 0x7f0b0000;
		public static final int AppTheme = 0x7f0b0023;
	}
}
