// Stand-in for com.urbanairship.push.PushManager (Urban Airship push, pre-4.0 API): keeps the
// alias and the tags the app sets, by which the server addresses its pushes.
package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private String alias;
    private final Set<String> tags = new HashSet<String>();

    private PushManager() {
    }

    public static PushManager shared() {
        return INSTANCE;
    }

    public synchronized void setAlias(String alias) {
        this.alias = alias;
    }

    /** A copy: callers change it and hand it back through setTags. */
    public synchronized Set<String> getTags() {
        return new HashSet<String>(tags);
    }

    public synchronized void setTags(Set<String> newTags) {
        tags.clear();
        if (newTags != null) {
            tags.addAll(newTags);
        }
    }
}
