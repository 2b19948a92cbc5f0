// Stand-in for the support library's android.support.v7.widget.CardView (cardview-v7, served only as an AAR):
// a plain FrameLayout under that name.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A plain frame here; the library's CardView draws a rounded, shadowed card background.
 */
public class CardView extends FrameLayout {

    public CardView(Context context) {
        super(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
