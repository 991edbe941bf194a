/*
 * Builds its bar and handle in code, with fixed sizes (a 4 dp bar and an 8 × 48 dp handle) and
 * fixed grey colours, and reads no custom attributes from attrs. The library's view inflates its
 * own layout and takes the bar and handle colours and backgrounds from its rfs_ attributes.
 */
package xyz.danoz.recyclerviewfastscroller.vertical;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the vertical fast scroller of the recyclerviewfastscroller library: a thin bar along
 * the right edge with a handle that follows the list's scroll position. Dragging on the bar
 * scrolls the list to the same proportion of its length.
 */
public class VerticalRecyclerViewFastScroller extends FrameLayout {

    private final View mBar;
    private final View mHandle;
    private RecyclerView mRecyclerView;

    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            moveHandleToPosition(scrollProgressOf(recyclerView));
        }
    };

    private final RecyclerView.AdapterDataObserver mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (mRecyclerView != null) {
                moveHandleToPosition(scrollProgressOf(mRecyclerView));
            }
        }
    };

    public VerticalRecyclerViewFastScroller(Context context) {
        this(context, null);
    }

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final float density = context.getResources().getDisplayMetrics().density;
        mBar = new View(context);
        mBar.setBackgroundColor(Color.argb(0x20, 0x80, 0x80, 0x80));
        addView(mBar, new LayoutParams((int) (4 * density), LayoutParams.MATCH_PARENT, android.view.Gravity.END));
        mHandle = new View(context);
        mHandle.setBackgroundColor(Color.argb(0x90, 0x80, 0x80, 0x80));
        addView(mHandle, new LayoutParams((int) (8 * density), (int) (48 * density), android.view.Gravity.END));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return mOnScrollListener;
    }

    public RecyclerView.AdapterDataObserver getAdapterDataObserver() {
        return mAdapterDataObserver;
    }

    /**
     * Places the handle at the given scroll progress (0: top, 1: bottom).
     */
    public void moveHandleToPosition(float progress) {
        final float range = getHeight() - mHandle.getHeight();
        mHandle.setY(Math.max(0f, Math.min(1f, progress)) * Math.max(0f, range));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRecyclerView == null || mRecyclerView.getAdapter() == null) {
            return false;
        }
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            final float progress = getHeight() == 0 ? 0f : Math.max(0f, Math.min(1f, event.getY() / getHeight()));
            final int count = mRecyclerView.getAdapter().getItemCount();
            if (count > 0) {
                mRecyclerView.scrollToPosition(Math.min(count - 1, (int) (progress * count)));
            }
            moveHandleToPosition(progress);
            return true;
        }
        return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
    }

    private static float scrollProgressOf(RecyclerView recyclerView) {
        final int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        if (range <= 0) {
            return 0f;
        }
        return (float) recyclerView.computeVerticalScrollOffset() / range;
    }
}
