// Stand-in for the lock-pattern library's display settings under the shrunk name the code uses:
// e.a_2 keeps the stealth mode (the pattern is not drawn while it is entered).
package com.calmevio.droidmaster.applock.haibison.android.lockpattern.b;

import android.content.Context;

public class e {

    public static class a_2 {
        private static final String PREFS = "lockpattern_settings";
        private static final String STEALTH_MODE = "stealth_mode";

        /** Sets the stealth mode of the lock screens. */
        public static void a(Context context, boolean stealthMode) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(STEALTH_MODE, stealthMode).apply();
        }

        /** Whether the lock screens are in stealth mode. */
        public static boolean a(Context context) {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(STEALTH_MODE, false);
        }
    }
}
