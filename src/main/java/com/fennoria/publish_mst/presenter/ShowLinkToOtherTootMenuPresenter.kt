/*
 * Lets the user pick one of their own recent statuses and make it the reply target of the status
 * being composed. The public showTootSelectMenu finds the account that matches the activity's
 * screen name, then fetches up to 30 of its statuses on the network context while a progress
 * dialog shows. The private overload shows those statuses in a selection dialog. The dialog's
 * callback passes the choice to linkToToot, which writes the status id into the activity's shared
 * mReplyData, caches the status and refreshes the reply list.
 */
package com.fennoria.publish_mst.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.publish_common.presenter.ShowLinkToOtherStatusMenuDialogFragment
import com.fennoria.publish_mst.TootComposeActivity
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.SSUtil
import com.fennoria.db_api.listdata.ListData
import java.util.LinkedList
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import mastodon4j.api.Range
import mastodon4j.api.entity.Status

class ShowLinkToOtherTootMenuPresenter(val activity: TootComposeActivity) {
    private val logger: MyLogger by lazy {
        activity.logger
    }

    /**
     * A null status ends the method without touching the reply data. This happens when the chosen
     * item is not an MstStatusListData.
     */
    private fun linkToToot(status: Status?) {
        status ?: return
        activity.mReplyData.inReplyToStatusId = status.id

        // DBにもキャッシュ
        FediverseDBCache.sMstStatusCache.put(status.id, status)

        activity.lifecycleScope.launch {
            // リプライのステータスを表示する
            activity.setupReplyStatusList()
        }
    }


    fun showTootSelectMenu() {
        activity.lifecycleScope.launch {
            try {
                MyLog.dd("ロード開始")
                // account is only assigned inside the network lambda. If no account matches,
                // error() throws before the assignment, so account is never read uninitialised.
                lateinit var account: TPAccount
                val timeline = CoroutineUtil.progressDialog(activity, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        val accountList = activity.accountRepository.accounts
                        // If no account matches the activity's screen name, an
                        // IllegalStateException is thrown, which the catch below reports.
                        account = accountList.firstOrNull { it.screenNameWIN == activity.mScreenNameWIN }
                            ?: error("invalid screen name [${activity.mScreenNameWIN}]")
                        val client = Mastodon4jUtil.getMastodonClient(account.accountIdWIN, logger)

                        // 直近のステータスを取得する
                        val range = Range(limit = 30)
                        client.accounts.getStatuses(
                            account.accountIdWIN.accountId.rawValue,
                            range = range
                        ).executeAndGetValue()
                    }
                }
                // An empty result shows the common failure toast instead of an empty menu.
                if (timeline.part.isEmpty()) {
                    Toast.makeText(activity, PublicResourceIds.string.common_failed_message, Toast.LENGTH_SHORT).show()
                    return@launch
                }

                MyLog.dd("ロード完了 [${timeline.part.size}]")

                // メニュー表示
                showTootSelectMenu(timeline.part)
            } catch (t: Throwable) {
                // Every failure lands here, including a missing account and a failed request.
                CoroutineUtil.showCommonErrorMessageToastOrDialog(activity, t)
            }
        }
    }

    private fun showTootSelectMenu(tootList: List<Status>) {
        // Each status is wrapped as MstStatusListData, so the selection callback can cast it back
        // and read its status.
        val listData = LinkedList<ListData>(tootList.map { MstStatusListData(it) })
        ShowLinkToOtherStatusMenuDialogFragment.newInstance(
            SSUtil.replaceToMastodonStyle(activity, PublicResourceIds.string.select_tweet_to_link_to),
            listData
        ) { selectedListData ->
            val status = (selectedListData as? MstStatusListData)?.status
            linkToToot(status)
        }.show(activity.supportFragmentManager, "ShowLinkToOtherStatusMenuDialogFragment")
    }
}
