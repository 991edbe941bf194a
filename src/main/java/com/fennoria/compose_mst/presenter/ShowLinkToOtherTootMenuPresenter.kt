/*
 * Lets the user pick one of their own recent statuses and set it as the reply target of the status
 * being composed. showTootSelectMenu() runs on the activity's lifecycle scope and finds the
 * account whose screen name matches the activity's. Behind a progress dialog and on the network
 * context, it fetches at most 30 of that account's statuses, then shows them in a selection
 * dialog. The chosen status becomes the reply data's inReplyToStatusId, is cached by id, and the
 * reply status list is rebuilt. Any failure while loading, including an unknown screen name, is
 * reported through the common error toast or dialog.
 */
package com.fennoria.compose_mst.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.compose.presenter.ShowLinkToOtherStatusMenuDelegate
import com.fennoria.compose_mst.TootComposeActivity
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.SSUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import mastodon4j.api.Range
import mastodon4j.api.entity.Status
import java.util.LinkedList

class ShowLinkToOtherTootMenuPresenter(private val activity: TootComposeActivity) {
    private val logger: MyLogger by lazy { activity.logger }

    private fun linkToToot(status: Status?) {
        // A null status, which comes from a picked item that is not MstStatusListData, leaves the
        // reply data unchanged.
        status ?: return
        activity.mReplyData.inReplyToStatusId = status.id
        // The status goes into the shared cache under its id before the reply list rebuild is
        // launched.
        FediverseDBCache.sMstStatusCache.put(status.id, status)
        activity.lifecycleScope.launch {
            activity.setupReplyStatusList()
        }
    }

    fun showTootSelectMenu() {
        activity.lifecycleScope.launch {
            try {
                MyLog.dd("ロード開始")

                val statusList = CoroutineUtil.progressDialog(activity, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        val account = activity
                            .accountRepository
                            .getAccounts()
                            .firstOrNull { it.screenNameWIN == activity.mScreenNameWIN }
                            ?: throw IllegalStateException("invalid screen name [${activity.mScreenNameWIN}]")

                        val mstClient = Mastodon4jUtil.getMastodonClient(account.accountIdWIN, logger)
                        // One request with limit 30, so the dialog never offers more than 30
                        // statuses.
                        val range = Range(limit = 30)
                        mstClient.accounts.getStatuses(account.accountIdWIN.accountId.rawValue, range = range).executeAndGetValue()
                    }
                }

                // An empty page counts as a failure: a short toast is shown and no dialog opens.
                if (statusList.part.isEmpty()) {
                    Toast.makeText(activity, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
                    return@launch
                }

                MyLog.dd("ロード完了 [${statusList.part.size}]")

                showTootSelectMenu(statusList.part)
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(activity, e)
            }
        }
    }

    private fun showTootSelectMenu(tweets: List<Status>) {
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle(SSUtil.replaceToMastodonStyle(activity, R.string.select_tweet_to_link_to))
        val listData = LinkedList<ListData>()
        tweets.forEach {
            listData.add(MstStatusListData(it))
        }
        ShowLinkToOtherStatusMenuDelegate(logger).showStatusSelectMenu(activity, builder, listData) {
            // The safe cast yields null for any other list data type, and linkToToot ignores null.
            linkToToot((it as? MstStatusListData)?.status)
        }
    }
}
