/*
 * Integer evaluator that also writes each interpolated value into the view's layout width, so
 * animating it resizes the view frame by frame.
 */
package com.talrania.android.utils.ui.view;

import android.animation.IntEvaluator;
import android.view.View;
import android.view.ViewGroup;

public class WidthEvaluator extends IntEvaluator {

    private View view;

    public WidthEvaluator(View view) {
        this.view = view;
    }
    
    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int value = super.evaluate(fraction, startValue, endValue);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = value;
        view.setLayoutParams(params);
        return value;
    }
}
