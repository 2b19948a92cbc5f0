/*
 * Lets a test choose the local time of day by switching the default zone to a fixed GMT offset;
 * today and allBut turn the local day into Calendar day-of-week digits.
 */
package com.calmevio.droidmaster.actions.autoactions;

import org.junit.rules.ExternalResource;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A rule that moves the default time zone so that the local wall clock reads a chosen time now,
 * and puts back the zone it found after each test, passed or failed.
 */
final class LocalClock extends ExternalResource {
	private TimeZone original;

	@Override
	protected void before() {
		original = TimeZone.getDefault();
	}

	@Override
	protected void after() {
		TimeZone.setDefault(original);
	}

	void set(int hour, int minute) {
		long utcMinute = System.currentTimeMillis() / 60000 % 1440;
		// Gives the offset in minutes, wrapped into -720..720: at 22:00 UTC (1320), asking for
		// 20:00 (1200) gives -120, then 1320, which is over 720 and becomes -120, so GMT-02:00.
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
}
