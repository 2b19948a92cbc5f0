// Stand-in for com.melnykov.fab.FloatingActionButton (the floatingactionbutton AAR): a round button in its
// normal/pressed colours that slides out when the attached list scrolls down and back in when it scrolls up.
package com.melnykov.fab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;

/**
 * This stub extends Button, but the library's class extends ImageButton, so ImageView methods such
 * as setImageResource are not available here.
 */
public class FloatingActionButton extends Button {
    private int colorNormal = 0xff2196f3;
    private int colorPressed = 0xff1976d2;
    private int colorRipple = 0xffbbdefb;
    private boolean visible = true;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        // The fab_colorNormal, fab_colorPressed, fab_colorRipple, fab_type and fab_shadow
        // attributes are ignored in this stub, unlike the library, which reads them; the colours
        // start at fixed values and no shadow is drawn.
        super(context, attrs);
        updateBackground();
    }

    public void setColorNormal(int color) {
        colorNormal = color;
        updateBackground();
    }

    public void setColorPressed(int color) {
        colorPressed = color;
        updateBackground();
    }

    public void setColorRipple(int color) {
        colorRipple = color;
        updateBackground();
    }

    private static Drawable circle(int color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        return circle;
    }

    private void updateBackground() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, circle(colorPressed));
        states.addState(new int[]{}, circle(colorNormal));
        if (Build.VERSION.SDK_INT >= 21)
            setBackground(new RippleDrawable(ColorStateList.valueOf(colorRipple), states, null));
        else
            setBackgroundDrawable(states);
    }

    public void show() {
        toggle(true);
    }

    public void hide() {
        toggle(false);
    }

    private void toggle(boolean show) {
        if (visible == show)
            return;
        visible = show;
        int marginBottom = getLayoutParams() instanceof android.view.ViewGroup.MarginLayoutParams
                ? ((android.view.ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin : 0;
        animate().translationY(show ? 0 : getHeight() + marginBottom).setDuration(200);
    }

    /** Hides the button while the list scrolls down and shows it while the list scrolls up. */
    public void attachToListView(AbsListView listView) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastFirstItem;
            private int lastTop;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View first = view.getChildAt(0);
                int top = first == null ? 0 : first.getTop();
                if (firstVisibleItem == lastFirstItem) {
                    if (top < lastTop)
                        hide();
                    else if (top > lastTop)
                        show();
                } else if (firstVisibleItem > lastFirstItem) {
                    hide();
                } else {
                    show();
                }
                lastFirstItem = firstVisibleItem;
                lastTop = top;
            }
        });
    }
}
