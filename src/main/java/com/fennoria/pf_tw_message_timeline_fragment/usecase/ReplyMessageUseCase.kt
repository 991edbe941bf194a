/*
 * Starts a direct-message reply from the message timeline held by the fragment f. The no-argument
 * replyMessage takes the newest thread row and works out the other party from the sender and
 * recipient ids. chooseReplyToUser instead lets the person pick that party from every DM row in
 * the list. Both paths end in replyMessage(dm, user), which builds the compose intent, hands it to
 * the fragment's reply launcher and then calls doCancelTask.
 */
package com.fennoria.pf_tw_message_timeline_fragment.usecase

import android.widget.Toast
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.DMEventThreadData
import com.fennoria.db_api.listdata.DMEventThreadListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ScreenName
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_tw_timeline_fragment.TwUserSelectDialog
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.getOtherPersonUserId
import jp.quasatro.util.MyLog
import twitter4j.DirectMessage
import twitter4j.User

class ReplyMessageUseCase(private val f: TimelineFragment) {
    fun replyMessage() {
        // ダミーと2つ未満の場合は返信できる項目がないのでリターン
        if (f.viewModel.mStatusList.size <= 1) return

        // 選択項目取得
        val selectedPosition = if (TPConfig.showNewMessageFromBottom.value) {
            f.viewModel.mStatusList.size - 2
        } else {
            0
        }
        val data = f.viewModel.mStatusList[selectedPosition]
        if (data.type == ListData.Type.DM_EVENT_THREAD_DATA) {
            val dm = (data as DMEventThreadData).dm
            if (dm == null) {
                MyLog.ww("cannot get dm")
                return
            }

            // 相手のユーザーIDを取得
            val userId = if (f.tabAccountId.valueAsLong == dm.senderId) {
                dm.recipientId
            } else {
                dm.senderId
            }

            // ユーザー情報取得
            val user = f.rawDataRepository.loadUser(userId)
            if (user == null) {
                MyLog.ee("cannot get user")
                return
            }

            // 選択項目からDM情報と相手のユーザー情報を引き渡して返信Activityを起動
            replyMessage(dm, user)
        } else {
            MyLog.w("replyMessage: data is invalid type[${data.type}]")
        }
    }

    fun replyMessage(dm: DirectMessage, user: User) {
        // 選択DMをキャッシュに登録する
        DBCache.sDMEventCache.f(dm.id, dm)

        // 選択項目からDM情報と相手のユーザー情報を引き渡して返信Activityを起動
        val intent = f.activityProvider.createMessageComposeActivityIntent(
            f.activity,
            f.tabAccountId,
            ScreenName(user.screenName),
            user.id,
            dm.id
        )
        f.messageReplyLauncher.a(intent)

        // 選択解除
        f.doCancelTask()
    }

    /**
     * Both DM_EVENT_THREAD_LIST and DM_EVENT rows count. Users that fail to load are dropped, and
     * users sharing a screen name are kept once, so the dialog shows each person only once.
     */
    fun chooseReplyToUser() {
        // メッセージの相手を列挙して選択させる
        val currentAccountId = f.tabAccountId
        // ListData からDMを取り出す
        val dmEvents = f.viewModel.mStatusList
            .filter { it.type == ListData.Type.DM_EVENT_THREAD_LIST || it.type == ListData.Type.DM_EVENT }
            .mapNotNull { listData ->
                when (listData) {
                    is DMEventThreadListData -> listData.dm
                    is DMEventListData -> listData.dmEvent
                    else -> null
                }
            }

        // 返信対象ユーザーを抽出(重複を除去)
        val targetUsers = dmEvents
            .map { item -> getOtherPersonUserId(item, currentAccountId) }
            .map { userId -> f.rawDataRepository.loadUser(userId) }
            .filterNotNull()
            .distinctBy { user -> user.screenName }

        if (targetUsers.isEmpty()) {
            // 返信対象が見つからないメッセージを表示
            MyLog.ee("返信対象が見つかりませんでした(1)")
            Toast.makeText(
                f.requireContext(), "Target not found...", Toast.LENGTH_SHORT
            ).show()
            return
        }

        // 選択させて返信処理を行う
        TwUserSelectDialog().show(f.activity, ArrayList(targetUsers)) { user ->
            val dmToReply = dmEvents.firstOrNull { item -> getOtherPersonUserId(item, currentAccountId) == user.id }
            // The dialog returns only a user, so the DM is looked up again by the other person's
            // id, and the first match in list order is used.
            if (dmToReply == null) {
                // 意味上発生しないが、それでもこのパターンになることはありうる
                MyLog.ee("返信対象が見つかりませんでした(2)")
                Toast.makeText(
                    f.requireContext(), "Target not found...", Toast.LENGTH_SHORT
                ).show()
            } else {
                // 返信処理
                replyMessage(dmToReply, user)
            }
        }
    }
}
