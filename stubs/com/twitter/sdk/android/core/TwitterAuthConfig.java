// Stand-in for com.twitter.sdk.android.core.TwitterAuthConfig (Twitter kit): the consumer key and
// secret the kit is configured with.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    final String consumerKey;
    final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
