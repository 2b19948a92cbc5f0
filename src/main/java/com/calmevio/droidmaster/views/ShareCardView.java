/*
 * Paints a share card into a bitmap in the constructor and never repaints it. The view then shows
 * the bitmap scaled to its measured size, and getShareAchievementBitmap returns that same bitmap
 * for sharing. The background colour and the text lines depend on the achievement type. The stats
 * and the ranking are read only once, at construction.
 */
package com.calmevio.droidmaster.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.main.ram.AppScanResult;
import com.calmevio.droidmaster.ranking.AchievementRanking;
import com.calmevio.droidmaster.storage.StatsStore;

/**
 * The picture that is shared: a card with a title and a line of detail for the achievement type
 * (0 rank, 1-4 achievements, 5 brag, 6 share of a result), drawn once into a bitmap that the view
 * shows scaled to its width.
 */
public class ShareCardView extends View {

    /**
     * One colour per type 0 to 6, indexed by achievementType.
     */
    private static final int[] TYPE_COLORS = {0xFF2196F3, 0xFF00796B, 0xFFF26024, 0xFF28A3DF, 0xFF283649, 0xFFE92064, 0xFF97C024};

    private final Bitmap bitmap;
    private final float width;

    public ShareCardView(Context context, int size, int height, int achievementType, StatsStore stats,
                         float width, AppScanResult result) {
        super(context);
        this.width = width;
        // The card is 5:3. For example, size 500 gives a 500 × 300 bitmap.
        int bitmapHeight = size * 3 / 5;
        bitmap = Bitmap.createBitmap(size, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The index is clamped, so -1 uses the first colour and 9 the last; an out-of-range type
        // never throws here.
        canvas.drawColor(TYPE_COLORS[Math.max(0, Math.min(achievementType, TYPE_COLORS.length - 1))]);

        String title;
        String detail;
        AchievementRanking ranking = new AchievementRanking(context, stats);
        // Types 0, 5 and any value not listed fall to default and draw the rank card.
        switch (achievementType) {
            case 1:
                title = context.getString(R.string.achiev_used_scheduler);
                detail = stats.formatStat(1);
                break;
            case 2:
                title = context.getString(R.string.achiev_junk_deleted);
                detail = stats.formatStat(2);
                break;
            case 3:
                title = context.getString(R.string.achiev_stopped_apps);
                detail = stats.formatStat(3);
                break;
            case 4:
                title = context.getString(R.string.achiev_auto_clean);
                detail = stats.formatStat(4);
                break;
            case 6:
                title = context.getString(R.string.app_name);
                // A null result leaves the detail line empty.
                detail = result != null ? result.summary : "";
                break;
            default:
                title = context.getString(R.string.rank1) + " " + ranking.getRank() + ": " + ranking.getRankTitle();
                detail = ranking.getPoints() + " / " + ranking.getNextRankPoints();
                break;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text sizes scale with the card width: the title uses size/14, the detail size/10 and
        // the footer size/22. At size 500 that gives about 35.7, 50 and 22.7 px.
        paint.setTextSize(size / 14f);
        paint.setFakeBoldText(true);
        // The baselines sit at 40%, 70% and 92% of the bitmap height and are centred horizontally.
        canvas.drawText(title, size / 2f, bitmapHeight * 0.4f, paint);
        paint.setFakeBoldText(false);
        paint.setTextSize(size / 10f);
        canvas.drawText(detail, size / 2f, bitmapHeight * 0.7f, paint);
        paint.setTextSize(size / 22f);
        canvas.drawText(context.getString(R.string.app_name), size / 2f, bitmapHeight * 0.92f, paint);
    }

    public Bitmap getShareAchievementBitmap() {
        // This is the same instance the view draws, not a copy.
        return bitmap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A positive width argument wins. Otherwise the parent's offered width is used, and the
        // bitmap width when that is 0.
        int w = width > 0 ? (int) width : MeasureSpec.getSize(widthMeasureSpec);
        if (w <= 0) {
            w = bitmap.getWidth();
        }
        // The height keeps the bitmap's aspect. Width 400 with a 500 × 300 bitmap gives 400 × 300
        // / 500 = 240.
        setMeasuredDimension(w, w * bitmap.getHeight() / bitmap.getWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null source rectangle takes the whole bitmap, which is stretched to the view's current
        // bounds.
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
    }
}
