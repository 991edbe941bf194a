// Stand-in for the quick action popup menu library: one action of the popup.
package quickaction;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * An icon and a title; a tap runs the click listener, a long press the long click listener. A null
 * icon shows the title alone.
 */
public class QuickActionItem {
    public String title;
    public Drawable icon;
    public View.OnClickListener listener;
    public View.OnLongClickListener onLongClickListener;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }
}
