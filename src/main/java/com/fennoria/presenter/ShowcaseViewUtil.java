/*
 * Shared ShowcaseView helpers: a click listener that filters out rapid repeated clicks, and a
 * factory for the options object that the guide steps share.
 */
package com.fennoria.presenter;

import android.view.View;
import android.widget.RelativeLayout;

import com.espian.showcaseview.ShowcaseView;

public class ShowcaseViewUtil {

    /**
     * Subclasses implement onNonRepeatedClick; onClick forwards a click only when at least 1000 ms
     * have passed since the last forwarded one.
     */
    public static abstract class IgnoringChatteringOnClickListener implements View.OnClickListener {

        /**
         * Starts at 0, so the first click is always forwarded. For example, clicks at t, t+400 and
         * t+1200 ms forward the first and third.
         */
        private long mLastClicked = 0;

        @Override
        public void onClick(View v) {
            long now = System.currentTimeMillis();
            if (now - mLastClicked < 1000) {
                // チャタリング対策
                return;
            }
            mLastClicked = now;

            onNonRepeatedClick(v);
        }

        public abstract void onNonRepeatedClick(View v);
    }

    public static ShowcaseView.ConfigOptions createConfigOptions() {
        ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
        co.block = true; // 領域クリック時に親Viewにイベントを通知しない
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Anchors the overlay's button to the parent's bottom-right corner.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        Double m = 20.0;
        int margin = m.intValue();
        // Sets margins of 20 on the left, top and right, and 200 at the bottom.
        lp.setMargins(margin, margin, margin, margin * 10);
        co.buttonLayoutParams = lp;
        return co;
    }

}
