/*
 * Places children in rows, each as wide as the available width allows. onMeasure and onLayout walk
 * the visible children in the same order and wrap on the same test, so the row breaks they compute
 * match. GONE children take no space at all. The layout-params overrides make sure every child
 * carries MarginLayoutParams.
 */
package com.calmevio.droidmaster.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps them into a new row when the width is used up.
 * Margins of MarginLayoutParams are honoured.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an UNSPECIFIED width nothing ever wraps, so all children fall into one row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // measureChildWithMargins casts the child's params to MarginLayoutParams.
            // checkLayoutParams and the generateLayoutParams overrides guarantee that type.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            // A child's width and height include its margins, so margins take up space in the row.
            int w = child.getMeasuredWidth() + horizontalMargins(child);
            int h = child.getMeasuredHeight() + verticalMargins(child);
            // Requiring x > 0 means the first child of a row is always placed, even when it is
            // wider than the row. Otherwise it would leave an empty row before it. Example: in 300
            // px, children of 120 px take 120 and 240; the third would reach 360, so it starts row
            // two.
            if (x > 0 && x + w > maxWidth) {
                height += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            x += w;
            // widest is the longest row seen so far, used as the wrap-content width.
            widest = Math.max(widest, x);
            rowHeight = Math.max(rowHeight, h);
        }
        // The last row is added here because the loop adds a row's height only when the next row
        // starts.
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        // In EXACTLY mode the given width is used. Otherwise the widest row plus padding is used,
        // and resolveSize then caps it at an AT_MOST limit.
        int width = widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec)
                : widest + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The right edge in parent-relative units. x starts at the left padding, so this wrap test
        // equals the one in onMeasure, which counts from 0 against the width minus both paddings.
        int maxWidth = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth() + horizontalMargins(child);
            int h = child.getMeasuredHeight() + verticalMargins(child);
            if (x > getPaddingLeft() && x + w > maxWidth) {
                y += rowHeight;
                x = getPaddingLeft();
                rowHeight = 0;
            }
            // The child is drawn inside its margins, while x still advances by the full width
            // including margins.
            int left = x;
            int top = y;
            if (child.getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                left += lp.leftMargin;
                top += lp.topMargin;
            }
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += w;
            // The row height is the tallest child including margins. The next row starts that far
            // below the current one.
            rowHeight = Math.max(rowHeight, h);
        }
    }

    private static int horizontalMargins(View child) {
        if (child.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            return lp.leftMargin + lp.rightMargin;
        }
        return 0;
    }

    private static int verticalMargins(View child) {
        if (child.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            return lp.topMargin + lp.bottomMargin;
        }
        return 0;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Rejecting other params makes addView convert them through generateLayoutParams.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Existing margins are copied. Plain params keep only their width and height, and get zero
        // margins.
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }
}
