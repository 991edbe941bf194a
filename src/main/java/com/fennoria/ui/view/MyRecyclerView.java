/*
 * A RecyclerView that refuses to scroll upward when the adapter's first non-muted timeline item is
 * showing with its top at the view's top edge. It also discards a NullPointerException raised by
 * scrollBy, so that scroll becomes a no-op.
 */
package com.fennoria.ui.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.fennoria.core.ui.adapter.MyRowAdapterForTimeline;

public class MyRecyclerView extends RecyclerView {
    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // direction が 0以下の場合、スクロールできるかをチェックする
        if (direction <= 0) {
            if( ! super.canScrollVertically(direction) ) {
                // 元からスクロール不可なので終り
                return false;
            }

            // ミュート対象を除いた先頭が表示されていて、その上端がview上端にある場合はスクロールさせない

            // MyRowAdapterを取得
            Adapter adapter = getAdapter();
            // Only MyRowAdapterForTimeline adapters get the muted-item check. Any other adapter
            // falls through to true once super allows the scroll.
            if( adapter instanceof MyRowAdapterForTimeline) {
                int targetItemPosition = ((MyRowAdapterForTimeline) adapter).getFirstNonMuteItemPosition();
                LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                // The extra check runs only when the layout manager's l() equals the first
                // non-muted position. Otherwise upward scrolling stays allowed.
                if (layoutManager.l() == targetItemPosition) {
                    // 先頭が表示されている場合
                    // その上端が0の場合のみ上スクロール禁止とする
                    View view = layoutManager.b(targetItemPosition);
                    // The result is false when no view is returned or its top is exactly 0. For
                    // example, a top of -30 still allows scrolling up until that item is flush
                    // with the edge.
                    return view != null && view.getTop() != 0;
                }
            }
            return true;
        }
        return super.canScrollVertically(direction);
    }

    @Override
    public void scrollBy(int x, int y) {
        try {
            super.scrollBy(x, y);
        } catch (NullPointerException e) {
            // 無視
        }
    }
}
