/*
 * Turns a selection of status IDs into one reply addressed to every distinct author, then opens
 * the compose screen. Matching statuses are found in the fragment's view model list and their
 * authors are collected in list order. Each match is put into DBCache.sStatusCache before the
 * intent is launched.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.usecase

import android.content.Intent
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import jp.quasatro.util.MyLog

class MultiReplyUseCase(private val timelineFragment: TimelineFragment) {
    fun doMultiReply(statusIds: LongArray) {
        // 指定された status ID リストを HashSet に変換する
        val targetStatusIds = HashSet<Long>()
        for (statusId in statusIds) {
            targetStatusIds.add(statusId)
        }

        val activity = timelineFragment.activity

        // status ID リストに対応する screenName 集合を作成する(作成順序保持)
        val targetScreenNames = ArrayList<String>()
        // ※ ここでは mStatusList を参照
        for (dataObj in timelineFragment.viewModel.mStatusList) {
            // ステータス以外は対象外
            if (targetStatusIds.contains(dataObj.idAsLong) && dataObj.type == ListData.Type.STATUS) {
                // Items that are not STATUS, whose ID was not selected, or whose status is null
                // add no name and are not cached.
                val status = dataObj.castAs(StatusListData::class.java).status ?: continue
                target@ run {
                    // RT元ツイート(またはツイート自身)のユーザーの screenName を用意
                    val targetUser = getRetweetedStatusOrStatus(status).user
                    if (targetUser != null) {
                        // 未登録の screenName の場合は登録
                        val targetScreenName= targetUser.screenName
                        // For a retweet the name comes from the original tweet's user. The
                        // contains check keeps first-seen order, so statuses by alice, bob, alice
                        // yield alice, bob.
                        if (!targetScreenNames.contains(targetScreenName)) {
                            targetScreenNames.add(targetScreenName)
                        }
                    }
                }

                // ステータスをキャッシュしておく
                DBCache.sStatusCache.put(status.id, status)
            }
        }

        // 集合から multi reply body を作成する
        var body = ""
        for (targetScreenName in targetScreenNames) {
            MyLog.d(" selected screenName[@" + targetScreenName + "]")
            // Each name is followed by a space, so that example gives the body "@alice @bob " with
            // a trailing space. A selection that matches no item gives an empty body.
            body += "@$targetScreenName "
        }

        // マルチリプライ用ツイート画面を起動
        val intent = timelineFragment.activityProvider.createTweetComposeActivityIntent(activity, timelineFragment.tabAccountId)
        // The full statusIds array is passed on, including IDs that matched no item in the list.
        intent.putExtra("IN_REPLY_TO_STATUS_ID_LIST", statusIds)
        intent.putExtra("BODY", body)
        timelineFragment.tweetReplyLauncher.launch(intent)

        timelineFragment.doCancelTask()
    }
}
