/*
 * Base for post requests: it keeps the Android Context used for network checks and the session
 * manager used for credentials, and inherits its listeners from TwitterEventNotifier.
 */
package com.ixlatia.twitter.requests;

import android.content.Context;

import com.ixlatia.twitter.TwitterEventNotifier;
import com.ixlatia.twitter.TwitterSessionManager;

public class PostRequest extends TwitterEventNotifier {
	
	protected Context _context;
	protected TwitterSessionManager _sessionManager;

	public PostRequest(Context context, TwitterSessionManager sessionManager) {
		_context = context;
		_sessionManager = sessionManager;
	}
	
}
