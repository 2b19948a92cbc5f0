/*
 * Holds counters in public fields: the scanner writes them and the listener reads them.
 */
package com.calmevio.droidmaster.actions.junkfinder;

/***
 * Progress of a JunkScanner scan, handed to the ScanListener.
 */
public class ScanProgress {
	public int state; // 0 while collecting, 1 when done
	public int scanned; // regular files seen
	public int matched; // candidate files found
}
