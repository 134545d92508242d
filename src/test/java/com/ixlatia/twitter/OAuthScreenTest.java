/*
 * Starts OAuthActivity with an authorization URL and a request code as extras, and checks that its
 * web view is shown and loaded that URL. It then hands the activity's WebViewClient a callback URL
 * carrying a verifier. That must end the activity with RESULT_OK and the full callback URL as the
 * result data, which is how the verifier reaches the caller.
 */
package com.ixlatia.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OAuthScreenTest {

    @Test
    public void showsTheSignInPageAndReturnsTheCallbackWithTheVerifier() {
        // the intent TwitterSessionManager sends
        String authUrl = "https://api.example/twitter/oauth/authenticate?oauth_token=T";
        Intent start = new Intent(RuntimeEnvironment.getApplication(), OAuthActivity.class);
        start.putExtra(ConstantValues.STRING_EXTRA_AUTHENCATION_URL, authUrl);
        start.putExtra(ConstantValues.STRING_EXTRA_REQUEST_CODE, 64207);
        Activity activity = Robolectric.buildActivity(OAuthActivity.class, start).setup().get();

        WebView webView = (WebView) activity.findViewById(R.id.webViewOAuth);
        assertTrue(webView.isShown());
        // The shadow records the last URL given to loadUrl, so this proves the extra was loaded
        // unchanged.
        assertEquals(authUrl, shadowOf(webView).getLastLoadedUrl());

        String callback = ConstantValues.TWITTER_CALLBACK_URL + "?oauth_token=T&oauth_verifier=V";
        // true means the client takes over the callback instead of letting the web view load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result's data string is the whole callback, query included, so the caller can read
        // oauth_verifier from it.
        assertEquals(callback, shadow.getResultIntent().getDataString());
    }
}
