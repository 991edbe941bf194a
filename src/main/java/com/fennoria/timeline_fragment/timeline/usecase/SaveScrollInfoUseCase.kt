/*
 * Records where the timeline is scrolled and saves it for the tab. It walks mStatusList forward
 * from the position given by the layout manager until it finds an item with a non-negative id. It
 * stores that id and the top offset of the RecyclerView's first child on the fragment, then writes
 * the id to tabRepository. With firstSave the write is posted to the fragment's handler; otherwise
 * it runs at once on the calling thread.
 */
package com.fennoria.timeline_fragment.timeline.usecase

import androidx.recyclerview.widget.LinearLayoutManager

import com.fennoria.timeline_fragment.timeline.TimelineFragment

import jp.quasatro.util.MyLog

class SaveScrollInfoUseCase(val f: TimelineFragment) {

    // スクロール位置を保存する
    // firstSave が true なら DB への保存は handler 経由で非同期に行う
    fun doSaveScrollInfo(firstSave: Boolean) {
        val startTime = System.currentTimeMillis()

        // save last visible position
        val listview = f.mRecyclerView
        val layoutManager = listview.layoutManager as LinearLayoutManager
        var lastVisibleItemPosition = layoutManager.H()
        var did = -1L
        var newestDid = -1L

        // Skips entries with negative ids. For example, if positions 5 and 6 hold id -1 and
        // position 7 holds 42, newestDid becomes 42 at position 7. If the start position is
        // negative or the walk runs past the list end, newestDid stays -1.
        while (lastVisibleItemPosition >= 0 && lastVisibleItemPosition < f.mStatusList.size) {
            val statusWrap = f.mStatusList[lastVisibleItemPosition]
            did = statusWrap.id
            if (did >= 0) {
                newestDid = did
                break
            } else {
                MyLog.ww("スクロール位置保存 => 失敗:did is -1, pos[$lastVisibleItemPosition] [" + f . paneTitle + "]")
                lastVisibleItemPosition++
            }
        }
        // Nothing is updated in this case, so the fragment keeps its previously saved
        // mLastRecyclerViewDataId and mLastRecyclerViewY.
        if (newestDid < 0) {
            MyLog.wwWithElapsedTime("スクロール位置保存 => 対象不明 [" + f . paneTitle + "] did[" + f . mLastRecyclerViewDataId + "] pos[" + lastVisibleItemPosition + "] size[" + f . mStatusList . size + "], elapsed[{elapsed}ms]", startTime)
            return
        }
        f.mLastRecyclerViewDataId = newestDid

        // save y
        var y = 0
        // With no child views, y stays 0.
        if (listview.childCount > 0) {
            val itemView = listview.getChildAt(0)
            y = itemView.top
        }
        f.mLastRecyclerViewY = y

        // save to db
        if (f.activity == null) {
            MyLog.ee("スクロール位置保存 => 失敗:context is null [" + f . paneTitle + "]")
            return
        }
        val targetTabId = f.tabIdOrCreate
        // A tab id of -1 means nothing is persisted, although the fragment fields keep the new
        // values.
        if (targetTabId != -1L) {
            if (firstSave) {
                // The posted block reads f.mLastRecyclerViewDataId when it runs, not when it is
                // posted. A later call that changes the field first would make this block save the
                // newer id.
                f.mHandler.post {
                    f.tabRepository.setAccountTabUnreadDataId(
                        targetTabId,
                        f.mLastRecyclerViewDataId
                    )
                    MyLog.dd("スクロール位置保存 => Saved(async) [" + f.paneTitle + "][" + targetTabId + "], did[" + f.mLastRecyclerViewDataId + "], pos[" + lastVisibleItemPosition + "]")
                }
                MyLog.dd("スクロール位置保存 => Requested [" + f.paneTitle + "][" + targetTabId + "], did[" + f.mLastRecyclerViewDataId + "], pos[" + lastVisibleItemPosition + "]")
            } else {
                f.tabRepository.setAccountTabUnreadDataId(
                    targetTabId,
                    f.mLastRecyclerViewDataId
                )
                MyLog.dd("スクロール位置保存 => Saved [" + f.paneTitle + "][" + targetTabId + "], did[" + f.mLastRecyclerViewDataId + "], pos[" + lastVisibleItemPosition + "]")
            }
        } else {
            MyLog.ee("スクロール位置保存 => 失敗:invalid tabId [" + f . paneTitle + "]")
        }
    }
}
