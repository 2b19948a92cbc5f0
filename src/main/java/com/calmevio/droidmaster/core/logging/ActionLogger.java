/*
 * Hands any object synchronously to every listener registered on EventListener.ActionLogger.
 */
package com.calmevio.droidmaster.core.logging;

import com.calmevio.droidmaster.events.EventListener;

/**
 * Posts to the {@link EventListener} bus.
 */
public class ActionLogger {

	public static void log(Object event) {
		EventListener.ActionLogger.post(event);
	}
}
