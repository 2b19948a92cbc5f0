// Stand-in for the lock-pattern library's util.Settings:
// Settings.Display keeps the stealth mode (the pattern is not drawn while it is entered).
package com.calmevio.droidmaster.applock.haibison.android.lockpattern.util;

import android.content.Context;

public class Settings {

    public static class Display {
        private static final String PREFS = "lockpattern_settings";
        private static final String STEALTH_MODE = "stealth_mode";

        /** Sets the stealth mode of the lock screens. */
        public static void setStealthMode(Context context, boolean stealthMode) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(STEALTH_MODE, stealthMode).apply();
        }

        /** Whether the lock screens are in stealth mode. */
        public static boolean isStealthMode(Context context) {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(STEALTH_MODE, false);
        }
    }
}
