// Stand-in for the android-tooltips library's ToolTipLayout (served only as an AAR): addTooltip(ToolTip) adds a
// tooltip beside its anchor, dismiss(boolean) dismisses all tooltips.
package com.ryanharter.android.tooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

public class ToolTipLayout extends RelativeLayout {

    public ToolTipLayout(Context context) {
        super(context);
    }

    public ToolTipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the tooltip's content with a pointer square above or below its anchor. */
    public void addTooltip(ToolTip tip) {
        int[] own = new int[2];
        int[] anchor = new int[2];
        getLocationInWindow(own);
        tip.anchor.getLocationInWindow(anchor);
        View pointer = new View(getContext());
        pointer.setBackgroundColor(tip.color);
        LayoutParams pointerParams = new LayoutParams(tip.pointerSize, tip.pointerSize);
        pointerParams.leftMargin = Math.max(0, anchor[0] - own[0] + (tip.anchor.getWidth() - tip.pointerSize) / 2);
        LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tip.content.measure(MeasureSpec.makeMeasureSpec(Math.max(getWidth(), 1), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int anchorTop = anchor[1] - own[1];
        if (tip.gravity == Gravity.TOP) {
            pointerParams.topMargin = Math.max(0, anchorTop - tip.pointerSize);
            contentParams.topMargin = Math.max(0, pointerParams.topMargin - tip.content.getMeasuredHeight());
        } else {
            pointerParams.topMargin = anchorTop + tip.anchor.getHeight();
            contentParams.topMargin = pointerParams.topMargin + tip.pointerSize;
        }
        addView(pointer, pointerParams);
        addView(tip.content, contentParams);
    }

    /** Removes every tooltip shown. */
    public void dismiss(boolean animate) {
        removeAllViews();
    }
}
