// Stand-in for com.twitter.sdk.android.core.TwitterCore (Twitter kit): a Fabric kit holding its
// auth configuration. The app signs in to Twitter through twitter4j, not through this kit.
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {

    final TwitterAuthConfig authConfig;

    public TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }
}
