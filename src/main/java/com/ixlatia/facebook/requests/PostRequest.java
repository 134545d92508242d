/*
 * Base for feed posts. It holds the activity and session manager the subclasses use, the
 * permission list they check the session against, and the parameter key names. It is
 * package-private, so only classes in this package can extend it.
 */
package com.ixlatia.facebook.requests;

import android.app.Activity;

import com.ixlatia.facebook.FacebookEventNotifier;
import com.ixlatia.facebook.SessionManager;

import java.util.Collections;
import java.util.List;

/**
 * This object encapsulates the logic to post on the facebook feed request.
 */
class PostRequest extends FacebookEventNotifier {
    
    public static class Params {
        public static final String NAME = "name";
        public static String LINK = "link";
        public static String CAPTION = "caption";
        public static String DESCRIPTION = "description";
        public static String PICTURE = "picture";
        public static String MESSAGE = "message";
    }

	final Activity       _activity;
	final SessionManager _sessionManager;
    /**
     * An immutable one-element list holding publish_actions. It is passed as-is when subclasses
     * ask for publish permissions.
     */
    static final List<String> PERMISSIONS = Collections.singletonList("publish_actions");
    
    PostRequest(final Activity activity, final SessionManager sessionManager) {
        this._activity = activity;
    	this._sessionManager = sessionManager;
    }

}
