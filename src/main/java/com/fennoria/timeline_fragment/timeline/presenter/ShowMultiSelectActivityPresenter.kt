/*
 * Copies the fragment's status list into the shared static list, marking only the status whose id
 * matches the tapped one as selected. It then records the list's scroll position and starts the
 * tweet select screen for a result. The static list is filled before the intent is built, because
 * the intent itself gets only the position, the pixel offset and the follow-count flag.
 */
package com.fennoria.timeline_fragment.timeline.presenter

import androidx.recyclerview.widget.LinearLayoutManager
import com.fennoria.core.TweetSelectActivityStaticData
import com.fennoria.core.bridge.CoreActivityProvider
import com.fennoria.timeline_fragment.timeline.TimelineFragment
import jp.quasatro.util.MyLog
import twitter4j.Status

class ShowMultiSelectActivityPresenter(val f: TimelineFragment) {

    fun showMultiSelectActivity(data: Status) {
        // リストビューで選択された項目のステータスリストを引き渡す
        TweetSelectActivityStaticData.sStatusList.clear()
        for (statusWithExtra in f.mStatusList) {
            // Every entry's flag is reset first, so that a selection left from an earlier visit is
            // cleared.
            statusWithExtra.selected = false
            if (data.id == statusWithExtra.id) {
                statusWithExtra.selected = true
            }
            TweetSelectActivityStaticData.sStatusList.add(statusWithExtra)
        }

        val layoutManager = f.mRecyclerView.layoutManager as LinearLayoutManager
        val pos = layoutManager.findFirstVisibleItemPosition()
        // Holds the pixel offset of the first attached child, which is usually zero or negative
        // when that row is partly scrolled off. It stays 0 when no rows are laid out.
        var top = 0
        if (f.mRecyclerView.childCount > 0) {
            top = f.mRecyclerView.getChildAt(0).top
        }
        if (f.mAdapter == null) {
            MyLog.ee("mAdapter is null")
            return
        }

        // When the fragment is detached there is no activity, so nothing is started.
        f.activity?.also { activity ->
            val intent = CoreActivityProvider.createTweetSelectActivityIntent(
                activity,
                pos,
                top,
                f.mAdapter!!.renderer.config.showFollowCount
            )
            // request code of the tweet select screen
            f.startActivityForResult(intent, 109)
        }
    }

}
