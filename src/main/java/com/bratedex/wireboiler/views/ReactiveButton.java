/*
 * A TextView that hands its touch handling and click delivery to a ViewPressEffect built for this
 * view, so the press effect and the moment a click fires both come from that helper.
 */
package com.bratedex.wireboiler.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.bratedex.wireboiler.util.ViewPressEffect;

public class ReactiveButton extends TextView {

    // This guy handles the pressing effect on me :)
    private ViewPressEffect clickHelper = new ViewPressEffect(this);

    public ReactiveButton(Context context) {
        super(context);
    }

    public ReactiveButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReactiveButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ReactiveButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after every layout so the helper's pivot follows the view's current size.
        clickHelper.centerPivot();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the helper instead of TextView's own handling, and the helper's
        // return value decides whether the rest of the gesture arrives.
        return clickHelper.handleTouch(event);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is kept by the helper, not by the view, so TextView's own click path never
        // calls it.
        clickHelper.setOnClickListener(l);
    }
}
