/*
 * Lays out three equal-width labels (manual, auto and on) under a Slider and keeps the legend as
 * wide as that slider. setup has to run once before the labels are used: it creates them, sizes
 * the legend right away and again on every global layout of the slider. The two end labels are
 * shifted so that their text centres sit under the knob's centre at the left and right positions.
 */
package com.bratedex.wireboiler.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratedex.wireboiler.R;

public class SliderLegend extends LinearLayout {

    private TextView manualLabel;
    private TextView onLabel;

    public SliderLegend(Context context) {
        super(context);
    }

    public SliderLegend(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SliderLegend(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SliderLegend(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @SuppressLint("RtlHardcoded")
    public void setup(final Slider slider) {
        setOrientation(HORIZONTAL);

        // add labels
        manualLabel = createLabel(R.string.manual, Gravity.LEFT);
        // A width of 0 with weight 1 on each label splits the row into equal thirds.
        addView(manualLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(createLabel(R.string.auto, Gravity.CENTER),
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        onLabel = createLabel(R.string.on, Gravity.RIGHT);
        addView(onLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // The slider only has its width and circle height after it has been measured, so the
        // sizing runs again on every global layout instead of once.
        slider.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setWidthBySlider(slider);
            }
        });
        setWidthBySlider(slider);
    }

    private void setWidthBySlider(Slider slider) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // The params are null until the legend has a parent, and then nothing changes; otherwise
        // the width is written into the existing params object.
        if (params != null) {
            // set the right layout width
            float littleCircleHeight = slider.getLittleCircleHeight();
            params.width = slider.getWidth();

            // align with ends of slider :)
            manualLabel.setTranslationX(littleCircleHeight / 2 -
                    0.5f * manualLabel.getPaint().measureText(getResources().getString(
                            R.string.manual)));
            // Each end label's text centre moves half the circle height in from its end, which is
            // where the knob's centre sits at positions 1 and 3. For example, a circle of 150 and
            // text 60 px wide give the left label +45 and the right label -45.
            onLabel.setTranslationX(-littleCircleHeight / 2 +
                    0.5f * onLabel.getPaint().measureText(
                            getResources().getString(R.string.on)));
        }
    }

    private TextView createLabel(int textId, int gravity) {
        TextView view = new TextView(getContext());
        view.setText(textId);
        view.setGravity(gravity);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        view.setTextColor(Color.WHITE);
        return view;
    }
}
