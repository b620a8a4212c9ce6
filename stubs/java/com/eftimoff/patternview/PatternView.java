// Stand-in for the pattern lock library's view: a 3x3 grid of dots; a drag records each cell it
// crosses once, release calls the listener, clearPattern() clears the pattern.
package com.eftimoff.patternview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.eftimoff.patternview.cells.Cell;

import java.util.ArrayList;
import java.util.List;

public class PatternView extends View {

    public interface OnPatternDetectedListener {
        void onPatternDetected();
    }

    private final List<Cell> pattern = new ArrayList<>();
    private final boolean[][] touched = new boolean[3][3];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternDetectedListener listener;

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternDetectedListener(OnPatternDetectedListener listener) {
        this.listener = listener;
    }

    public List<Cell> getPattern() {
        return new ArrayList<>(pattern);
    }

    public void clearPattern() {
        pattern.clear();
        for (boolean[] row : touched) {
            java.util.Arrays.fill(row, false);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            clearPattern();
        }
        if (getWidth() > 0 && getHeight() > 0) {
            int column = (int) (event.getX() * 3 / getWidth());
            int row = (int) (event.getY() * 3 / getHeight());
            if (row >= 0 && row < 3 && column >= 0 && column < 3 && !touched[row][column]) {
                touched[row][column] = true;
                pattern.add(new Cell(row, column));
                invalidate();
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onPatternDetected();
        }
        return true;
    }

    /**
     * This stub draws only the nine dots, cyan once touched, and no line joining the chosen cells,
     * unlike the library's view, which also draws the pattern's path.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 18f;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                paint.setColor(touched[row][column] ? Color.CYAN : Color.WHITE);
                canvas.drawCircle((column + 0.5f) * getWidth() / 3, (row + 0.5f) * getHeight() / 3, radius, paint);
            }
        }
    }
}
