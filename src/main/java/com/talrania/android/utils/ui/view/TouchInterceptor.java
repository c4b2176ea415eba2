/*
 * Single hook that receives a MotionEvent and returns a boolean decision.
 */
package com.talrania.android.utils.ui.view;

import android.view.MotionEvent;

public interface TouchInterceptor {
    public boolean intercept(MotionEvent ev);
}
