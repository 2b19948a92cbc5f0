/*
 * Declares the listener callback and a static registry of listeners, delivered the same way as
 * AnalyticsTracker.EventBroadcaster.
 */
package com.calmevio.droidmaster.events;

import java.util.ArrayList;

/**
 * Receives the events posted through {@link ActionLogger}.
 */
public interface EventListener {

	void onEvent(Object event);

	/**
	 * A static bus: every event goes at once, on the caller's thread, to each registered listener.
	 */
	class ActionLogger {
		private static final ArrayList<EventListener> listeners = new ArrayList<EventListener>();

		public static void register(EventListener listener) {
			// contains uses equals, so registering an equal listener twice still delivers each
			// event once.
			if (!listeners.contains(listener))
				listeners.add(listener);
		}

		public static void unregister(EventListener listener) {
			listeners.remove(listener);
		}

		public static void post(Object event) {
			// The copy lets a listener unregister itself inside onEvent. Any change takes effect
			// from the next post.
			for (EventListener listener : new ArrayList<EventListener>(listeners))
				listener.onEvent(event);
		}
	}
}
