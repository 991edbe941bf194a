/*
 * Shows a dialog listing a tweet's edit history and handles taps on its rows.
 * showEditedTweetsDialog checks the status's edit ids and sorts them newest first. Then, in a
 * coroutine tied to the fragment's view lifecycle, it calls loadEditedTweets, which fetches the
 * statuses and inserts label rows between them. That list feeds a timeline adapter inside the
 * inflated dialog view. The adapter's row listeners call back into onClick and onLongClick, and
 * adjustDialogSize runs only after the dialog is shown.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.presenter

import android.content.Context
import android.view.LayoutInflater
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.core.repository.MultiStatusRepository
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.Status
import java.util.LinkedList

class ShowEditedTweetsDialogPresenter(private val f: TwTimelineFragment) : KoinComponent {

    /**
     * Resolved through Koin by lazy injection, so the provider is looked up on first use inside
     * the coroutine rather than at construction.
     */
    private val timelineAdapterProvider: TimelineAdapterProvider by inject<TimelineAdapterProvider>()
    private val logger: MyLogger = f.logger
    private val activity = f.requireActivity()

    /**
     * Builds the rows for the dialog: a label row, the first returned status, then a second label
     * and every later status when there are at least two. With three statuses this gives [latest
     * label, s0, history label, s1, s2]. One status gives just two rows, and an empty fetch gives
     * an empty list.
     */
    private suspend fun loadEditedTweets(
        statusIds: LongArray,
        accountId: AccountId
    ): LinkedList<ListData> {
        logger.dd("editTweetIds: ${statusIds.joinToString()}")
        val repository = MultiStatusRepository(logger)
        // The ids are boxed into an Array<Long> because the repository takes a typed array.
        val statuses = repository.getAsync(statusIds.toTypedArray(), accountId)
        val result = mutableListOf<ListData>()
        if (statuses.isNotEmpty()) {
            // Both label rows carry the first status's user id, or -1 when that status has no
            // user.
            val latestUserId = statuses[0].user?.id ?: -1
            val label1 = f.getString(R.string.latest_tweet)
            result.add(SimpleLabelListData(label1, latestUserId))
            result.add(StatusListData(statuses[0]))
            if (statuses.size >= 2) {
                val label2 = f.getString(R.string.version_history)
                result.add(SimpleLabelListData(label2, latestUserId))
                for (i in 1 until statuses.size) {
                    result.add(StatusListData(statuses[i]))
                }
            }
        }
        logger.dd("result[${result.size}]")
        return LinkedList(result)
    }

    /**
     * Sizes the window to the full app-area width and 95% of its height, for example 1080x2000
     * becomes 1080x1900.
     */
    private fun adjustDialogSize(dialog: IconAlertDialog) {
        val displaySize = DisplayUtil.getApplicationAreaSize(activity)
        val dialogWidth = displaySize.x
        val dialogHeight = (displaySize.y * 0.95).toInt()
        dialog.window?.setLayout(dialogWidth, dialogHeight)
    }

    /**
     * Only STATUS rows do anything; a row whose status is null returns silently. The menu receives
     * both the tapped status and its retweeted status (or the status itself), plus that status's
     * user.
     */
    internal fun onClick(
        listData: ListData,
        position: Int
    ) {
        when (listData.type) {
            ListData.Type.STATUS -> {
                val status = listData.castAs<StatusListData>().status ?: return
                val statusToUse = status.getRetweetedStatusOrStatus()
                val user = statusToUse.user
                ShowTweetClickMenuPresenter(f, ShowTweetClickMenuPresenter.OwnerType.EditedTweetsDialog)
                    .show(status, statusToUse, user)
            }
            else -> {
                logger.dd("不明な種別なので処理なし position[$position]")
            }
        }
    }

    /**
     * Returns true only for STATUS rows, telling the adapter the long press was consumed.
     * Restricted sessions open the tweet through the official app with a confirmation; otherwise
     * it opens in the main activity for the given account.
     */
    internal fun onLongClick(
        position: Int,
        listData: ListData,
        accountId: AccountId
    ): Boolean {
        logger.ii("onLongClick: [$position][${listData.type}]")
        if (listData.type == ListData.Type.STATUS) {
            if (f.mainActivityViewModel.isSearchEditionOrUserTimelineRestricted()) {
                // 制限されている場合は Twitter 公式アプリで開く
                OpenOfficialAppPresenter(f.requireActivity(), logger)
                    .openTwitterAppWithConfirm(
                        TwitterUrlUtil.makeStatusUrl(listData.idAsLong, "dummy")
                    )
            } else {
                // ついぱな
                LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, accountId)
                    .showStatus(listData.idAsLong)
            }
            return true
        }
        return false
    }

    fun showEditedTweetsDialog(status: Status) {
        val editTweetIds = status.editControl?.editTweetIds
        // A single edit id means there is no earlier version, so the dialog is skipped; a missing
        // initial tweet id (-1) is skipped too.
        if (editTweetIds == null || editTweetIds.size <= 1 || status.initialTweetId == -1L) {
            logger.ee("編集履歴がないので終了")
            return
        }

        // Sorts the id array in place, in descending order (newest first), before the ids are
        // handed to the loader.
        editTweetIds.sortDescending()

        // ダイアログを呼び出して表示する
        val dialogBuilder = activity.createIconAlertDialogBuilderFromIconProvider()
        dialogBuilder.setTitle(R.string.edited_tweet)

        // The account is read once before launching, so the loader and every listener use the same
        // account even if the tab changes.
        val accountId = f.tabAccountId
        // Using the view lifecycle scope cancels the load and the dialog creation if the
        // fragment's view is destroyed first.
        f.viewLifecycleOwner.lifecycleScope.launch {
            // 編集履歴のツイートを読み込む
            val editedTweets = loadEditedTweets(editTweetIds, accountId)
            val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            @Suppress("InflateParams")
            val dialogView = layoutInflater.inflate(R.layout.dialog_edited_tweets, null)

            // RecyclerView のセットアップ
            val recyclerView = dialogView.findViewById<RecyclerView>(R.id.list)
            RecyclerViewUtil.setupRecyclerView(recyclerView, activity)

            // adapter の作成
            val adapterConfig = TimelineAdapterConfig()

            // クリックリスナー
            adapterConfig.onRowClickListeners = TimelineAdapter.OnRowClickListeners(
                onClick = { listData, position, _ -> onClick(listData, position) },
                onLongClick = { listData, position, _ -> onLongClick(position, listData, accountId) },
                onClickPicture = { _, listData, mediaIndex, entityIndex ->
                    logger.ii("onClickPicture: [$mediaIndex][${listData.type}]")
                    f.mediaUrlPresenter.openMediaOfListData(activity, listData, entityIndex)
                }
            )

            // Setting myUserId lets the adapter recognise the account's own tweets.
            adapterConfig.myUserId = accountId

            // ミュートボタンは非表示
            adapterConfig.enableMute = false

            // 編集履歴情報は表示しない
            adapterConfig.showEditedHistoryInfo = false

            val adapter = timelineAdapterProvider.createTimelineAdapter(
                context = activity,
                mainActivity = null,
                accountProvider = accountId.withTwitterInstance,
                initialList = editedTweets,
                adapterConfig = adapterConfig,
                logger = logger,
                themeColor = Theme.currentTheme
            )

            // Assigned after the adapter exists because the emoji image getter takes the adapter
            // itself.
            adapterConfig.mImageGetter = EmojiImageGetterForRowAdapter(activity, adapter)
            recyclerView.adapter = adapter

            dialogBuilder.setView(dialogView)
            dialogBuilder.setPositiveButton(R.string.common_ok) {
                // OK ボタンの処理は特になし
            }
            val dialog = dialogBuilder.create()
            // The dialog must be shown before adjustDialogSize, because the window layout is
            // resized only once the dialog is displayed.
            dialog.show()

            // ダイアログのサイズ調整
            adjustDialogSize(dialog)
        }
    }
}
