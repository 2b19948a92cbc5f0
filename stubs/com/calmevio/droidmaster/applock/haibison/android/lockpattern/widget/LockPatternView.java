// Stand-in for the lock-pattern library's LockPatternView: a 3x3 grid of dots the user draws a pattern on.
package com.calmevio.droidmaster.applock.haibison.android.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LockPatternView extends View {
    public static final int MATRIX_WIDTH = 3;
    public static final int MATRIX_SIZE = MATRIX_WIDTH * MATRIX_WIDTH;

    /**
     * Only two modes exist in this stub; the library's DisplayMode also has Animate, which is used
     * to replay a pattern.
     */
    public enum DisplayMode {
        Correct, Wrong
    }

    /** One dot of the grid; one shared instance per dot. */
    public static class Cell {
        private static final Cell[] CELLS = new Cell[MATRIX_SIZE];

        static {
            for (int i = 0; i < MATRIX_SIZE; i++)
                CELLS[i] = new Cell(i / MATRIX_WIDTH, i % MATRIX_WIDTH);
        }

        public final int row;
        public final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            if (row < 0 || row >= MATRIX_WIDTH || column < 0 || column >= MATRIX_WIDTH)
                throw new IllegalArgumentException("row and column must be in range 0-" + (MATRIX_WIDTH - 1));
            return CELLS[row * MATRIX_WIDTH + column];
        }

        public static Cell fromId(int id) {
            if (id < 0 || id >= MATRIX_SIZE)
                throw new IllegalArgumentException("id must be in range 0-" + (MATRIX_SIZE - 1));
            return CELLS[id];
        }

        @Override
        public String toString() {
            return "(row=" + row + ",col=" + column + ")";
        }
    }

    /**
     * The library's listener also has onPatternStart, onPatternCleared and onPatternCellAdded;
     * this stub has only onPatternDetected, called when a touch ends on at least one dot.
     */
    public interface OnPatternListener {
        void onPatternDetected(List<Cell> pattern);
    }

    private final ArrayList<Cell> pattern = new ArrayList<Cell>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inStealthMode;
    private OnPatternListener onPatternListener;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(0xff9e9e9e);
        pathPaint.setStrokeWidth(12 * getResources().getDisplayMetrics().density);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        onPatternListener = listener;
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public boolean isInStealthMode() {
        return inStealthMode;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    public List<Cell> getPattern() {
        return new ArrayList<Cell>(pattern);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.min(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    private float cellSize() {
        return getWidth() / (float) MATRIX_WIDTH;
    }

    private float centerOf(int index) {
        return (index + 0.5f) * cellSize();
    }

    /** The cell whose dot area (a circle around its centre) holds the point, or null. */
    private Cell cellAt(float x, float y) {
        float size = cellSize();
        if (size <= 0 || x < 0 || y < 0 || x >= getWidth() || y >= getHeight())
            return null;
        int column = (int) (x / size);
        int row = (int) (y / size);
        if (row >= MATRIX_WIDTH || Math.hypot(x - centerOf(column), y - centerOf(row)) > size * 0.35f)
            return null;
        return Cell.of(row, column);
    }

    private void addCell(Cell cell) {
        if (cell == null || pattern.contains(cell))
            return;
        if (!pattern.isEmpty()) {
            // a dot passed over on a straight line joins the pattern first
            Cell last = pattern.get(pattern.size() - 1);
            if ((last.row - cell.row) % 2 == 0 && (last.column - cell.column) % 2 == 0) {
                Cell middle = Cell.of((last.row + cell.row) / 2, (last.column + cell.column) / 2);
                if (!pattern.contains(middle))
                    pattern.add(middle);
            }
        }
        pattern.add(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                addCell(cellAt(event.getX(), event.getY()));
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++)
                    addCell(cellAt(event.getHistoricalX(i), event.getHistoricalY(i)));
                addCell(cellAt(event.getX(), event.getY()));
                break;
            case MotionEvent.ACTION_UP:
                addCell(cellAt(event.getX(), event.getY()));
                if (!pattern.isEmpty() && onPatternListener != null)
                    onPatternListener.onPatternDetected(getPattern());
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = cellSize();
        boolean showPattern = !inStealthMode || displayMode == DisplayMode.Wrong;
        pathPaint.setColor(displayMode == DisplayMode.Wrong ? 0xffe53935 : 0xff43a047);
        if (showPattern) {
            for (int i = 1; i < pattern.size(); i++) {
                Cell from = pattern.get(i - 1);
                Cell to = pattern.get(i);
                canvas.drawLine(centerOf(from.column), centerOf(from.row), centerOf(to.column), centerOf(to.row), pathPaint);
            }
        }
        for (int i = 0; i < MATRIX_SIZE; i++) {
            Cell cell = Cell.fromId(i);
            boolean selected = showPattern && pattern.contains(cell);
            canvas.drawCircle(centerOf(cell.column), centerOf(cell.row), size * (selected ? 0.16f : 0.08f),
                    selected ? pathPaint : dotPaint);
        }
    }
}
