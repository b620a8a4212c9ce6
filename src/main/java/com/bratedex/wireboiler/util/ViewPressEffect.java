/*
 * Gives a view a press animation: it shrinks to 90 % while touched and springs back to full size
 * on release, and a click fires only after the release animation ends. The owner forwards its
 * touch events to handleTouch, which tracks the pressed state and calls animateScale. animateScale
 * scales both axes together over 150 ms. Subclasses can add or change animators through
 * configureAnimators.
 */
package com.bratedex.wireboiler.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Collection;

public class ViewPressEffect {
    private boolean pressed;
    private DecelerateInterpolator interpolator = new DecelerateInterpolator();
    private View view;
    private View.OnClickListener clickListener;

    public ViewPressEffect(View view) {
        this.view = view;
    }

    /**
     * Returns true for every event, so the caller consumes the whole gesture, including events
     * that change nothing.
     */
    public boolean handleTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setPressed(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP && pressed) {
            // The click is delivered from the animation's end callback, so it comes 150 ms after
            // the finger lifts and only if the release started while pressed.
            animateScale(false, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (clickListener != null) {
                        clickListener.onClick(view);
                    }
                }
            });
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Coordinates are relative to the view, so leaving the 0..width by 0..height box
            // releases the press, and moving back inside presses it again.
            if (pressed &&
                    (event.getX() < 0 ||
                            event.getY() < 0 ||
                            event.getX() > view.getWidth() ||
                            event.getY() > view.getHeight())
                    ) {
                setPressed(false);
            } else if (!pressed &&
                    event.getX() >= 0 &&
                    event.getY() >= 0 &&
                    event.getX() <= view.getWidth() &&
                    event.getY() <= view.getHeight()) {
                setPressed(true);
            }
        } else {
            // Reached by cancel, by other actions, and by an up event while not pressed; these
            // scale the view back with no click.
            setPressed(false);
        }
        // Integer division drops half a pixel on odd sizes; for example, a width of 101 puts the
        // pivot at 50.
        return true;
    }

    public void centerPivot() {
        view.setPivotY(view.getHeight() / 2);
        view.setPivotX(view.getWidth() / 2);
    }

    public void setPressed(boolean pressed) {
        animateScale(pressed, null);
    }

    private void animateScale(boolean down, AnimatorListenerAdapter endAction) {
        // The animation starts from the current scaleX for both axes, so a new animation started
        // mid-way continues from the size the view already has.
        float startScale = view.getScaleX();
        float targetScale = 1;
        if (down) {
            targetScale = .9f;
        }
        ObjectAnimator scaleXAnimator = ObjectAnimator.
                ofFloat(view, "scaleX", startScale, targetScale);

        ObjectAnimator scaleYAnimator = ObjectAnimator.
                ofFloat(view, "scaleY", startScale, targetScale);

        AnimatorSet scaleSet = new AnimatorSet();
        scaleSet.setDuration(150);
        scaleSet.setInterpolator(interpolator);
        Collection<Animator> animators = new ArrayList<Animator>();
        animators.add(scaleXAnimator);
        animators.add(scaleYAnimator);
        // Runs after the two scale animators are added and before playTogether, so additions made
        // by a subclass play in the same set.
        configureAnimators(animators, down);

        scaleSet.playTogether(animators);
        if (endAction != null) {
            scaleSet.addListener(endAction);
        }
        scaleSet.start();
        // Updated as soon as the animation starts, not when it ends, so the next touch event
        // already sees the new state.
        pressed = down;
    }

    protected void configureAnimators(Collection<Animator> animators, boolean down) {
        // do nothing
    }


    public void setOnClickListener(View.OnClickListener clickListener) {
        // Forces the view to be clickable when a listener is set.
        if (!view.isClickable()) {
            view.setClickable(true);
        }
        this.clickListener = clickListener;
    }
}
