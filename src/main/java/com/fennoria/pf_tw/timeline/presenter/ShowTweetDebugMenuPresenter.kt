/*
 * Builds debug dialogs for a tweet or a direct message shown in a pager fragment, where each menu
 * item runs one diagnostic action. The tweet menu offers several actions: JSON dumps through use
 * cases, a conversation search that fetches conversation_id on the IO dispatcher and then opens
 * search, a poll-data lookup, removing the tweet from the timeline list and tab store, and forcing
 * one row to redraw. The actions that need TwTimelineFragment's view model are added only when the
 * fragment is one. The DM menu keeps names and actions in two parallel lists.
 */
package com.fennoria.pf_tw.timeline.presenter

import android.content.DialogInterface
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core_tw.util.LinkAreaDelegate
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_tw.R
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.pf_tw.timeline.usecase.JsonDumpForDebugUseCase
import com.fennoria.pf_tw.timeline.usecase.JsonDumpV2ForDebugUseCase
import com.fennoria.pf_tw.timeline.usecase.ShowPollDataForDebugUseCase
import com.fennoria.shared_core.asMainOkHttpClientProvider
import com.fennoria.shared_core.util.JsonDumpUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.shared_core.util.safeGetContext
import kotlinx.coroutines.Dispatchers
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.DirectMessage
import twitter4j.LinkComplementaryData
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.v2

class ShowTweetDebugMenuPresenter(private val f: PagerFragmentImpl) {

    /**
     * Runs dumpAsync in the fragment's coroutineTarget and passes the result to
     * JsonDumpUtil.doDump, naming it by the target id. If the fragment has no context once the
     * dump finishes, the content is dropped without notice.
     */
    private fun dumpJsonForDebug(
        targetId: Long,
        type: JsonDumpForDebugUseCase.Type,
        sendDebugMail: Boolean,
        mailMessage: String
    ) {
        f.coroutineTarget.launch {
            val content = JsonDumpForDebugUseCase(f, targetId, type, f.rawDataRepository)
                .dumpAsync()
            val context = f.safeGetContext() ?: return@launch
            JsonDumpUtil.doDump(
                content,
                context,
                f.logger,
                targetId.toString(),
                sendDebugMail,
                mailMessage,
                "output_v1.json"
            )
        }
    }

    /**
     * Does nothing when the activity is missing or the fragment is not a TwTimelineFragment. Only
     * the first list item whose id matches is removed.
     */
    private fun deleteDataRecordForDebug(status: Status) {
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        val fragment = (f as? TwTimelineFragment) ?: return
        // remove from list
        val data = fragment.viewModel.mStatusList.firstOrNull { it.idAsLong == status.id }
        if (data != null) {
            fragment.viewModel.mStatusList.remove(data)
            fragment.viewModel.mLoadedIdSet.remove(status.id.toString())
            // delete tab record
            val recordId = data.recordId
            // A recordId of -1 means there is no stored tab record, so the store delete is
            // skipped.
            if (recordId != -1L) {
                fennoRiaActivity.tabDataStore.deleteTabRecord(recordId)
            }
            MyLog.d("deleteDataRecordForDebug: deleted")
        }

        // mLastLoadedTime:前回更新時刻を先頭データの日付に変更する
        val headItem = fragment.viewModel.mStatusList.firstOrNull()?.castAs(StatusListData::class.java)
        // When no head status is found, the last-loaded time is left unchanged.
        val tweet = headItem?.status
        if (tweet != null) {
            f.pagerFragmentViewModel.setLastLoadedTime(tweet.createdAt.time)
            // The elapsed seconds are divided by 60 for the log, so 300 seconds shows as 5min.
            MyLog.d("deleteDataRecordForDebug: mLastLoadedTime updated (elapsed:${f.pagerFragmentViewModel.elapsedSecSinceLastLoaded / 60 }min)")
        }
        fragment.viewModel.notifyListDataChanged()

        val context = f.requireContext()
        // Clears every entry in the main OkHttp client's cache. If that client has no cache, the
        // call is skipped.
        context.asMainOkHttpClientProvider().provideOkHttpClient.cache?.evictAll()
    }

    private fun forceRenderItem(fragment: TwTimelineFragment, status: Status) {
        // 再描画
        val index = fragment.viewModel.mStatusList.indexOfFirst { it.idAsLong == status.id }
        // indexOfFirst gives -1 when no row carries this status id, so the message shows the id
        // instead of an index.
        if (index == -1) {
            fragment.pagerFragmentViewModel.showSnackbarOrToast("インデックス不明[${status.id}]")
        } else {
            fragment.viewModel.notifyListDataChanged(index)
            fragment.pagerFragmentViewModel.showSnackbarOrToast("再描画しました[$index]")
        }
    }

    /**
     * Asks the v2 API only for the conversation_id field, with no expansions. This is a network
     * call, so the caller runs it on Dispatchers.IO. The result comes from the first returned
     * tweet.
     */
    internal fun getConversationId(statusId: Long, twitterInstance: Twitter): Long? {
        val response = twitterInstance.v2.getTweets(
            statusId,
            tweetFields = "conversation_id",
            expansions = ""
        )
        if (response.tweets.isEmpty()) {
            MyLog.ww("conversation_id 取得失敗(ツイートなし)")
            return null
        }
        return response.tweets.get(0).conversationId
    }

    private fun showConversationSearchFragment(status: Status) {
        val tweet = status.getRetweetedStatusOrStatus()
        f.lifecycleScope.launch {
            // The context is taken on the main thread before switching to IO, and it is reused for
            // the failure toast.
            val context = f.requireContext()

            val conversationId = try {
                withContext(Dispatchers.IO) {
                    val twitterInstance = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
                    getConversationId(tweet.id, twitterInstance)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                MyLog.ww("conversation_id 取得失敗(${e.message})")
                null
            }
            if (conversationId == null) {
                Toast.makeText(context, "conversation_id 取得失敗", Toast.LENGTH_SHORT).show()
                return@launch
            }

            // For example, id 123 and user alice give "conversation_id:123 to:alice OR
            // from:alice". A null user inserts the text "null".
            val twic = "conversation_id:$conversationId to:" + tweet.user?.screenName + " OR from:" + tweet.user?.screenName

            val accountId = f.tabAccountId
            // The !! throws if the fragment has no fennoRiaActivity at this point.
            LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, accountId).showSearch(twic, null)
            f.safeCloseCurrentDialog()
        }
    }

    fun showDebugMenu(data: Status) {
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("Debug")

        // conversation_id で検索できるようにする
        builder.addMenu("conversation_id で検索する") {
            showConversationSearchFragment(data)
        }

        // json dump
        builder.addMenu("JSONダンプ(tweet) [v2]") {
            JsonDumpV2ForDebugUseCase(f, f.tabAccountId).dump(data.id)
        }
        builder.addMenu("JSONダンプ(tweet) [v1.1]") {
            dumpJsonForDebug(data.id, JsonDumpForDebugUseCase.Type.Tweet, false, "")
        }
        builder.addMenu("JSONダンプ(tweet)+デバッグメール送信") {
            dumpJsonForDebug(data.id, JsonDumpForDebugUseCase.Type.Tweet, true, "json data, id[${data.id}], user[${data.user?.screenName}]")
        }
        // Holds the author first, then each mentioned user. Duplicates are not removed, so a
        // self-mention adds two items for the same account.
        val usersToDump = mutableListOf<Pair<Long, String?>>()
        val user = data.user
        if (user != null) {
            usersToDump.add(Pair(user.id, user.screenName))
        }
        usersToDump.addAll(data.userMentionEntities.map {
            Pair(it.id, it.screenName)
        })
        // Each loop pass captures its own id, so each menu item dumps its own user.
        for ((id, name) in usersToDump) {
            builder.addMenu("JSONダンプ(profile) @$name") {
                dumpJsonForDebug(id, JsonDumpForDebugUseCase.Type.Profile, false, "")
            }
        }

        // Offered only for TwTimelineFragment.
        if (f is TwTimelineFragment) {
            builder.addMenu("v2 API で投票データを探す") {
                val usecase = ShowPollDataForDebugUseCase(
                    f,
                    f.tabAccountId
                )
                usecase.show()
            }
        }

        builder.addMenu("物理レコード削除") {
            deleteDataRecordForDebug(data)
        }

        // 再描画
        if (f is TwTimelineFragment) {
            // The label shows stat 1 when the original tweet (or the retweeted one) has link
            // complementary data and 0 otherwise, followed by the length of its image URL, or
            // null.
            val tweet = data.getRetweetedStatusOrStatus()
            val static: LinkComplementaryData? = LinkAreaDelegate.getFirstLinkComplementaryData(tweet)
            val statusLinkComp = if (static != null) 1 else 0
            val urlLength = static?.imageUrl?.length
            builder.addMenu("この行の再描画: stat[${statusLinkComp}], url[${urlLength}]") {
                // The redraw looks up the row by data.id, the outer status, not the retweeted
                // tweet used for the label.
                forceRenderItem(f, data)
            }
        }

        builder.setPositiveButton(R.string.common_ok)
        builder.create().show()
    }

    fun showDebugMenuForDM(dm: DirectMessage) {
        val builder = MyAlertDialog.Builder(f.activity)
        builder.setTitle("Debug")

        val names: MutableList<CharSequence> = ArrayList()
        val runnnables: MutableList<Runnable> = ArrayList()

        // json dump
        names.add("JSONダンプ")
        runnnables.add(Runnable { dumpJsonForDebug(dm.id, JsonDumpForDebugUseCase.Type.DM_EVENT, false, "") })

        names.add("JSONダンプ+デバッグメール送信")
        runnnables.add(Runnable { dumpJsonForDebug(dm.id, JsonDumpForDebugUseCase.Type.DM_EVENT, true, "json data, id[${dm.id}], from[${dm.senderId}] to[${dm.recipientId}]") })

        // The names and runnables were added in the same order, so the tapped index which selects
        // the matching action. The size check ignores any index past the end.
        builder.setItems(names.toTypedArray()) { _: DialogInterface, which: Int ->
            if (which < runnnables.size) runnnables[which].run()
        }
        builder.setPositiveButton(R.string.common_ok, null)
        builder.create().show()
    }
}
