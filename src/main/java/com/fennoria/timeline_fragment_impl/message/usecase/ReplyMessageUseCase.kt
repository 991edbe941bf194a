/*
 * Opens the compose screen to reply in the current message thread. replyMessage() takes the latest
 * message entry (the second-to-last list element when new messages are shown at the bottom,
 * otherwise the first). It replies to whichever party is not the tab's account, loads that user,
 * and passes both to replyMessage(dm, user), which caches the message and starts the compose
 * activity.
 */
package com.fennoria.timeline_fragment_impl.message.usecase

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.DMEventThreadData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment

import jp.quasatro.util.MyLog

import twitter4j.DirectMessage
import twitter4j.User

class ReplyMessageUseCase(
    val fragment: TimelineFragment
) {
    fun replyMessage() {
        // 最後メッセージを取得
        if (fragment.mStatusList.size <= 1) {
            return // no data
        }
        val data =
            if (TPConfig.showNewMessageFromBottom.value) fragment.mStatusList[fragment.mStatusList.size - 2] else fragment.mStatusList[0]
        if (data.type != ListData.Type.DM_EVENT_THREAD_DATA) {
            MyLog.w("replyMessage: data is invalid type[" + data.type + "]")
            return
        }

        val status = (data as DMEventThreadData).dm
        if (status == null) {
            MyLog.ww("cannot get dm")
            return
        }

        val receiverUserId = if (fragment.tabAccountUserId.value == status.senderId) {
            // 送信者が自分 → 受信者に返信
            status.recipientId
        } else {
            // 受信者が自分 → 送信者に返信
            status.senderId
        }

        // 受信者のユーザオブジェクトを取得
        val twitter = fragment.rawDataRepository
        val receiver = twitter.loadUser(receiverUserId)
        // A user that cannot be loaded ends the reply without any screen being opened.
        if (receiver == null) {
            MyLog.ee("cannot get user")
            return
        }

        // 返信画面起動
        replyMessage(status, receiver)
    }

    /**
     * The message is stored in sDMEventCache under its id first, and the intent carries only that
     * id along with the user's name and id.
     */
    fun replyMessage(dm: DirectMessage, user: User) {
        // 親ステータスをキャッシュに登録
        DBCache.sDMEventCache.put(dm.id, dm)

        // 返信画面起動
        val activityProvider = fragment.activityProvider
        val intent = activityProvider.createMessageComposeActivityIntent(
            fragment.activity,
            fragment.paneAccountId,
            user.screenName,
            user.id,
            dm.id
        )
        // Request code 101 identifies this screen's result when it returns; any running task is
        // cancelled right after the launch.
        fragment.startActivityForResult(intent, 101)
        fragment.doCancelTask()
    }
}
