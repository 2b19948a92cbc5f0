package com.calmevio.droidmaster.actions.autoactions;

import java.util.Calendar;
import java.util.TimeZone;

/** Moves the default time zone so that the local wall clock reads a chosen time now. */
final class LocalClock {
	private static final TimeZone ORIGINAL = TimeZone.getDefault();

	static void set(int hour, int minute) {
		long utcMinute = System.currentTimeMillis() / 60000 % 1440;
		long offset = ((hour * 60 + minute - utcMinute) % 1440 + 1440) % 1440;
		if (offset > 720) offset -= 1440;
		long abs = Math.abs(offset);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", abs / 60, abs % 60)));
	}

	static int today() {
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	}

	/** Calendar day digits of every day but the given one. */
	static String allBut(int day) {
		return "1234567".replace(String.valueOf(day), "");
	}

	static void reset() {
		TimeZone.setDefault(ORIGINAL);
	}
}
