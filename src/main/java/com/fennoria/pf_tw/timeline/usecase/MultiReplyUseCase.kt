/*
 * Builds one reply to several selected tweets. It gathers the distinct author screen names of the
 * selected TW_STATUS rows, using the original author when a row is a retweet, and caches those
 * statuses. It then opens the compose screen with all ids and an "@name " body and cancels the
 * current task.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain_tw.TwitterDBCache
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import jp.quasatro.util.MyLog

/**
 * 選択したツイートのユーザーに複数返信
 */
class MultiReplyUseCase(private val f: LegacyTimelineFragment) {

    fun doMultiReply(ids: LongArray) {
        // status id to screen name
        val idList = HashSet<Long>()
        for (id in ids) {
            idList.add(id)
        }

        val activity = f.activity
        var screenNames = ""
        val retweetedScreenNames = ArrayList<String>()
        f.viewModel.mStatusList.forEach { listData ->
            if (idList.contains(listData.idAsLong) && listData.type == ListData.Type.TW_STATUS) {
                listData.castAs(StatusListData::class.java).status?.let { status ->
                    status.getRetweetedStatusOrStatus().user?.let {
                        val screenName = it.screenName
                        // Names keep the order in which they first appear in mStatusList.
                        if (!retweetedScreenNames.contains(screenName)) {
                            retweetedScreenNames.add(screenName)
                        }
                    }

                    // cache
                    TwitterDBCache.sStatusCache.put(status.id, status)
                }
            }
        }
        retweetedScreenNames.forEach { name ->
            MyLog.d(" selected screenName[@$name]")
            // For example, alice then bob gives "@alice @bob ", which ends with a trailing space.
            screenNames += "@$name "
        }

        val i = f.activityProvider.createTweetComposeActivityIntent(activity, f.tabAccountId)
        // The original ids array is passed unchanged, including ids that matched no row.
        i.putExtra("IN_REPLY_TO_STATUS_ID_LIST", ids)
        i.putExtra("BODY", screenNames)

        f.tweetReplyLauncher.launch(i)

        f.doCancelTask()
    }
}
