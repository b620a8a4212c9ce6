/*
 * A TextView that holds one integer and moves it by one per swipe, judging the swipe from where
 * the finger went down and where it came up.
 */
package com.bratedex.wireboiler.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Shows one number; a swipe up or right adds one, a swipe down or left takes one away, never
 * below 0.
 */
public class SwipeNumberPicker extends TextView {

    private int value;
    private float downX, downY;

    public SwipeNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setValue(0, false);
    }

    public void setValue(int value, boolean animate) {
        // The clamp is the only floor: a swipe down at 0 calls setValue(-1, true), which stores 0
        // again but still plays the fade.
        this.value = Math.max(value, 0);
        setText(String.valueOf(this.value));
        if (animate) {
            setAlpha(0.5f);
            animate().alpha(1);
        }
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            // The sign is flipped because screen y grows downward, so an upward swipe counts as
            // positive, like a rightward one.
            float dy = downY - event.getY();
            // The axis that moved more decides alone: dx 30 and dy -5 give +30, one up.
            float swipe = Math.abs(dx) > Math.abs(dy) ? dx : dy;
            // Moves of 10 dp or less count as taps and change nothing; at density 2 the finger
            // must travel more than 20 px.
            if (Math.abs(swipe) > getResources().getDisplayMetrics().density * 10) {
                setValue(value + (swipe > 0 ? 1 : -1), true);
            }
        }
        // Consuming ACTION_DOWN as well is what keeps the matching ACTION_UP coming to this view.
        return true;
    }
}
