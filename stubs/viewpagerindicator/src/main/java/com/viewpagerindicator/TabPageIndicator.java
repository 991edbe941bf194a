package com.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import pagertab.IconTabProvider;

/**
 * Stands in for ViewPagerIndicator's TabPageIndicator (the registry serves that library only built
 * on the old support library): a horizontally scrolling row of tabs, one per page of the ViewPager
 * it is given, titled with the adapter's page titles (and the icon of an {@link IconTabProvider}
 * adapter). Tapping a tab shows its page; the selected tab follows the pager and is scrolled into
 * view; the row is rebuilt when the adapter's pages change.
 */
public class TabPageIndicator extends HorizontalScrollView {

    private final LinearLayout tabLayout;
    private ViewPager viewPager;
    private PagerAdapter adapter;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    // Set with setOnPageChangeListener, which the pager keeps apart from the listeners that
    // clearOnPageChangeListeners drops (the picker clears those right after setViewPager).
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            setCurrentItem(position);
        }
    };

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @SuppressWarnings("deprecation")
    public void setViewPager(ViewPager view) {
        if (viewPager == view) {
            return;
        }
        PagerAdapter newAdapter = view.getAdapter();
        if (newAdapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(null);
        }
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataSetObserver);
        }
        viewPager = view;
        adapter = newAdapter;
        view.setOnPageChangeListener(pageChangeListener);
        newAdapter.registerDataSetObserver(dataSetObserver);
        notifyDataSetChanged();
    }

    /** Rebuilds the tabs from the adapter's pages. */
    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();
        IconTabProvider iconProvider = adapter instanceof IconTabProvider ? (IconTabProvider) adapter : null;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            int iconResId = iconProvider != null ? iconProvider.getIconResId(i) : 0;
            tabLayout.addView(createTab(i, title != null ? title : "", iconResId),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setCurrentItem(viewPager.getCurrentItem());
        requestLayout();
    }

    /** Shows the page and marks its tab. */
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        if (viewPager.getCurrentItem() != item) {
            viewPager.setCurrentItem(item);
        }
        int count = tabLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View tab = tabLayout.getChildAt(i);
            boolean selected = (i == item);
            tab.setSelected(selected);
            tab.setAlpha(selected ? 1f : 0.6f);
            if (selected) {
                // bring the tab into view once it is laid out
                post(() -> smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0));
            }
        }
    }

    private View createTab(int index, CharSequence title, int iconResId) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        tab.setPadding(padding, 0, padding, 0);
        if (iconResId != 0) {
            tab.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        }
        tab.setFocusable(true);
        tab.setOnClickListener(v -> {
            int old = viewPager.getCurrentItem();
            viewPager.setCurrentItem(index);
            if (old == index) {
                setCurrentItem(index);
            }
        });
        return tab;
    }
}
