/*
 * A TextView that sends every touch event to a GestureDetector, with itself as the listener. A hit
 * test finds the URLSpan under the touch point. A single tap on a link goes to the current
 * TimelineFragment, with the row's adapter position when it can be found, and otherwise to the
 * span's own onClick. A long press opens the URL sub-menu unless the timeline is fast scrolling.
 * Because onTouchEvent returns only the detector's result, TextView's own touch handling does not
 * run.
 */
package com.fennoria.ui.view;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fennoria.FennoRia;
import com.fennoria.core.ui.adapter.MyRowAdapterUtil;
import com.fennoria.presenter.ShowUrlSubMenuPresenter;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.TPUtil;

import jp.quasatro.util.MyLog;

public class MyClickableTextView extends TextView implements GestureDetector.OnGestureListener {

    /**
     * Created once in the constructor with this view as its listener, and fed every touch event.
     */
    GestureDetector gestureDetector;

    public MyClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureDetector = new GestureDetector(context, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // For a down event the detector returns what onDown returns. When no link is under the
        // finger, the view does not claim the gesture, so the later events of that touch are not
        // delivered here and can reach the parent row.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Returns the URLSpan under the event's point, or null when the text is not Spanned, no
     * clickable span is there, the first span is not a URLSpan, or any error occurs.
     */
    private URLSpan getTargetUrlSpan(MotionEvent event) {
        try {
            CharSequence text = getText();
            if( ! (text instanceof Spanned) ) {
                MyLog.warn("not instance of Spanned");
                return null;
            }

            int x = (int) event.getX();
            int y = (int) event.getY();

            // The point is moved from view coordinates into layout coordinates. For example, a
            // touch at x=50 with left padding 10 and scrollX 0 becomes layout x 40.
            x -= getTotalPaddingLeft();
            y -= getTotalPaddingTop();

            x += getScrollX();
            y += getScrollY();

            Layout layout = getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            MyLog.verbose("treatKeyUp, xy[" + x + "," + y + "], line[" + line + "], off[" + off + "]");

            // A zero-length range returns the spans covering that offset. Only the first one is
            // checked.
            ClickableSpan[] span = ((Spanned) text).getSpans(off, off, ClickableSpan.class);
            if (span.length == 0) {
                MyLog.warn("length=0");
                return null;
            }
            if( ! (span[0] instanceof URLSpan) )  {
                MyLog.warn("not instance of URLSpan");
                return null;
            }

            URLSpan uSpan = (URLSpan) span[0];

            return uSpan;
        } catch(Throwable e) {
            MyLog.error(e);
        }
        return null;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        MyLog.verbose("single down");
        URLSpan targetUrlSpan = getTargetUrlSpan(e);
        return targetUrlSpan != null;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        MyLog.verbose("show press");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        MyLog.verbose("single tap up");
        // 対象URLSpanを取得
        URLSpan targetUrlSpan = getTargetUrlSpan(e);
        if( targetUrlSpan == null ) {
            return false;
        }

        MyLog.verbose("UP of UrlSpan: url[" + targetUrlSpan.getURL() + "], FennoRia?[" + (getContext() instanceof FennoRia) + "]");

        // オープンをTwitPaneにさせる
        if( getContext() instanceof FennoRia ) {
            FennoRia fennoRia = (FennoRia) getContext();
            TimelineFragment timelineFragment = fennoRia.getCurrentFragmentAs(TimelineFragment.class);
            if( timelineFragment != null ) {
                // Without a RecyclerView, -1 is passed as the position.
                int position = -1;
                if( timelineFragment.mRecyclerView != null ) {
                    // 行のViewからposition値を取得する
                    View rowView = MyRowAdapterUtil.findRootView(this);
                    position = timelineFragment.mRecyclerView.getChildAdapterPosition(rowView);
                }
                // Returning true here skips the span's own onClick, so the fragment alone handles
                // the link.
                timelineFragment.onTextViewSingleTapURL(targetUrlSpan.getURL(), position);
                return true;
            }
        }

        // URLSpanに処理させる
        MyLog.verbose("fall back[" + targetUrlSpan.getURL() + "]");
        targetUrlSpan.onClick(this);
        return true; // consumed
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Long presses are ignored when TPUtil reports a non-modern API level.
        if (!TPUtil.isApiLevelModern() ) {
            return;
        }

        MyLog.verbose("long press");
        // 対象URLSpanを取得
        URLSpan targetUrlSpan = getTargetUrlSpan(e);
        if (targetUrlSpan != null) {
            if (getContext() instanceof FennoRia) {
                FennoRia fennoRia = (FennoRia) getContext();
                TimelineFragment currentFragment = fennoRia.getCurrentFragmentAs(TimelineFragment.class);
                // The sub-menu is not shown while the timeline is fast scrolling, so a press made
                // while flicking through rows does not pop it up.
                if (currentFragment != null && currentFragment.mScrollingSpeedDetector.isFastScrolling()) {
                    MyLog.trace("上下にスクロール中なのでURLサブメニューを表示しない");
                    return;
                }
                // The menu is opened with an empty completion callback. Outside a FennoRia
                // context, a long press does nothing.
                new ShowUrlSubMenuPresenter(fennoRia).show(targetUrlSpan.getURL(), () -> { });
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }
}
