/*
 * Shows a one-time guide overlay that points at the drag handle of a row in the page-config list,
 * and only does so in portrait. show() sets the activity's mEnableShowcaseView flag to true,
 * measures the display, builds the options and hands off to guideVerticalSwipe. Every exit path
 * that gives up resets the flag to false, and so does dismissing the overlay, so the flag is true
 * only while the guide is being shown. The list rows must already be laid out, because the target
 * is looked up among the RecyclerView's attached children.
 */
package com.fennoria.presenter

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.view.View
import android.view.WindowManager

import com.espian.showcaseview.ShowcaseView
import com.espian.showcaseview.targets.ViewTarget
import com.fennoria.R
import com.fennoria.ui.PageConfigActivity

import jp.quasatro.a.h

/**
 * 画面説明表示（PageConfigActivity）
 */
class PageConfigShowcaseViewPresenter(
    private val mPageConfigActivity: PageConfigActivity
) {

    fun show() {
        // 縦向きのみ

        val configuration = mPageConfigActivity.resources.configuration
        // Landscape returns before the flag is touched, so mEnableShowcaseView keeps whatever
        // value it had before.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            h.h("Landscapeなのでガイド表示しない")
            return
        }

        mPageConfigActivity.mEnableShowcaseView = true

        val wm = mPageConfigActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val disp = wm.defaultDisplay
        val size = Point()
        disp.getSize(size)
        val screenWidth = size.x
        val screenHeight = size.y

        val options = ShowcaseViewUtil.createConfigOptions()

        guideVerticalSwipe(screenWidth, screenHeight, options)
    }

    /**
     * 縦スワイプ移動のお知らせ
     */
    private fun guideVerticalSwipe(screenWidth: Int, screenHeight: Int, options: ShowcaseView.ConfigOptions) {

        // 上から3番めの「縦スワイプ移動のハンドル」に注目する
        if (mPageConfigActivity.mPaneInfoList.size <= 0) {
            h.h("アイテムなし")
            mPageConfigActivity.mEnableShowcaseView = false
            return
        }

        // Clamps the target row to the last pane when there are fewer than three. With 5 panes the
        // index is 2, with 2 panes it is 1, and with 1 pane it is 0.
        val kIndex = 2
        val index = if (mPageConfigActivity.mPaneInfoList.size <= kIndex) {
            mPageConfigActivity.mPaneInfoList.size - 1
        } else {
            kIndex
        }

        // getChildAt indexes the views currently attached, not adapter positions, so it returns
        // null if that row is not laid out yet.
        val listRow = mPageConfigActivity.recyclerView.getChildAt(index)
        if (listRow == null) {
            h.h("listRow is null")
            mPageConfigActivity.mEnableShowcaseView = false
            return
        }
        val targetView = listRow.findViewById<View>(R.id.drag_handle)
        if (targetView == null) {
            h.h("targetView is null")
            mPageConfigActivity.mEnableShowcaseView = false
            return
        }

        val showcaseView = com.espian.showcaseview.ShowcaseView.insertShowcaseView(
            ViewTarget(targetView),
            mPageConfigActivity,
            R.string.page_config_showcase_swipe_title,
            R.string.page_config_showcase_swipe_summary,
            options
        )

        // 一回り小さくする
        showcaseView.setScaleMultiplier(0.3f)

        // チャタリング対策済みクリック処理に変更
        showcaseView.overrideButtonClick(object : ShowcaseViewUtil.IgnoringChatteringOnClickListener() {
            override fun onNonRepeatedClick(v: View) {
                showcaseView.hide()
                // Clearing the flag after hide() marks the guide as finished for the activity.
                mPageConfigActivity.mEnableShowcaseView = false
            }
        })
    }
}
