/*
 * Callbacks for session events: login with its access token, failed login, logout, granted post
 * permissions and connectivity errors.
 */
package com.ixlatia.twitter.listeners;

public interface TwitterSessionManagerListener extends TwitterEventListener {
	
	public void onTwitterUserLoggedIn(String accessToken);
	public void onTwitterUserLoginRequestFailed();
	public void onTwitterUserLoggedOut();
	public void onTwitterPostPermissionsGranted();
	public void onTwitterConnectiviyError();

}
