/*
 * Runs a five-step first-launch guide of ShowcaseView overlays, but only in portrait orientation.
 * show() sets the activity's guide flag, logs the tutorial start, reads the display size and
 * builds one options object. Each step inserts its overlay. Its button handler hides that overlay
 * and calls the next step with the same width, height and options, in the order start, swipe,
 * tweet, menu, sidebar. Only the sidebar step's click clears mEnableShowcaseView and logs
 * completion. Runnables posted to the activity's mHandler drive the pager and drawer demos.
 */
package com.fennoria.presenter;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.espian.showcaseview.ShowcaseView;
import com.espian.showcaseview.targets.ViewTarget;
import com.fennoria.R;
import com.fennoria.FennoRia;

import jp.quasatro.util.Logger;

/**
 * show ShowcaseView
 */
public class ShowcaseViewPresenter {

    /**
     * The activity whose views, pager, handler, analytics and guide flag every step reads or
     * changes.
     */
    private FennoRia mFennoRia;

    public ShowcaseViewPresenter(FennoRia fennoRia) {
        mFennoRia = fennoRia;
    }

    /**
     * Fourth step: spotlights the menu button view with a small circle, and its click advances to
     * the sidebar step.
     */
    private void guideMenu(final int width, final int height, ShowcaseView.ConfigOptions co) {
        ShowcaseView sc;
        sc = ShowcaseView.insertShowcaseView(new ViewTarget(R.id.menu_button, mFennoRia), mFennoRia,
                R.string.showcase_menu_title, R.string.showcase_menu_summary, co);
        sc.setScaleMultiplier(0.3f);
        sc.setButtonText("Next (4/5)");


        final ShowcaseView sc_final = sc;
        // The listener drops clicks that come within a second of the last accepted one, so a
        // double tap can't hide this overlay and start the next step twice.
        sc.overrideButtonClick(new ShowcaseViewUtil.IgnoringChatteringOnClickListener() {
            @Override
            public void onNonRepeatedClick(View v) {
                sc_final.hide();

                guideSidebar(width, height, co);
            }
        });
    }

    /**
     * Last step: spotlights the left edge at half the screen height, for example (0, 960) on a
     * 1080x1920 display. The width is passed along but not used here.
     */
    private void guideSidebar(final int width, final int height, ShowcaseView.ConfigOptions co) {
        final ShowcaseView sc;
        sc = ShowcaseView.insertShowcaseView(
                0,
                height / 2,
                mFennoRia,
                R.string.showcase_sidebar_title,
                R.string.showcase_sidebar_summary, co);
        sc.setScaleMultiplier(0.3f);

        sc.animateGesture(-50, 0, 500, 0);

        final ShowcaseView sc_for_cancelClick = sc;
        sc.overrideButtonClick(new ShowcaseViewUtil.IgnoringChatteringOnClickListener() {
            @Override
            public void onNonRepeatedClick(View v) {
                sc_for_cancelClick.hide();

                // サイドメニューを閉じる
                mFennoRia.closeSideMenu();

                // ガイド表示を終了する
                mFennoRia.mEnableShowcaseView = false;

                mFennoRia.getFirebaseAnalytics().tutorialComplete();
            }
        });

        // 左側のTabListDrawerを少しだけ表示させる
        mFennoRia.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Runs 2 s after the overlay appears, and only if the user has not yet dismissed
                // it. The drawer then stays open for 5 more seconds, so it closes about 7 s after
                // this step began.
                if (sc.getVisibility() == View.VISIBLE) {

                    // TabListDrawerを表示する
                    mFennoRia.showTabListDrawer();

                    // TabListDrawerを少しだけ表示させて、その後閉じる
                    mFennoRia.mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mFennoRia.closeSideMenu();
                        }
                    }, 5 * 1000);
                }

            }
        }, 2 * 1000);

    }

    /**
     * First step: a larger circle at half the width and three fifths of the height, for example
     * (540, 1152) on a 1080x1920 display.
     */
    private void guideStart(final int width, final int height, ShowcaseView.ConfigOptions co) {
        final ShowcaseView sc;
        sc = ShowcaseView.insertShowcaseView(
                width / 2,
                height * 3 / 5,
                mFennoRia,
                R.string.showcase_start_title,
                R.string.showcase_start_summary, co);
        sc.setScaleMultiplier(0.5f);

        final ShowcaseView.ConfigOptions co_for_nextClick = co;
        sc.overrideButtonClick(new ShowcaseViewUtil.IgnoringChatteringOnClickListener() {
            @Override
            public void onNonRepeatedClick(View v) {
                sc.hide();
                guideSwipe(width, height, co_for_nextClick);
            }
        });
        sc.setButtonText("Next (1/5)");
    }

    private void guideSwipe(final int width, final int height, ShowcaseView.ConfigOptions co) {

        final ShowcaseView sc;
        sc = ShowcaseView.insertShowcaseView(
                width / 2,
                height * 3 / 5,
                mFennoRia,
                R.string.showcase_center1_title,
                R.string.showcase_center1_summary, co);
        sc.setScaleMultiplier(0.5f);

        sc.animateGesture(-50, 0, 500, 0);

        final ShowcaseView.ConfigOptions co_for_nextClick = co;
        sc.overrideButtonClick(new ShowcaseViewUtil.IgnoringChatteringOnClickListener() {
            @Override
            public void onNonRepeatedClick(View v) {
                sc.hide();

                // 次のページに移動
                int currentPage = mFennoRia.mViewPager.getCurrentItem();
                // Moves the pager one page forward, undoing the backward move posted below.
                mFennoRia.mViewPager.setCurrentItem(currentPage + 1);

                guideTweet(width, height, co_for_nextClick);
            }
        });
        sc.setButtonText("Next (2/5)");

        // しばらくしたら前のページに移動
        mFennoRia.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 2 s after the swipe step appears, whether or not Next was clicked, and
                // moves back one page from wherever the pager is at that moment.
                int currentPage = mFennoRia.mViewPager.getCurrentItem();
                mFennoRia.mViewPager.setCurrentItem(currentPage - 1);
            }
        }, 2 * 1000);

    }

    /**
     * Third step: spotlights the view with id button1, and its click goes on to the menu step.
     */
    private void guideTweet(final int width, final int height, ShowcaseView.ConfigOptions co) {

        final ShowcaseView sc;
        sc = ShowcaseView.insertShowcaseView(
                new ViewTarget(R.id.button1, mFennoRia),
                mFennoRia,
                R.string.showcase_tweet_title,
                R.string.showcase_tweet_summary,
                co);
        sc.setScaleMultiplier(0.3f);
        sc.setButtonText("Next (3/5)");

        sc.overrideButtonClick(new ShowcaseViewUtil.IgnoringChatteringOnClickListener() {
            @Override
            public void onNonRepeatedClick(View v) {
                sc.hide();

                guideMenu(width, height, co);
            }
        });
    }

    /**
     * 順番に案内してく
     */
    public void show() {

        // 横向きならスキップ
        if (mFennoRia.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.verbose("Landscapeなのでガイド表示しない");
            return;
        }

        // Set before the first overlay is inserted; it is cleared only by the sidebar step's
        // click, so a guide left unfinished keeps it true.
        mFennoRia.mEnableShowcaseView = true;
        mFennoRia.getFirebaseAnalytics().tutorialBegin();

        WindowManager wm = (WindowManager) mFennoRia.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The display size in pixels from getWidth and getHeight is what every step uses to place
        // its spotlight.
        final int width = display.getWidth();
        final int height = display.getHeight();


        // All five steps share this one options object, so every overlay gets the same
        // bottom-right button placement and click blocking.
        final ShowcaseView.ConfigOptions co = ShowcaseViewUtil.createConfigOptions();

        // Only the first step is started here; each later step is started from the previous step's
        // click handler.
        guideStart(width, height, co);
    }
}
