/*
 * Shows the Twitter authorization page in a WebView loaded from the URL passed in the starting
 * intent. It finishes with RESULT_OK once navigation reaches a URL containing the verifier or the
 * denied parameter. Only a verifier URL is sent back, as the result intent's data; a denial
 * returns an empty intent.
 */
package com.ixlatia.twitter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OAuthActivity extends Activity
{
	private WebView webView;

	private String authenticationUrl;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oauth_webview);
		webView = (WebView) findViewById(R.id.webViewOAuth);

		Intent newIntent = getIntent();
		authenticationUrl = newIntent.getStringExtra(ConstantValues.STRING_EXTRA_AUTHENCATION_URL);

		webView.setWebViewClient(new WebViewClient()
		{
			/**
			 * Finishes the activity once the url carries either the OAuth verifier
			 * or the denied parameter; otherwise lets the page load.
			 */
			private boolean handleUri(String uri)
			{
				Log.d("KC", "url is=" + uri);
				// A URL holding both parameters counts as authorized, since the verifier is tested
				// first.
				boolean authorized = uri.contains(ConstantValues.URL_PARAMETER_TWITTER_OAUTH_VERIFIER);
				if (authorized || uri.contains(ConstantValues.URL_PARAMETER_TWITTER_DENIED))
				{
					Log.d("KC", "authorization cycle finished");
					Intent data = new Intent();
					if (authorized)
						data = new Intent(OAuthActivity.class.getName(), Uri.parse(uri));
					setResult(RESULT_OK, data);
					finish();
					// Returning true keeps the WebView from loading the redirect itself.
					return true;
				} else
					Log.d("KC", "loading");

				return false;
			}

			// Both overloads route to handleUri, so the request-based variant and the older string
			// variant behave the same.
			@TargetApi(android.os.Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				return handleUri(request.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return handleUri(url);
			}
		});
		// The authorization page needs JavaScript enabled before it is loaded.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(authenticationUrl);
	}
}
