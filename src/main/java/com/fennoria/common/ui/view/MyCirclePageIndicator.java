/*
 * A CirclePageIndicator whose touch handling catches a NullPointerException thrown by the
 * superclass.
 */
package com.fennoria.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.viewpagerindicator.CirclePageIndicator;

import jp.quasatro.util.MyLog;

public class MyCirclePageIndicator extends CirclePageIndicator {

    public MyCirclePageIndicator(Context context) {
        super(context);
    }

    public MyCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyCirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When a NullPointerException is caught, it is passed to MyLog.e and false is returned, so
        // the event counts as not consumed.
        boolean ret = false;
        try {
            ret = super.onTouchEvent(ev);
        } catch (NullPointerException e) {
            MyLog.e(e);
        }
        return ret;
    }
}
