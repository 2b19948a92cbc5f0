/*
 * Declares the tracker callback and a static registry of trackers. send delivers each message
 * synchronously to a snapshot of that registry.
 */
package com.calmevio.droidmaster.events;

import java.util.ArrayList;

/**
 * Receives the messages sent through {@link EventBroadcaster}.
 */
public interface AnalyticsTracker {

	void onMessage(Object message);

	/**
	 * A static bus: every message goes at once, on the caller's thread, to each registered tracker.
	 */
	class EventBroadcaster {
		private static final ArrayList<AnalyticsTracker> trackers = new ArrayList<AnalyticsTracker>();

		public static void register(AnalyticsTracker tracker) {
			if (!trackers.contains(tracker))
				trackers.add(tracker);
		}

		public static void unregister(AnalyticsTracker tracker) {
			trackers.remove(tracker);
		}

		public static void send(Object message) {
			// Iterating over a copy lets a tracker register or unregister during delivery without
			// a ConcurrentModificationException. Such changes apply from the next send.
			for (AnalyticsTracker tracker : new ArrayList<AnalyticsTracker>(trackers))
				tracker.onMessage(message);
		}
	}
}
