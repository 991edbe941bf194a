// Stand-in for the quick action popup menu library: the popup of actions shown at a view.
package quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup grid of {@link QuickActionItem}s, in the order they were added and {@link #columnCount}
 * to a row, shown below the anchor view (above it where there is no room below). Tapping an item
 * closes the popup and runs the item's click listener; tapping outside closes it.
 */
public class QuickAction {
    public final List<QuickActionItem> quickActionItems = new ArrayList<>();

    /** Items to a row; set before {@link #show()}. */
    public int columnCount = 1;

    private final View anchor;
    private final Context itemContext;
    private PopupWindow popup;

    public QuickAction(View anchor) {
        this(anchor, anchor.getContext());
    }

    /**
     * @param itemContext the context, and so the theme, the popup's views are made with
     */
    public QuickAction(View anchor, Context itemContext) {
        this.anchor = anchor;
        this.itemContext = itemContext;
    }

    public void addItem(QuickActionItem item) {
        quickActionItems.add(item);
    }

    public void show() {
        GridLayout grid = new GridLayout(itemContext);
        grid.setColumnCount(Math.max(1, columnCount));
        int padding = dip(4);
        grid.setPadding(padding, padding, padding, padding);
        for (QuickActionItem item : quickActionItems) {
            grid.addView(createItemView(item));
        }

        popup = new PopupWindow(grid, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(themeBackgroundColor()));
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor);
    }

    public void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    private View createItemView(final QuickActionItem item) {
        LinearLayout cell = new LinearLayout(itemContext);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = dip(8);
        cell.setPadding(padding, padding, padding, padding);

        if (item.icon != null) {
            ImageView iconView = new ImageView(itemContext);
            iconView.setImageDrawable(item.icon);
            cell.addView(iconView, new LinearLayout.LayoutParams(dip(32), dip(32)));
        }
        TextView titleView = new TextView(itemContext);
        titleView.setText(item.title);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        cell.addView(titleView);

        cell.setClickable(true);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (item.listener != null) {
                    item.listener.onClick(v);
                }
            }
        });
        if (item.onLongClickListener != null) {
            cell.setOnLongClickListener(item.onLongClickListener);
        }
        return cell;
    }

    private int themeBackgroundColor() {
        TypedValue value = new TypedValue();
        if (itemContext.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return Color.WHITE;
    }

    private int dip(int dp) {
        return Math.round(dp * itemContext.getResources().getDisplayMetrics().density);
    }
}
