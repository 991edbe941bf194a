/*
 * Shows the drafts and post-history list for the compose screen and lets the user restore an
 * entry, toggle its pin, change the list filter, or delete entries through a multi-select dialog.
 * showDraftsMenu loads the stored Drafts and builds a filtered list of DraftWithOriginalIndex, so
 * a row's screen position maps back to its index in the stored Drafts. The delete path runs from
 * showMultiChoiceAndDeleteMenu into confirmRemoveDraft, which saves the result and reopens the
 * menu through restartDraftsMenu.
 */
package com.fennoria.publish_common.draft

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.domain.DraftFilter
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.publish_common.ComposeActivityBase
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.AccountLoader
import com.fennoria.shared_core.util.SSUtil
import com.fennoria.shared_core.util.TPImageUtil
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.ui.MyAlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ShowDraftListPresenter(
    private val mActivity: ComposeActivityBase,
    private val presenter: DraftPresenter,
    private val repository: DraftRepository,
) {
    private val logger = mActivity.logger
    /**
     * Assigned only inside the coroutine in showDraftsMenu; showMultiChoiceAndDeleteMenu reads it,
     * so it can run only after that coroutine has loaded the accounts.
     */
    private lateinit var mLoadedAccounts: AccountLoader.Result

    /**
     * showDraftsMenu overwrites this from TPConfig each time it runs, and the filter dialog
     * changes it.
     */
    private var mDraftFilter = DraftFilter.DraftAndPostHistory

    /**
     * The current filter gets the check icon and the other two get the list icon; picking an entry
     * only calls l, and the caller stores the filter.
     */
    private fun chooseFilterDialog(l: (DraftFilter) -> Unit) {
        val builder = mActivity.createIconAlertDialogBuilderFromIconProvider()
        builder.addMenu(MenuIcon(if (mDraftFilter == DraftFilter.DraftAndPostHistory) TPIcons.checkIcon else TPIcons.listIcon), replaceToot(R.string.drafts_and_tweet_history)) {
            l(DraftFilter.DraftAndPostHistory)
        }
        builder.addMenu(MenuIcon(if (mDraftFilter == DraftFilter.DraftOnly) TPIcons.checkIcon else TPIcons.listIcon), R.string.drafts_only) {
            l(DraftFilter.DraftOnly)
        }
        builder.addMenu(MenuIcon(if (mDraftFilter == DraftFilter.PostHistoryOnly) TPIcons.checkIcon else TPIcons.listIcon), replaceToot(R.string.tweet_history_only)) {
            l(DraftFilter.PostHistoryOnly)
        }
        builder.setPositiveButton(com.fennoria.common.R.string.common_cancel)
        builder.show()
    }

    /**
     * indices are positions in the stored drafts, not on screen. They come sorted in ascending
     * order from showMultiChoiceAndDeleteMenu. Zero or one index uses the singular "item" text.
     * Cancel returns to the drafts menu.
     */
    private fun confirmRemoveDraft(drafts: Drafts, vararg indices: Int, l: (Drafts) -> Unit) { // 確認ダイアログ
        val builder = MyAlertDialog.Builder(mActivity)
        builder.setTitle(R.string.draft_remove_confirm_title)
        val message = SpannableStringBuilder()
        message.append(mActivity.getString(R.string.draft_remove_confirm_message))
        message.append("\n\n")
        if (indices.size <= 1) {
            message.append("(" + indices.size + " item)")
        } else {
            message.append("(" + indices.size + " items)")
        }
        builder.setMessage(message)
        builder.setPositiveButton(R.string.common_delete) { _, _ ->
            for (i in indices) {
                // Media files are removed before deleteAt, because the indices only point at the
                // right drafts while nothing has been removed yet.
                drafts[i].deleteAttachedMediaFiles(mActivity)
            }

            // 実体削除
            drafts.deleteAt(indices)

            // 保存
            repository.save(drafts)

            l(drafts)
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_cancel) { _, _ ->
            // 下書きメニューに戻る
            restartDraftsMenu()
        }
        builder.show()
    }

    /**
     * Clears and refills the same list, so an adapter already holding it shows the new rows after
     * notifyDataSetChanged. The walk runs from the last stored draft to the first. Pinned drafts
     * appear under every filter. AutoSave drafts appear only with history, and Draft-type drafts
     * appear only with drafts. Example: stored types [Draft, AutoSave, Pinned] under DraftOnly
     * give [(Pinned, 2), (Draft, 0)].
     */
    private fun createItemsFromDrafts(list: ArrayList<DraftWithOriginalIndex>, drafts: Drafts) {
        list.clear()

        // フィルタリング
        (drafts.size() - 1 downTo 0).forEach { i ->
            val draft = drafts[i]

            when (mDraftFilter) {
                DraftFilter.DraftAndPostHistory -> {
                    list.add(DraftWithOriginalIndex(draft, i))
                }
                DraftFilter.DraftOnly -> {
                    when (draft.type) {
                        Draft.Type.Pinned -> {
                            list.add(DraftWithOriginalIndex(draft, i))
                        }
                        Draft.Type.AutoSave -> {
                        }
                        Draft.Type.Draft -> {
                            list.add(DraftWithOriginalIndex(draft, i))
                        }
                    }
                }
                DraftFilter.PostHistoryOnly -> {
                    when (draft.type) {
                        Draft.Type.Pinned -> {
                            list.add(DraftWithOriginalIndex(draft, i))
                        }
                        Draft.Type.AutoSave -> {
                            list.add(DraftWithOriginalIndex(draft, i))
                        }
                        Draft.Type.Draft -> {
                        }
                    }
                }
            }
        }
    }

    private fun getTitleByFilter(): String {
        val titleRes = when (mDraftFilter) {
            DraftFilter.DraftAndPostHistory -> R.string.drafts_and_tweet_history
            DraftFilter.DraftOnly -> R.string.drafts_only
            DraftFilter.PostHistoryOnly -> R.string.tweet_history_only
        }
        return replaceToot(titleRes)
    }

    /**
     * Every title and history-related menu label is resolved through SSUtil with the activity's
     * edition type.
     */
    private fun replaceToot(res: Int): String {
        return SSUtil.replaceToMastodonIfZonePane(mActivity, res, mActivity.editionDetector.editionType)
    }

    private fun restartDraftsMenu() {
        // Posting to the main looper puts off the new menu until the current dialog click handler
        // has returned.
        Handler(Looper.getMainLooper()).post {
            showDraftsMenu()
        }
    }

    /**
     * integer is the screen position of a long-pressed row, and that row starts out checked.
     * Drafts are reloaded from the repository here, not taken from the caller.
     */
    private fun showMultiChoiceAndDeleteMenu(integer: Int? = null) {
        val activity = mActivity
        val builder = MyAlertDialog.Builder(activity)
        builder.setTitle(R.string.select_items_to_delete)
        val drafts = repository.load()
        if (drafts.size() == 0) {
            Toast.makeText(activity, R.string.no_drafts, Toast.LENGTH_SHORT).show()
            return
        }
        val list = ArrayList<DraftWithOriginalIndex>()
        createItemsFromDrafts(list, drafts)

        // Holds screen positions in list, not original indices; DraftAdapter gets the same set to
        // draw the check marks.
        val checkedSet = HashSet<Int>()  // アイテムのインデックスを記録

        integer?.let {
            // 長押しされた項目をチェック状態にする
            checkedSet.add(integer)
        }

        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val adapter = DraftAdapter(activity, list, inflater, mLoadedAccounts, presenter, checkedSet)
        builder.setAdapter(adapter, null)
        var dialog: MyAlertDialog? = null
        builder.setPositiveButton(R.string.common_delete) { _, _ ->
            // 確認
            if (checkedSet.size == 0) {
                // 下書きメニューに戻る
                restartDraftsMenu()

                // なにもしない
                return@setPositiveButton
            }

            // checkedIndices は表示順のインデックス
            // originalIndex は元データのインデックス

            // 削除対象の originalIndex を保持する配列を生成する
            val deleteTargetItems =
                list.filterIndexed { index, _ ->
                    checkedSet.contains(index)
                }
            // Turns checked screen positions into stored positions sorted ascending. Example: with
            // three drafts listed in reverse, checking rows 0 and 2 gives original indices 2 and
            // 0, sorted to [0, 2].
            val originalIndices = deleteTargetItems.map { draftWithOriginalIndex -> draftWithOriginalIndex.originalIndex }.sorted()

            logger.dd { "削除対象アイテム(raw index): " + checkedSet.joinToString(transform = {it.toString()}) }
            logger.dd { "削除対象アイテム(original index): " + deleteTargetItems.joinToString(transform = {it.originalIndex.toString()}) }

            // 削除確認ダイアログを表示
            confirmRemoveDraft(drafts, *originalIndices.toIntArray()) { updatedDrafts ->
                // メニューを閉じる
                dialog?.dismiss()

                // 下書きメニューの再表示
                when {
                    // When every draft was deleted, the menu is not reopened; showDraftsMenu would
                    // only show the no-drafts toast.
                    updatedDrafts.size() < 1 -> {
                        // 全削除完了
                        // 今回は再表示せず、そのまま閉じる
                    }
                    else -> {
                        // まだ残りあるので再表示
                        restartDraftsMenu()
                    }
                }
            }
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_cancel) { _, _ ->
            // 下書きメニューに戻る
            restartDraftsMenu()
        }
        // The dialog is built here, not shown from the builder, so the listView can get its click
        // listener. This also assigns the dialog variable that the delete callback dismisses.
        dialog = builder.create()

        val listView = dialog.listView
        // Each tap toggles the row's membership in checkedSet, and the adapter redraws from that
        // shared set.
        listView?.setOnItemClickListener { _, _, integer, _ ->
            if (integer >=0 && integer < drafts.size()) {

                if (checkedSet.contains(integer)) {
                    checkedSet.remove(integer)
                } else {
                    checkedSet.add(integer)
                }

                // チェック状態更新
                adapter.notifyDataSetChanged()
            }
        }
        dialog.show()
    }

    fun showDraftsMenu() {
        val activity = mActivity
        // Re-reading the saved filter here means a new presenter, such as the one made after
        // pinning, opens with the last chosen filter.
        mDraftFilter = TPConfig.draftFilter // 初期値読み出し
        val builder = MyAlertDialog.Builder(activity)
        builder.setTitle(getTitleByFilter())
        val drafts = repository.load()
        if (drafts.size() == 0) {
            Toast.makeText(activity, R.string.no_drafts, Toast.LENGTH_SHORT).show()
            return
        }
        val list = ArrayList<DraftWithOriginalIndex>()
        createItemsFromDrafts(list, drafts)

        // The dialog is built only after the accounts have loaded on the main dispatcher, because
        // DraftAdapter needs them.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            mLoadedAccounts =
                AccountLoader(logger, activity).loadAsync(serviceTypes = listOf(presenter.serviceType))
            logger.dd { "mLoadedAccounts.sizes[" + mLoadedAccounts.sizes + "]" }
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val adapter = DraftAdapter(activity, list, inflater, mLoadedAccounts, presenter, null)
            // A tap passes the stored drafts to presenter.addFormToDrafts and then restores the
            // chosen draft by its original index, not its screen position.
            builder.setAdapter(adapter) { _, i ->
                // 項目選択
                if (i >=0 && i < drafts.size()) {
                    // 復元
                    val originalIndex = list[i].originalIndex
                    presenter.addFormToDrafts(drafts)
                    presenter.restoreDraft(drafts, originalIndex)
                }
            }
            // The positive button serves as cancel, and the negative button opens the multi-select
            // delete dialog.
            builder.setPositiveButton(com.fennoria.common.R.string.common_cancel, null)
            builder.setNegativeButton(R.string.draft_remove) { _, _ ->
                // マルチ選択メニューを表示して削除
                showMultiChoiceAndDeleteMenu()
            }
            val dialog = builder.create()

            val listView = dialog.listView
            // A long press opens the delete dialog with that row already checked, then closes this
            // menu.
            listView?.setOnItemLongClickListener { _, _, integer, _ ->
                // 長押し
                if (integer >=0 && integer < drafts.size()) {
                    showMultiChoiceAndDeleteMenu(integer)

                    dialog.dismiss()
                }
                true // 後続イベントを処理しないようにtrueを返す
            }

            // Pin toggling acts on this menu's drafts by original index. The menu is then rebuilt
            // by a new presenter, which reloads the drafts from the repository and rereads the
            // filter.
            presenter.onPinButtonClicked = { index ->
                // ピン状態の反転
                logger.dd { "index[" + index.originalIndex + "]" }

                // トグル処理
                DraftsDelegate(activity, logger, repository)
                    .pinOrUnpinDraft(drafts, index.originalIndex)

                // 閉じて開く
                dialog.dismiss()
                ShowDraftListPresenter(mActivity, presenter, repository)
                    .showDraftsMenu()
            }

            // The builder never sets a neutral button, so after show it is made visible here and
            // given a filter icon and label.
            dialog.show()

            // フィルタボタン設定
            val neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
            neutralButton.visibility = View.VISIBLE
            val sb = SpannableStringBuilder()
            sb.appendWith(" ")
                .drawable(
                    TPImageUtil.createDrawable(
                        activity,
                        TPIcons.filter.icon, TPColor.ICON_DEFAULT_COLOR, 0.7f, null
                    )
                    , 0f
                )
            sb.append(activity.getString(R.string.filter))
            neutralButton.text = sb
            // A filter choice updates and saves mDraftFilter, retitles the dialog, and refills
            // list from the drafts already loaded. The drafts are not reloaded from the
            // repository.
            neutralButton.setOnClickListener {
                chooseFilterDialog { filter ->
                    // ここで保存して再表示
                    mDraftFilter = filter
                    TPConfig.saveDraftFilter(mDraftFilter)  // デフォルトに保存

                    // タイトル更新
                    val titleView = dialog.titleView
                    // If the title view is not a TextView, the title stays as it was.
                    val t = titleView as? TextView
                    t?.text = getTitleByFilter()

                    // リスト再構築
                    createItemsFromDrafts(list, drafts)

                    // notify
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }
}
