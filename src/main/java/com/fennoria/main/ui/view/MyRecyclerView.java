/*
 * Reports upward scrollability of a timeline list so that muted items above the first non-muted
 * item do not count: once that item sits flush with the top edge, the view says it cannot scroll
 * up, while downward checks are left to RecyclerView.
 */
package com.fennoria.main.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fennoria.timeline_renderer_api.TimelineAdapter;

public class MyRecyclerView extends RecyclerView {
    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // 上方向: ミュートされていない先頭アイテムが最上部に表示されていればスクロール不可とする

        if (direction < 1) {
            // Any direction below 1, zero included, is treated as upward; if RecyclerView itself
            // cannot move that way, the muted-item rule has nothing to add and the answer stays
            // false.
            if (!super.canScrollVertically(direction)) {
                return false;
            }

            RecyclerView.Adapter<?> adapter = getAdapter();
            if (adapter instanceof TimelineAdapter) {
                int firstNonMuteItemPosition = ((TimelineAdapter)adapter).getFirstNonMuteItemPosition();
                // The layout manager must be a LinearLayoutManager or this cast throws; adapters
                // other than TimelineAdapter skip the rule and get true, since the base check
                // already passed.
                LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                // When the first visible position is the first non-muted one, upward scroll is allowed
                // only while that item's view has a nonzero top; a null view means no scroll.
                if (layoutManager.findFirstVisibleItemPosition() == firstNonMuteItemPosition) {
                    View firstVisibleItem = layoutManager.findViewByPosition(firstNonMuteItemPosition);
                    if (firstVisibleItem == null) {
                        return false;
                    }
                    return firstVisibleItem.getTop() != 0;
                }
            }
            return true;
        } else {
            return super.canScrollVertically(direction);
        }
    }
}
