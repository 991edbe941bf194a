/*
 * Shows a dialog listing the versions of an edited tweet. showEditedTweetsDialog sorts the edit
 * IDs newest first and then works in the view's lifecycle scope. There, loadEditedTweets fetches
 * the statuses and inserts label rows, and the result is bound to a timeline adapter inside the
 * dialog. Row taps go to onClick, which opens the tweet menu, and long taps go to onLongClick,
 * which opens the status. Picture taps go to the fragment's media presenter. The activity is
 * captured at construction, so the presenter must be created while the fragment is attached.
 */
package com.fennoria.pf_tw.timeline.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.common.R as CommonResources
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.core.repository.MultiStatusRepository
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_legacy_timeline.R as LegacyTimelineResources
import com.fennoria.pf_tw.R
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import jp.quasatro.util.DisplayUtil
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.Status
import twitter4j.editControl
import twitter4j.initialTweetId
import java.util.LinkedList

/**
 * 編集履歴ダイアログクラス
 */
class ShowEditedTweetsDialogPresenter(
    private val f: TwTimelineFragment,
) : KoinComponent {
    /**
     * Koin's inject() is lazy, so the provider is resolved on first use, inside the coroutine.
     */
    private val timelineAdapterProvider: TimelineAdapterProvider by inject()

    private val logger = f.logger
    /**
     * requireActivity throws IllegalStateException if the fragment is not attached, so
     * construction fails in that state.
     */
    private val activity = f.requireActivity()

    @Suppress("MagicNumber")
    private fun adjustDialogSize(dialog: IconAlertDialog) {
        val displaySize = DisplayUtil.getApplicationAreaSize(activity)
        val w = displaySize.x
        // Full application-area width and 95% of its height, truncated; a 1080x2000 area gives a
        // 1080x1900 window.
        val h = (displaySize.y * 0.95).toInt()
        // No resize happens when the dialog has no window.
        dialog.window?.setLayout(w, h)
    }

    private suspend fun loadEditedTweets(
        ids: LongArray,
        accountId: AccountId,
    ): LinkedList<ListData> {
        logger.dd { "editTweetIds: " + ids.joinToString() }

        // statuses[0] is treated as the latest version, which holds only if results keep the order
        // of ids, already sorted newest first by the caller.
        val statuses = MultiStatusRepository(logger).getAsync(ids.toTypedArray(), accountId)

        val result = arrayListOf<ListData>()
        // An empty fetch yields an empty list, and the dialog then shows no rows.
        if (statuses.isNotEmpty()) {
            val latestData = statuses[0]

            // ラベル「最新のツイート」を追加
            val userId = latestData.user?.id ?: -1L
            val name = f.getString(PublicResourceIds.string.latest_tweet)
            result.add(SimpleLabelListData(name, userId))

            // status[0] を追加
            result.add(StatusListData(latestData))

            // 2件以上ある場合、「編集履歴」を追加
            if (statuses.size >= 2) {
                val versionHistoryLabel = f.getString(PublicResourceIds.string.version_history)
                result.add(SimpleLabelListData(versionHistoryLabel, userId))

                // status[1..] を追加
                for (i in 1 until statuses.size) {
                    val item = statuses[i]
                    result.add(StatusListData(item))
                }
            }
        }

        logger.dd { "result[" + result.size + "]" }
        return LinkedList(result)
    }

    private fun onClick(
        listData: ListData,
        position: Int,
    ) {
        when (listData.type) {
            ListData.Type.TW_STATUS -> {
                val item = listData.castAs(StatusListData::class.java)
                // Rows without a status do nothing.
                val status = item.status ?: return
                // The menu receives both the row's status and the retweeted original, with the
                // original's user.
                val targetStatus = status.getRetweetedStatusOrStatus()
                val user = targetStatus.user
                val presenter = ShowTweetClickMenuPresenter(f, ShowTweetClickMenuPresenter.OwnerType.EditedTweetsDialog)
                presenter.show(status, targetStatus, user)
            }
            else -> {
                // Label rows, the only other type this dialog adds, end here.
                logger.dd { "不明な種別なので処理なし position[$position]" }
            }
        }
    }

    private fun onLongClick(
        i: Int,
        listData: ListData,
        accountId: AccountId,
    ): Boolean {
        logger.ii("onLongClick: [$i][${listData.type}]")
        when (listData.type) {
            ListData.Type.TW_STATUS -> {
                // In restricted mode the status URL is handed to the official app after
                // confirmation; otherwise the status opens in the in-app main activity for this
                // account.
                if (f.mainActivityViewModel.isSearchEditionOrUserTimelineRestricted()) {
                    OpenOfficialAppPresenter(f.requireActivity(), logger)
                        .openTwitterAppWithConfirm(TwitterUrlUtil.makeStatusUrl(listData.idAsLong, "dummy"))
                } else {
                    // Throws if fennoRiaActivity is null.
                    LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, accountId).showStatus(listData.idAsLong)
                }
                // Consumes the long press only for status rows; every other type returns false.
                return true
            }
            else -> {
                // 処理しない
            }
        }
        return false
    }

    /**
     * 編集履歴ダイアログ表示
     */
    fun showEditedTweetsDialog(status: Status) {
        val editTweetIds = status.editControl?.editTweetIds
        // A history needs more than one edit ID and a known initial tweet ID (-1 marks it absent);
        // otherwise only an error is logged and no dialog appears.
        if (editTweetIds != null && editTweetIds.size > 1 && status.initialTweetId != -1L) {
            // 降順にソート(最新が先頭)
            editTweetIds.sortDescending()

            val builder = createIconAlertDialogBuilderFromIconProvider(activity)
            builder.setTitle(PublicResourceIds.string.edited_tweet)

            // リスト表示
            val accountId = f.tabAccountId
            // Tied to the fragment view's lifecycle: if the view is destroyed during loading, the
            // coroutine is cancelled and no dialog is built.
            f.viewLifecycleOwner.lifecycleScope.launch {
                // IDリストからデータを読み取る
                val result = loadEditedTweets(editTweetIds, accountId)

                // ダイアログ生成

                val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Inflated without a parent because the dialog builder takes ownership of the
                // view.
                val dialogView = inflater.inflate(LegacyTimelineResources.layout.dialog_edited_tweets, null)

                // RecyclerViewの準備
                val recyclerView = dialogView.findViewById<View>(R.id.list) as RecyclerView
                RecyclerViewUtil.setupRecyclerView(recyclerView, activity)
                val adapterConfig = TimelineAdapterConfig()
                // Listeners go into the config before the adapter is created from it; the
                // long-click lambda passes the position first to match onLongClick's parameter
                // order.
                adapterConfig.onRowClickListeners =
                    TimelineAdapter.OnRowClickListeners(
                        onClick = { listData: ListData, position: Int, _ ->
                            onClick(listData, position)
                        },
                        onLongClick = { listData: ListData, position: Int, _ ->
                            onLongClick(position, listData, accountId)
                        },
                        onClickPicture = { _, listData: ListData, position: Int, offset ->
                            logger.ii("onClickPicture: [" + position + "][" + listData.type + "]")
                            f.mediaUrlPresenter.openMediaOfListData(activity, listData, offset)
                        },
                    )
                adapterConfig.myUserId = accountId
                // Muting is off so every version shows, and edit info is hidden because the dialog
                // itself is the history.
                adapterConfig.enableMute = false // ミュートを無効化
                adapterConfig.showEditedHistoryInfo = false // 編集情報を表示しない
                val adapter = timelineAdapterProvider.createTimelineAdapter(activity, null, accountId.withTwitterInstance, result, adapterConfig, logger, Theme.currentTheme)
                // The emoji image getter needs the adapter instance, so it can only be set after
                // createTimelineAdapter returns.
                adapterConfig.mImageGetter = EmojiImageGetterForRowAdapter(activity, adapter)
                recyclerView.adapter = adapter

                builder.setView(dialogView)
                builder.setPositiveButton(CommonResources.string.common_ok) { }

                // ダイアログ表示
                val dialog = builder.create()
                // adjustDialogSize is applied to the window after show().
                dialog.show()

                // サイズ調整
                adjustDialogSize(dialog)
            }
        } else {
            logger.ee("編集履歴がないので終了")
        }
    }
}
