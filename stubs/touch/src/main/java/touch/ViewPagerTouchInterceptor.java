package touch;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the touch library's listener for a RecyclerView that is the content of a ViewPager
 * page. Once a drag goes further vertically than horizontally, the parents are asked not to
 * intercept the rest of the gesture, so the pager does not turn the page while the list scrolls; a
 * mostly horizontal drag is left to the pager. The listener never takes events itself.
 */
public class ViewPagerTouchInterceptor implements RecyclerView.OnItemTouchListener {

    private float mDownX;
    private float mDownY;
    private boolean mDecided;

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = e.getX();
                mDownY = e.getY();
                mDecided = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDecided) {
                    final float dx = Math.abs(e.getX() - mDownX);
                    final float dy = Math.abs(e.getY() - mDownY);
                    final int slop = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
                    if (dx > slop || dy > slop) {
                        mDecided = true;
                        final ViewParent parent = rv.getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(dy > dx);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDecided = false;
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
