/*
 * Callbacks for session events: granted publish permissions, login with its access token, a failed
 * or cancelled login, logout, and a pending request.
 */
package com.ixlatia.facebook.listeners;

public interface FacebookSessionManagerListener extends FacebookEventListener{

    void onFacebookPostPermissionsGranted();

    void onFacebookUserLoggedIn(String accessToken);

    void onFacebookUserLoginRequestFailed();

    void onFacebookUserLoginRequestCancelled();

    void onFacebookUserLoggedOut();

    void onFacebookPendingRequest();

}
