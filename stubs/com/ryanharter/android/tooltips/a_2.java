// Stand-in for the android-tooltips library's ToolTip value class (served only as an AAR), under the short
// names the dashboard uses: a_2 is the tooltip, a_3 its builder.
package com.ryanharter.android.tooltips;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

public class a_2 {

    View anchor;
    View content;
    int color;
    int gravity = Gravity.BOTTOM;
    int pointerSize;

    public static class a_3 {

        private final a_2 tip = new a_2();

        public a_3(Context context) {
        }

        /** anchor view */
        public a_3 c(View anchor) {
            tip.anchor = anchor;
            return this;
        }

        /** root view the anchor lies in (the layout finds the anchor itself) */
        public a_3 a(View root) {
            return this;
        }

        /** tutorial step (not shown) */
        public a_3 d(int step) {
            return this;
        }

        /** pointer colour */
        public a_3 b(int color) {
            tip.color = color;
            return this;
        }

        /** Gravity.TOP or Gravity.BOTTOM of the anchor */
        public a_3 a(int gravity) {
            tip.gravity = gravity;
            return this;
        }

        /** pointer size in pixels */
        public a_3 c(int pointerSize) {
            tip.pointerSize = pointerSize;
            return this;
        }

        /** content view */
        public a_3 b(View content) {
            tip.content = content;
            return this;
        }

        /** builds the tooltip */
        public a_2 a() {
            return tip;
        }
    }
}
