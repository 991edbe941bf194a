/*
 * Abstract RecyclerView adapter that shows the PageConfigActivity's pane list as rows with a
 * label, an icon and a drag handle. It reads mPaneInfoList directly on each bind and count, so the
 * list is owned by the activity. Clicks and long clicks from every row come to this adapter, which
 * maps the clicked view to an adapter position through the attached RecyclerView and forwards to
 * the abstract position-based overloads that subclasses implement. Pressing a drag handle passes
 * the holder to the ItemTouchHelper given through setItemTouchHelper, so that helper must be set
 * before a handle is touched.
 */
package com.fennoria.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.icons.ui.drawable.IconDrawable;
import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.core.ui.adapter.MyRowAdapterUtil;
import com.fennoria.domain.PaneType;
import com.fennoria.domain.ThemeColor;

import jp.quasatro.util.Logger;
import jp.quasatro.util.StringResources;

/**
 * ページ構成画面のアダプタ。
 */
public abstract class PageConfigAdapter
    extends RecyclerView.Adapter<PageConfigAdapter.ViewHolder>
    implements View.OnClickListener, View.OnLongClickListener {

    private PageConfigActivity mPageConfigActivity;

    public PageConfigAdapter(PageConfigActivity pageConfigActivity) {
        this.mPageConfigActivity = pageConfigActivity;
    }

    /**
     * Looks up the label and drag handle by id once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public ImageView dragHandle;
        public ViewHolder(View v) {
            super(v);
            label = (TextView)v.findViewById(R.id.label);
            dragHandle = (ImageView)v.findViewById(R.id.drag_handle);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Cleared so that getItemPosition returns -1 after detachment instead of querying a
        // RecyclerView that no longer shows this adapter.
        mRecyclerView = null;
    }

    private RecyclerView mRecyclerView;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.mRecyclerView = recyclerView;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.page_config_list_row,
            parent, false);

        // Kept final so the touch lambda below can pass this holder to the drag helper.
        final ViewHolder vh = new ViewHolder(view);

        // The position is resolved when the click happens, not when the row is bound, so rows
        // moved by dragging report their current position.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        // ドラッグハンドルにタッチしたらドラッグを開始する
        vh.dragHandle.setOnTouchListener((v, event) -> {
            Logger.info("dragHandle, event[" + event + "]");

            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                Logger.info("masked dragHandle, event[" + event + "]");

                // ドラッグ開始
                mItemTouchHelper.b(vh);
            }

            // Returning false leaves the touch event unconsumed.
            return false;
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        render(holder, position);
    }

    @SuppressLint("SetTextI18n")
    private void render(final ViewHolder holder, int position) {
        // A position outside the list leaves the row unchanged.
        if (position < 0 || mPageConfigActivity.mPaneInfoList.size() <= position) {
            return;
        }

        final TextView label = holder.label;

        final PaneInfo paneInfo = mPageConfigActivity.mPaneInfoList.get(position);

        boolean startup;
        // 起動パネルが一つもない場合はデフォルトタイムラインを起動パネルとして扱う
        if (FennoRia.getStartupPaneIndex(mPageConfigActivity.mPaneInfoList) == -1) {
            if (paneInfo.type == PaneType.TIMELINE && paneInfo.getAccountId() == -1L) {
                startup = true;
            } else {
                startup = false;
            }
        } else {
            startup = paneInfo.isStartupPane();
        }

        label.setText((startup ? "[S]" : "") + paneInfo.getDefaultPageTitle(mPageConfigActivity.getApplicationContext()));

        if (ThemeColor.isLightTheme(ThemeColor.theme)) {
            label.setTextColor(startup ? Color.rgb(0x00, 0x99, 0x44) : Color.rgb(0x30, 0x30, 0x30));
        } else {
            label.setTextColor(startup ? Color.rgb(0xFD, 0xCE, 0x10) : Color.WHITE);
        }

        IconDrawable drawable = new IconDrawable(mPageConfigActivity);
        drawable.setIcon(paneInfo.getIconId());
        int codeColor = paneInfo.getColor();
        // A color of 0 means the pane has no own color, so a fixed gray is used.
        if (codeColor != 0) {
            drawable.setColor(codeColor);
        } else {
            drawable.setColor(Color.argb(255, 144, 144, 144));
        }
        // The icon is a 32 dp square with 8 dp padding, each converted to pixels for this
        // activity's screen.
        drawable.height = StringResources.dipToPixel(mPageConfigActivity, 32);
        drawable.width = StringResources.dipToPixel(mPageConfigActivity, 32);
        drawable.setPadding(StringResources.dipToPixel(mPageConfigActivity, 8));

        label.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    // Return the size of your dataset
    @Override
    public int getItemCount() {
        return mPageConfigActivity.mPaneInfoList.size();
    }

    private int getItemPosition(View view) {
        if (mRecyclerView == null) {
            return -1;
        }

        // The click may come from a child view, so the search first climbs to the row's root,
        // which is what getChildAdapterPosition expects.
        final View itemRootView = MyRowAdapterUtil.findRootView(view);

        if (itemRootView == null) {
            Logger.notice("but root view not found");
            return -1;
        }

        final int itemPosition = mRecyclerView.getChildAdapterPosition(itemRootView);
        // Negative results, such as RecyclerView.NO_POSITION (-1), and indexes past the list end
        // are both mapped to -1.
        if (itemPosition < 0 || mPageConfigActivity.mPaneInfoList.size() <= itemPosition) {
            Logger.alert("invalid position[" + itemPosition + "]");
            return -1;
        }

        return itemPosition;
    }

    @Override
    public final void onClick(View view) {
        final int itemPosition = getItemPosition(view);
        if (itemPosition >= 0) {
            Logger.info("[" + itemPosition + "]");
            onClick(itemPosition, view);
        }
    }

    public abstract void onClick(int position, View view);

    @Override
    public final boolean onLongClick(View view) {
        final int itemPosition = getItemPosition(view);
        // Returning false when the position cannot be resolved leaves the long press unconsumed.
        if (itemPosition < 0) {
            return false;
        }
        Logger.info("[" + itemPosition + "]");
        return onLongClick(itemPosition, view);
    }

    public abstract boolean onLongClick(int position, View view);

    // ドラッグ用
    private ItemTouchHelper mItemTouchHelper;

    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.mItemTouchHelper = itemTouchHelper;
    }
}
