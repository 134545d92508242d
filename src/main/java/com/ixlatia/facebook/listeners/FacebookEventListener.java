package com.ixlatia.facebook.listeners;

/**
 * An Empty interface used just to describe a facebook request listener.
 * Used by {@link com.ixlatia.facebook.FacebookEventNotifier}.
 *
 */
public interface FacebookEventListener {}
