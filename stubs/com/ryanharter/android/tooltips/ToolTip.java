// Stand-in for the android-tooltips library's ToolTip value class and its Builder (served only as an AAR).
package com.ryanharter.android.tooltips;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

public class ToolTip {

    View anchor;
    View content;
    int color;
    int gravity = Gravity.BOTTOM;
    int pointerSize;

    public static class Builder {

        private final ToolTip tip = new ToolTip();

        public Builder(Context context) {
        }

        /** anchor view */
        public Builder anchor(View anchor) {
            tip.anchor = anchor;
            return this;
        }

        /** root view the anchor lies in (the layout finds the anchor itself) */
        public Builder rootView(View root) {
            return this;
        }

        /** tutorial step (not shown) */
        public Builder step(int step) {
            return this;
        }

        /** pointer colour */
        public Builder color(int color) {
            tip.color = color;
            return this;
        }

        /** Gravity.TOP or Gravity.BOTTOM of the anchor */
        public Builder gravity(int gravity) {
            tip.gravity = gravity;
            return this;
        }

        /** pointer size in pixels */
        public Builder pointerSize(int pointerSize) {
            tip.pointerSize = pointerSize;
            return this;
        }

        /** content view */
        public Builder contentView(View content) {
            tip.content = content;
            return this;
        }

        /** builds the tooltip */
        public ToolTip build() {
            return tip;
        }
    }
}
