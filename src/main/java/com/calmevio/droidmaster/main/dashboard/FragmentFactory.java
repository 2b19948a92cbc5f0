package com.calmevio.droidmaster.main.dashboard;

/**
 * Passed to the DashboardView constructor, which does not read it.
 */
public class FragmentFactory {
}
