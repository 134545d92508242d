package com.ixlatia.twitter;

import com.ixlatia.twitter.listeners.TwitterEventListener;

import java.util.ArrayList;
import java.util.List;

public class TwitterEventNotifier
{
	protected List<TwitterEventListener> _listeners = new ArrayList<>();

	/**
	 * Registers a {@link TwitterEventListener}.
	 *
	 * @param listener The listener to register.
	 */
	public void registerListener(TwitterEventListener listener)
	{
		if (_listeners == null)
			_listeners = new ArrayList<>();

		// Duplicates are ignored, so each listener is notified once per event.
		if (!_listeners.contains(listener))
			_listeners.add(listener);
	}

	/**
	 * Unregisters a {@link TwitterEventListener}.
	 *
	 * @param listener The listener to unregister.
	 */
	public void unregisterListener(TwitterEventListener listener)
	{
		// Removing a listener that was never registered does nothing.
		if (!_listeners.isEmpty() && _listeners.contains(listener))
		{
			_listeners.remove(listener);
		}
	}
}
