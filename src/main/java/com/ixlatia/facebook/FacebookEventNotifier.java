/*
 * Holds the listeners that subclasses loop over to send events. A listener is added at most once,
 * and removing one that is absent does nothing.
 */
package com.ixlatia.facebook;

import com.ixlatia.facebook.listeners.FacebookEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FacebookEventNotifier {

    /**
     * List of Listeners
     */
    protected List<FacebookEventListener> _listeners = new CopyOnWriteArrayList<FacebookEventListener>();

    /**
     * If the list has been set to null, it is rebuilt as a plain ArrayList rather than a
     * copy-on-write one. The contains check then keeps each listener at most once.
     */
    public void registerListener(FacebookEventListener facebookEventListener) {
        if (_listeners == null) {
            _listeners = new ArrayList<FacebookEventListener>();
        }

        if (!_listeners.contains(facebookEventListener)) {
            _listeners.add(facebookEventListener);
        }
    }

    public void unregisterListener(FacebookEventListener facebookEventListener) {
        if (!_listeners.isEmpty()) {
            if (_listeners.contains(facebookEventListener)) {
                _listeners.remove(facebookEventListener);
            }
        }
    }
}
