/*
 * A ListView that keeps its own item-click listener and routes every item click to it alone. The
 * overridden setter stores the listener in a field, and performItemClick logs the position and
 * forwards the click to that field.
 */
package com.fennoria.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.quasatro.util.MyLog;

public class MyDialogListView extends ListView {

    // ---------------------------------------------------------------------------------------------
    // 初期化など
    // ---------------------------------------------------------------------------------------------

    public MyDialogListView(Context context) {
        super(context);
    }

    public MyDialogListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyDialogListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // ---------------------------------------------------------------------------------------------
    // リスナー設定
    // ---------------------------------------------------------------------------------------------

    private AdapterView.OnItemClickListener mOnItemClickListener = null;

    /**
     * super.performItemClick is never called, so the stock ListView click handling is skipped and
     * only the stored listener runs. The method returns true only when a listener is set; with
     * none set, the click is just logged and false is returned.
     */
    @Override
    public boolean performItemClick(View view, int position, long id) {
        MyLog.ii("position[" + position + "]");

        boolean result = false;

        if (mOnItemClickListener != null ) {
            mOnItemClickListener.onItemClick(this, view, position, id);

            result = true;
        }

        return result;
    }

    /**
     * The listener is kept here and not passed to super, so only performItemClick above invokes
     * it. Passing null clears it.
     */
    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }
}
