/*
 * Interpolates integers as IntEvaluator does and writes each value into the view's layout height,
 * so an animator using it resizes the view on every frame.
 */
package com.talrania.android.utils.ui.view;

import android.animation.IntEvaluator;
import android.view.View;
import android.view.ViewGroup;

public class ViewHeightEvaluator extends IntEvaluator {
    private View view;

    public ViewHeightEvaluator(View view) {
        this.view = view;
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int viewHeight = super.evaluate(fraction, startValue, endValue);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = viewHeight;
        // Reassigning the params makes the view request a layout with the new height.
        view.setLayoutParams(params);
        return viewHeight;
    }
}
