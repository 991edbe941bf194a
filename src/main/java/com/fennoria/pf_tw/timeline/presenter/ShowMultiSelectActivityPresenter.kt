/*
 * Opens the tweet selection screen by copying the fragment's timeline statuses into a shared
 * static list with only the clicked tweet selected, then passing the scroll position and
 * follow-count setting in the intent.
 */
package com.fennoria.pf_tw.timeline.presenter

import com.fennoria.core.TweetSelectActivityStaticData
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.pf_tw.timeline.TwTimelineFragment

import jp.quasatro.util.MyLog

import twitter4j.Status

class ShowMultiSelectActivityPresenter(private val f: TwTimelineFragment) {
    fun showMultiSelectActivity(data: Status) {
        // クリックされたツイートだけを選択状態にしてリストを作成
        run {
            // Cleared first so entries from an earlier launch don't pile up.
            TweetSelectActivityStaticData.sStatusList.clear()
            for (item in f.viewModel.mStatusList) {
                var clicked = false
                if (data.id == item.idAsLong) {
                    clicked = true
                }
                // Overwrites every item's flag, so earlier selections are reset.
                item.selected = clicked
                TweetSelectActivityStaticData.sStatusList.add(item)
            }
        }

        // スクロール位置情報取得
        val info: RecyclerViewScrollInfoHelper.ScrollInfo = f.mRecyclerViewPresenter.getScrollInfo()

        // リストのフォロー数カウントするかどうか
        val adapter = f.mAdapter
        // Returning here leaves the static list refilled and the flags changed, without launching.
        if (adapter == null) {
            MyLog.ee("adapter is null")
            return
        }

        // 有効なactivityか？
        val activity = f.activity ?: return
        val intent = f.activityProvider.createTweetSelectActivityIntent(
            activity,
            info.pos,
            info.y,
            adapter.config.showFollowCount
        )
        f.tweetSelectLauncher.launch(intent)
    }
}
