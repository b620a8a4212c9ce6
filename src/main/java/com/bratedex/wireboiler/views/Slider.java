/*
 * A three-position switch: a knob ImageView, created on the first measure, slides along a
 * background whose height is fixed at 220/1529 of its width. Dragging moves the knob freely
 * between the end positions. On release it snaps to the nearest of positions 1, 2 or 3 through
 * moveTo, which notifies SliderCallback. refreshFromBoiler reads BoilerState to pick the knob
 * image and, once only, the starting position, and moveTo keeps posting retries until the knob
 * exists and the view has a size.
 */
package com.bratedex.wireboiler.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bratedex.wireboiler.R;
import com.bratedex.wireboiler.model.BoilerState;
import com.bratedex.wireboiler.util.ViewUtils;

public class Slider extends FrameLayout {
    // 1, 2 and 3 are the left, middle and right knob positions
    private int state;

    /**
     * Set once the boiler state has placed the knob, so later refreshes only change the image.
     */
    private boolean synced;

    public interface SliderCallback {
        void onStateChanged(int oldState, int newState, boolean fromUI);
    }

    private float littleCircleHeight;
    private int minPosition;
    private int maxPosition;
    private int middlePosition;

    public ImageView knob;

    public SliderCallback callback;

    public Slider(Context context) {
        super(context);
        initView();
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public Slider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Slider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        setBackgroundResource(R.drawable.slider);
        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_CANCEL ||
                event.getAction() == MotionEvent.ACTION_UP) {
            float translationX = knob.getTranslationX();
            // Starts from 3 and replaces the candidate only when another point is strictly closer.
            // For example, with min -35, middle 654 and max 1344, a release at 300 is 1044 from 3,
            // 335 from 1 and 354 from 2, so it snaps to 1.
            float minDiff = Math.abs(translationX - maxPosition);
            int newPosition = 3;
            if (Math.abs(translationX - minPosition) < minDiff) {
                minDiff = Math.abs(translationX - minPosition);
                newPosition = 1;
            }
            if (Math.abs(translationX - middlePosition) < minDiff) {
                newPosition = 2;
            }
            moveTo(newPosition, true);
        } else {
            // move the knob
            float newTranslationX = Math.max(
                    Math.min(event.getX() - knob.getHeight() / 2, maxPosition), minPosition);
            // The knob's centre follows the finger, clamped between the end positions; with a 220
            // px knob, a touch at x=500 gives 390.
            knob.setTranslationX(newTranslationX);
        }
        return true;
    }

    public void moveTo(final int position, final boolean animate) {
        // set the knob to the correct state
        final int oldState = state;
        // Until the knob sits in a parent and the view has a nonzero size, the positions are
        // unknown, so the else branch posts a retry that repeats on each message until layout is
        // done.
        if (knob != null && knob.getParent() != null && getWidth() != 0 && getHeight() != 0) {
            int translationX = 0;
            state = position;
            switch (position) {
                case 1:
                    translationX = minPosition;
                    break;
                case 2:
                    translationX = middlePosition;
                    break;
                case 3:
                    translationX = maxPosition;
                    break;
            }
            if (!animate) {
                knob.setTranslationX(translationX);
            } else {
                // The duration is the travel distance passed through pxToDp, times 4, so a
                // distance that converts to 100 gives 400 ms.
                knob.animate().setInterpolator(new AccelerateDecelerateInterpolator()).
                        setDuration((long) (ViewUtils.pxToDp(Math.abs(knob.getTranslationX() - translationX),
                                getContext()) * 4.0F)).translationX(translationX);
            }
            // Fires on a change, and always for position 3 even when it is unchanged; the animate
            // flag is passed on as fromUI, so a drag release reports true and a non-animated move
            // reports false.
            if (callback != null && (oldState != position || position == 3)) {
                callback.onStateChanged(oldState, position, animate);
            }
        } else {
            // if the slider is not ready yet - still no dimensions or knob - try again later
            post(new Runnable() {
                @Override
                public void run() {
                    moveTo(position, animate);
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = (int) (220f * width / 1529f);
        setMeasuredDimension(width, height);
        if (knob == null) {
            knob = new ImageView(getContext());
            knob.setImageResource(R.drawable.off);
            knob.setClickable(false);
            knob.setFocusable(false);
            knob.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            // With height 220 the circle is 150, min is -35, max is width-220+35 and middle is
            // width/2-110; at min and max the knob's centre sits 75 px (half the circle) in from
            // each end. These values are computed only once, together with the knob.
            littleCircleHeight = height * 150f / 220f;
            minPosition = (int) -((height - littleCircleHeight) / 2);
            maxPosition = (int) (width - height + (height - littleCircleHeight) / 2);
            middlePosition = (int) (width / 2f - height / 2f);
            addView(knob, height, height);
            // The first placement is at 3; when the view has no size yet it goes through the
            // posted retry and then reports 0 to 3 with fromUI false.
            moveTo(3, false);
        }
    }

    public float getLittleCircleHeight() {
        return littleCircleHeight;
    }

    public void refreshFromBoiler() {
        // update from the boiler status
        if (knob != null) {
            int workingState = BoilerState.getInstance().getWorkingState();
            knob.setImageResource(workingState == 0 ? R.drawable.off : R.drawable.on);
            // Waits for the first placement, which would otherwise override the boiler's state.
            if (!synced && state != 0) {
                synced = true;
                if (!BoilerState.getInstance().isVacation()) {
                    // Working state 0 or 1 maps to the middle and 2 to the right end, while
                    // vacation maps to the left end; any other value leaves the knob where it is,
                    // but synced is still set.
                    if (workingState == 1 || workingState == 0) {
                        moveTo(2, false);
                    } else if (workingState == 2) {
                        moveTo(3, false);
                    }
                } else {
                    moveTo(1, false);
                }
            }
        }
    }

    public void setCallback(SliderCallback callback) {
        this.callback = callback;
    }

    public int getState() {
        return state;
    }
}
