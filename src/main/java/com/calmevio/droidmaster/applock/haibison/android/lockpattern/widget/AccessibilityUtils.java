/*
 * Wraps View.announceForAccessibility so that callers can have an accessibility service such as
 * TalkBack speak a text on behalf of the given view.
 */
package com.calmevio.droidmaster.applock.haibison.android.lockpattern.widget;

import android.view.View;

/**
 * Utilities to help doing accessibility.
 *
 */
public class AccessibilityUtils {

    /**
     * Announce a text to TalkBack.
     *
     * @param accessedView The accessed view.
     * @param textToAnnounce The text that TalkBack should announce.
     */
    public static void announceText(View accessedView, CharSequence textToAnnounce) {
        accessedView.announceForAccessibility(textToAnnounce);
    }
}
