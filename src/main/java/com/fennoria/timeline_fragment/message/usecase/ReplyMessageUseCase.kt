/*
 * Opens the message compose screen to reply to a direct message, either one passed in directly or
 * the thread row at the newest end of the fragment's list.
 */
package com.fennoria.timeline_fragment.message.usecase

import com.fennoria.shared_core.TPConfig
import com.fennoria.core.bridge.CoreActivityProvider
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.DMEventThreadData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.timeline_fragment.timeline.TimelineFragment

import jp.quasatro.util.MyLog

import twitter4j.DirectMessage
import twitter4j.User

class ReplyMessageUseCase(val f: TimelineFragment) {
    fun replyMessage() {
        // 最新位置のデータに返信する
        if (f.mStatusList.size <= 1) {
            return
        }
        // The newest row is second to last when new messages are shown at the bottom, otherwise it
        // is the first row; for example, five rows in bottom order pick index 3.
        val index = if (TPConfig.showNewMessageFromBottom) f.mStatusList.size - 2 else 0
        val data: ListData = f.mStatusList[index]
        if (data.type == ListData.Type.DM_EVENT_THREAD_DATA) {
            val dm = (data as DMEventThreadData).dm
            if (dm == null) {
                MyLog.ww("cannot get dm")
                return
            }
            // The reply goes to whichever side of the message is not the tab's own account.
            val userId = if (f.tabAccountUserId.value == dm.senderId) dm.recipientId else dm.senderId
            val user: User? = f.rawDataRepository.loadUser(userId)
            if (user == null) {
                MyLog.ee("cannot get user")
                return
            }
            replyMessage(dm, user)
        } else {
            MyLog.w("replyMessage: data is invalid type[" + data.type + "]")
        }
    }

    fun replyMessage(dm: DirectMessage, user: User) {
        // The message is cached by its id before the compose screen starts, and the same id
        // travels in the intent; request code 101 tags the result that comes back.
        DBCache.sDMEventCache.put(dm.id, dm)
        val intent = CoreActivityProvider.createMessageComposeActivityIntent(
            f.activity, f.paneAccountId, user.screenName, user.id, dm.id
        )
        f.startActivityForResult(intent, 101)
        f.doCancelTask()
    }
}
