/*
 * Shows a dialog that lists stored event log entries one page at a time, with a filter button, a
 * tap action and a long-press menu for each entry. show() starts showDialog on tp's lifecycle
 * scope. showDialog loads the first page into the shared events list and loads account icons into
 * accountDrawableMap while a progress dialog is up, then builds a list dialog whose adapter reads
 * both collections in place. Taps go through openEventLog, a trailing Pager row loads the next
 * page, and the filter button saves a new hidden-type set and reloads from offset 0. Because the
 * adapter holds the same list, each change to events is followed by notifyDataSetChanged.
 */
package com.fennoria.main.event_log

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.fennoria.FennoRia
import com.fennoria.common.R as CommonResources
import com.fennoria.core.event_log.EventLogAdapterUtil
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.AutoUpdaterErrorResult
import com.fennoria.domain.EditionType
import com.fennoria.domain.EventLog
import com.fennoria.domain.IconSize
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.main.R as MainResourceIds
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.shared_core.shortTitle
import com.fennoria.shared_core.util.AccountIconLoader
import com.fennoria.shared_core.util.AccountLoader
import com.fennoria.shared_core.util.TPImageUtil
import com.fennoria.shared_core.util.TabAutoUpdaterUtil
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.ProgressDialogSupport
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.koin.core.component.KoinComponent

/**
 * Takes the app object tp, which is used as the Context for dialogs, toasts and activity starts
 * and also supplies the logger, data store, view model and lifecycle scope.
 */
class ShowEventLogPresenter(private val tp: FennoRia) : KoinComponent {
    /**
     * Lazy, so the data store is only read from tp the first time a load or delete runs.
     */
    private val eventLogDataStore by lazy { tp.eventLogDataStore }
    /**
     * Assigned in showDialog before the list dialog exists. confirmDelete reads it and can only be
     * reached from that dialog's long-press menu, so it is always set by then. Accounts whose icon
     * is missing get no dialog icon.
     */
    private lateinit var accountDrawableMap: HashMap<AccountId, Drawable>
    private val logger = tp.logger
    /**
     * The same list object is passed to EventLogAdapter, so it must be changed in place. It holds
     * entry rows followed by at most one Pager row at the end.
     */
    private val events = arrayListOf<EventLogListItem>()

    companion object {
        // Sets the default page size and how many more rows each Pager tap asks for.
        private const val ONE_PAGE_COUNT = 50
    }

    /**
     * Pager rows carry a null eventLog and EventLog rows carry a non-null one. The click handlers
     * rely on this when they use !!.
     */
    data class EventLogListItem(val type: Type, val eventLog: EventLog?) {
        enum class Type {
            EventLog, Pager
        }
    }

    /**
     * Builds a multi-choice dialog of event types in which a checked type is shown. OK turns every
     * unchecked type into the hidden set and passes it to callback. Closing the dialog any other
     * way never calls callback.
     */
    private fun chooseFilterDialog(callback: (HiddenEventLogTypes) -> Unit) {
        val dialogBuilder = AlertDialog.Builder(tp)
        dialogBuilder.setIcon(
            TPImageUtil.createDrawable(
                tp,
                TPIcons.filter.icon,
                TPColor.ICON_DEFAULT_COLOR,
                0.5f,
                null
            )
        )
        dialogBuilder.setTitle(PublicResourceIds.string.filter)

        val hiddenTypes = HiddenEventLogTypes.load()
        logger.dd { "hiddenTypes: [${hiddenTypes.set}]" }

        // 全種類のリストを作成
        val eventLogTypeList: List<EventLog.EventType> =
            EventLog.EventType.entries.filter { it != EventLog.EventType.Unknown }
                .filter { TkConfig.debugMode || it.level != EventLog.Level.Debug }
                .filter {
                    // Types removed here never get a row, so they can never be added to
                    // newHiddenTypes. Saving from this dialog therefore drops any of them that
                    // were hidden before.
                    when (tp.viewModel.editionType) {
                        // Full editions list every type. Light and ついぺんリサーチ leave out the types
                        // listed below, and たいぺん and ぞーぺん leave out the tweet-related types.
                        EditionType.FullFree,
                        EditionType.FullPremium,
                        EditionType.FullKindle -> true
                        EditionType.Light,
                        EditionType.ついぺんリサーチ -> when (it) {
                            EventLog.EventType.NewTootsOrNotes,
                            EventLog.EventType.NoNewTootsOrNotes,
                            EventLog.EventType.NewBsPosts,
                            EventLog.EventType.NoNewBsPosts,
                            EventLog.EventType.NewTootsOrNotesFailed,
                            EventLog.EventType.NewBsPostsFailed,
                            EventLog.EventType.TootComposeSuccess,
                            EventLog.EventType.TootComposeFailed,
                            EventLog.EventType.TweetComposeSuccess,
                            EventLog.EventType.TweetComposeFailed,
                            EventLog.EventType.NewReply,
                            EventLog.EventType.NoNewReply,
                            EventLog.EventType.NewMessage,
                            EventLog.EventType.NoNewMessage -> false
                            else -> true
                        }
                        EditionType.たいぺん,
                        EditionType.ぞーぺん -> when (it) {
                            EventLog.EventType.TweetComposeSuccess,
                            EventLog.EventType.TweetComposeFailed,
                            EventLog.EventType.NewTweets,
                            EventLog.EventType.NoNewTweets,
                            EventLog.EventType.NewTweetsFailed -> false
                            else -> true
                        }
                    }
                }.toList()
        // 一行表示用に整形
        val viewTextArray = eventLogTypeList.map {
            // Each row is the level label, a half-size space and the type's message, rendered with
            // empty message text at 0.9 size.
            SpannableStringBuilder().also { span ->
                EventLogAdapterUtil.apply {
                    appendLevelLabel(span, it.level, tp)
                    span.appendWith(" ").relativeSize(0.5f)
                    span.appendWith(
                        typeToMessage(it, "", tp)
                    ).relativeSize(0.9f)
                }
            }
        }.toTypedArray<CharSequence>()

        // 表示状態のチェック状態を取得
        val checks = BooleanArray(viewTextArray.size) {
            val type = eventLogTypeList[it]
            !hiddenTypes.set.contains(type)
        }

        // The builder keeps this checks array and flips its entries as the user toggles rows. That
        // is why the listener can stay empty and the OK handler can read the current state
        // straight from checks.
        dialogBuilder.setMultiChoiceItems(viewTextArray, checks) { _, _, _ ->
        }

        dialogBuilder.setPositiveButton(CommonResources.string.common_ok) { _, _ ->
            logger.dd { "checks: ${checks.joinToString { it.toString() }}" }

            // 結果からフィルタを生成
            val newHiddenTypes = hashSetOf<EventLog.EventType>()
            // Example: types [A, B, C] with checks [true, false, true] gives the hidden set {B}.
            checks.forEachIndexed { index, b ->
                if (!b) {
                    // 非表示ならhiddenTypesに追加
                    newHiddenTypes.add(eventLogTypeList[index])
                }
            }

            logger.dd { "hiddenTypes: $newHiddenTypes" }
            // 保存も合わせて行う
            callback.invoke(HiddenEventLogTypes(newHiddenTypes))
        }
        dialogBuilder.show()
    }

    /**
     * Shows a yes/cancel confirmation using the entry's account icon when one was loaded. onOK
     * runs only on yes; cancel does nothing.
     */
    private fun confirmDelete(eventLog: EventLog, onOK: () -> Unit) {
        val dialogBuilder = tp.createIconAlertDialogBuilderFromIconProvider()
        val icon = accountDrawableMap[eventLog.accountId]
        icon?.let {
            dialogBuilder.setIcon(it)
        }
        dialogBuilder.setTitle(PublicResourceIds.string.event_log_delete_confirm_title)
        dialogBuilder.setMessage(PublicResourceIds.string.event_log_delete_confirm_message)
        dialogBuilder.setPositiveButton(CommonResources.string.common_yes) {
            onOK()
        }
        dialogBuilder.setNegativeButton(CommonResources.string.common_cancel)
        dialogBuilder.show()
    }

    /**
     * Reads the saved hidden set on every call and asks the store for up to limit entries from
     * offset that are not of a hidden type. Offset 0 replaces the list, and any other offset
     * appends to it.
     */
    private fun loadEventItemsWithFilter(
        limit: Int = ONE_PAGE_COUNT,
        offset: Int = 0,
    ) {
        // Copied into a mutable set so the Debug types can be added without changing the saved
        // filter.
        val hiddenTypeSet = HiddenEventLogTypes.load().set.toMutableSet()
        // デバッグモードでなければデバッグタイプは表示しない
        if (!TkConfig.debugMode) {
            hiddenTypeSet.addAll(
                EventLog.EventType.entries.filter { it.level == EventLog.Level.Debug }
            )
        }

        // If the load fails, the error is logged and a toast is shown, and events is left exactly
        // as it was. A pending Pager tap that already removed its row then leaves no pager behind.
        val eventLogList = try {
            eventLogDataStore.load(
                limit,
                offset,
                hiddenTypeSet
            )
        } catch (e: Throwable) {
            logger.ee(e)
            Toast.makeText(tp, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            return
        }

        if (offset == 0) {
            this@ShowEventLogPresenter.events.clear()
        }
        this@ShowEventLogPresenter.events.addAll(
            eventLogList.map {
                EventLogListItem(EventLogListItem.Type.EventLog, it)
            }
        )

        // 前回一杯分の結果が取れた可能性がある場合はページャを継ぎ足す
        if (eventLogList.size == limit && offset + limit < 10000) {
            this@ShowEventLogPresenter.events.add(EventLogListItem(EventLogListItem.Type.Pager, null))
        }
    }

    /**
     * Failed auto-update entries show their error details, auto-update result entries open the
     * home view filtered to their tabs, and every other type falls back to the entry's URL.
     */
    private fun openEventLog(eventLog: EventLog) {
        when (eventLog.type) {
            EventLog.EventType.NewTweetsFailed,
            EventLog.EventType.NewTootsOrNotesFailed,
            EventLog.EventType.NewBsPostsFailed -> {
                showNewTweetsFailedStackTraceMessageDialog(eventLog)
            }
            EventLog.EventType.NewTweets,
            EventLog.EventType.NoNewTweets,
            EventLog.EventType.NewTootsOrNotes,
            EventLog.EventType.NoNewTootsOrNotes,
            EventLog.EventType.NewBsPosts,
            EventLog.EventType.NoNewBsPosts -> {
                openFilteredHomeForNewTweets(eventLog)
            }
            else -> {
                openUrl(eventLog)
            }
        }
    }

    /**
     * For auto-update entries, message holds a JSON array of fetch results. The tab IDs are taken
     * from every result and the account from the first one. If nothing can be parsed, a toast is
     * shown and nothing opens.
     */
    private fun openFilteredHomeForNewTweets(eventLog: EventLog) {
        // tabIds と accountIdWIN を復元する
        val fetchResultList =
            TabAutoUpdaterUtil.jsonArrayTextToFetchResults(eventLog.message)
        if (fetchResultList.isEmpty()) {
            Toast.makeText(
                tp,
                "Cannot restore message",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        val tabIds = fetchResultList.map { it.tabId }
        val accountIdWIN = fetchResultList.firstOrNull()?.accountIdWIN
            ?: return

        logger.dd { "tabIds[" + tabIds.joinToString { it.toString() } + "], accountIdWIN[$accountIdWIN]" }
        // 指定タブでホームタブを開く
        LaunchMstMainActivityPresenter(
            tp,
            accountIdWIN
        ).launchFilteredHome(tabIds.map { it.value.toString() }.toTypedArray())
    }

    /**
     * An empty URL does nothing. A status URL opens either through the official app with
     * confirmation or in-app by status ID, depending on the edition. Any other URL opens in the
     * external browser.
     */
    private fun openUrl(eventLog: EventLog) {
        val url = eventLog.url
        if (url.isEmpty()) {
            return
        }

        // twitter.com のステータス
        val statusId = TwitterUrlUtil.extractStatusIdFromStatusUrl(url)
        if (statusId != null) {
            if (tp.viewModel.isSearchEditionOrUserTimelineRestricted()) {
                // 検索版・制限版は公式アプリに飛ばす
                OpenOfficialAppPresenter(tp, tp.logger).openTwitterAppWithConfirm(url)
            } else {
                // 通常版はその場で表示する
                LaunchTwMainActivityPresenter(tp, eventLog.accountId).showStatus(
                    statusId.toLong()
                )
            }
        } else {
            tp.openExternalBrowser(url)
        }
    }

    @SuppressLint("InflateParams")
    private suspend fun showDialog() {
        val progressDialog = ProgressDialogSupport()
        progressDialog.showHorizontal(tp, "Loading events...", 100)

        try {
            // イベントログを読み込む
            loadEventItemsWithFilter()

            // アカウント情報を読み込む
            val (accounts) = AccountLoader(logger, tp).loadAsync(
                serviceTypes = ServiceType.All
            )
            logger.dd { "account loaded" }

            // アカウントアイコンを読み込む
            accountDrawableMap = HashMap(accounts.size)
            progressDialog.setMessage("Loading accounts...")
            // Icons are loaded one account at a time on the IO dispatcher. Each progress update
            // switches to Main because the progress dialog is a view.
            withContext(Dispatchers.IO) {
                val accountIconSizeInDialog = IconSize(24).toPixel(tp)
                accounts.forEachIndexed { index, account ->
                    withContext(Dispatchers.Main) {
                        progressDialog.setProgressMax(index, accounts.size)
                    }
                    val drawable = AccountIconLoader(tp, logger)
                        .loadAccountIconDrawableWithRoundedAsync(
                            account.accountIdWIN,
                            account.screenNameWIN,
                            account.serviceType,
                            accountIconSizeInDialog
                        )
                    accountDrawableMap[account.accountId] = drawable
                }
            }
        } finally {
            progressDialog.close()
        }
        logger.dd { "account icon loaded" }

        val dialogBuilder = AlertDialog.Builder(tp)

        // カスタムタイトル
        val li = tp.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with a null root because the dialog takes ownership of the title view.
        val customView = li.inflate(MainResourceIds.layout.layout_event_log_dialog_title, null)
        customView.findViewById<ImageView>(MainResourceIds.id.info_icon)!!.setOnClickListener {
            showInfoMessage()
        }
        dialogBuilder.setCustomTitle(customView)

        // ログ項目
        val adapter = EventLogAdapter(tp, events, li, logger, accountDrawableMap)
        // The builder needs a listener to show the adapter, but after create() the list view's
        // item listener is replaced below. Otherwise a tap would go through the builder's handler,
        // which closes the dialog, and the Pager row could not load more in place.
        dialogBuilder.setAdapter(adapter) { _, _ ->
            // クリックイベントはオーバーライド後のリスナで処理する
        }

        // OKボタン押下時
        dialogBuilder.setPositiveButton(CommonResources.string.common_ok) { _, _ ->
            // 何もしない
        }

        val dialog = dialogBuilder.create()

        // クリックイベントはここでオーバーライドする
        dialog.listView?.setOnItemClickListener { _, _, position, _ ->
            if (position in 0 until events.size) {
                val item = events[position]
                when (item.type) {
                    // After the Pager row is removed, events.size equals the number of entries
                    // already shown, and that number becomes the next offset. Example: 50 entries
                    // plus a pager leads to a load at offset 50. Deletes remove the entry from
                    // both the store and events, so this count stays in line with the store's
                    // offsets.
                    EventLogListItem.Type.Pager -> {
                        events.removeAt(position)
                        adapter.notifyDataSetChanged()
                        loadEventItemsWithFilter(ONE_PAGE_COUNT, events.size)
                        adapter.notifyDataSetChanged()
                    }
                    EventLogListItem.Type.EventLog -> {
                        openEventLog(item.eventLog!!)
                    }
                }
            }
        }

        // Returning true consumes the long press, so the item click listener does not also fire.
        dialog.listView?.setOnItemLongClickListener { _, _, position, _ ->
            if (position in 0 until events.size) {
                val item = events[position]
                when (item.type) {
                    EventLogListItem.Type.Pager -> {

                    }
                    EventLogListItem.Type.EventLog -> {
                        showLongClickMenu(item.eventLog!!, position, dialog, adapter)
                    }
                }
            }
            true
        }

        dialog.show()

        // フィルタボタンとして使う中立ボタンを取得
        val normalButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)

        // ボタンを表示
        normalButton.visibility = View.VISIBLE
        // フィルタアイコン付きのラベルを設定
        normalButton.text = SpannableStringBuilder().also { span ->
            span.appendWith(" ").drawable(
                TPImageUtil.createDrawable(
                    tp,
                    TPIcons.filter.icon,
                    TPColor.ICON_DEFAULT_COLOR,
                    0.7f,
                    null
                ), 0f
            )
            span.append(tp.getString(PublicResourceIds.string.filter))
        }

        // The listener is set straight on the button view, so pressing Filter keeps the event
        // dialog open. Saving a new filter reloads from offset 0, which clears events and brings
        // back a fresh first page.
        normalButton.setOnClickListener {
            chooseFilterDialog { newHiddenTypes ->
                newHiddenTypes.save()

                loadEventItemsWithFilter()
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Shows the fixed information text from the custom title's info icon.
     */
    private fun showInfoMessage() {
        logger.dd { "show info" }
        val dialogBuilder = tp.createIconAlertDialogBuilderFromIconProvider()
        dialogBuilder.setMessage(PublicResourceIds.string.event_log_information)
        dialogBuilder.setPositiveButton(CommonResources.string.common_ok)
        dialogBuilder.show()
    }

    /**
     * Titles the menu with the entry's level and message, adds an open action that depends on the
     * type, and adds a waterfall-chart action for auto-update entries that have timing data. The
     * delete action is always added.
     */
    private fun showLongClickMenu(
        eventLog: EventLog,
        position: Int,
        dialog: AlertDialog,
        adapter: EventLogAdapter
    ) {
        val dialogBuilder = tp.createIconAlertDialogBuilderFromIconProvider()
        // タイトルにログの種別を設定
        val builder = SpannableStringBuilder().also {
            EventLogAdapterUtil.apply {
                appendLevelLabel(it, eventLog.level, tp)
                it.appendWith(" ").relativeSize(0.5f)
                it.append(typeToMessage(eventLog.type, eventLog.message, tp))
            }
        }
        dialogBuilder.setTitle(builder)

        when (eventLog.type) {
            EventLog.EventType.NewTweetsFailed,
            EventLog.EventType.NewTootsOrNotesFailed,
            EventLog.EventType.NewBsPostsFailed -> {
                // 更新失敗の場合、エラーメッセージダイアログを表示するメニューを足す
                dialogBuilder.addMenu(
                    MenuIcon(TPIcons.debugInfo),
                    PublicResourceIds.string.browser_long_click_menu_open
                ) {
                    showNewTweetsFailedStackTraceMessageDialog(eventLog)
                }
            }
            EventLog.EventType.NewTweets,
            EventLog.EventType.NoNewTweets,
            EventLog.EventType.NewTootsOrNotes,
            EventLog.EventType.NoNewTootsOrNotes,
            EventLog.EventType.NewBsPosts,
            EventLog.EventType.NoNewBsPosts -> {
                // 自動更新の場合、指定タブで開くメニューを足す
                dialogBuilder.addMenu(
                    MenuIcon(TPIcons.publicList),
                    PublicResourceIds.string.browser_long_click_menu_open
                ) {
                    openFilteredHomeForNewTweets(eventLog)
                }
            }
            EventLog.EventType.TootComposeSuccess,
            EventLog.EventType.TootComposeFailed,
            EventLog.EventType.NoteComposeSuccess,
            EventLog.EventType.NoteComposeFailed,
            EventLog.EventType.BsPostComposeSuccess,
            EventLog.EventType.BsPostComposeFailed -> {
                // The compose-result types get an open action only when the entry has a URL. That
                // action goes through openEventLog, which falls through to openUrl for these
                // types.
                if (eventLog.url.isNotEmpty()) {
                    dialogBuilder.addMenu(
                        MenuIcon(TPIcons.debugInfo),
                        PublicResourceIds.string.browser_long_click_menu_open
                    ) {
                        openEventLog(eventLog)
                    }
                }
            }
            EventLog.EventType.TweetComposeSuccess,
            EventLog.EventType.TweetComposeFailed,
            EventLog.EventType.NewReply,
            EventLog.EventType.NoNewReply,
            EventLog.EventType.NewMessage,
            EventLog.EventType.NoNewMessage,
            EventLog.EventType.Unknown -> {
                if (eventLog.url.isNotEmpty()) {
                    dialogBuilder.addMenu(
                        MenuIcon(TPIcons.twitter),
                        PublicResourceIds.string.browser_long_click_menu_open
                    ) {
                        openEventLog(eventLog)
                    }
                }
            }
        }

        when (eventLog.type) {
            EventLog.EventType.NewTweets,
            EventLog.EventType.NoNewTweets,
            EventLog.EventType.NewTootsOrNotes,
            EventLog.EventType.NoNewTootsOrNotes,
            EventLog.EventType.NewBsPosts,
            EventLog.EventType.NoNewBsPosts -> {
                // 自動更新の場合、ネットワークウォーターフォールチャートを表示するメニューを追加
                // ただし過去に戻って表示する場合、ネットワーク情報が失われている可能性もあるので、その場合は表示しない
                val fetchResultList =
                    TabAutoUpdaterUtil.jsonArrayTextToFetchResults(eventLog.message)
                // A fetchStartedAt of zero is taken to mean that no network timing was recorded,
                // so the chart action is left out.
                val canShowWaterfall = fetchResultList.isNotEmpty() && fetchResultList.first().fetchStartedAt != 0L
                if (canShowWaterfall) {
                    dialogBuilder.addMenu(
                        MenuIcon(TPIcons.waterfallChart),
                        "Network Waterfall Chart"
                    ) {
                        showNetworkWaterfallChart(eventLog.createdAt)
                    }
                }
            }
            else -> {
                // ignore
            }
        }

        // 削除メニューを追加
        dialogBuilder.addMenu(
            MenuIcon(TPIcons.delete),
            PublicResourceIds.string.draft_remove
        ) {
            // Deletes from the store first and then removes the row at position, which was
            // captured when the long press happened. The dialog closes only when events becomes
            // empty. A list holding just a Pager row is not empty, so the dialog stays open.
            confirmDelete(eventLog) {
                eventLogDataStore.delete(eventLog.id)
                this.events.removeAt(position)
                if (this.events.isEmpty()) {
                    dialog.dismiss()
                } else {
                    adapter.notifyDataSetChanged()
                }
            }
        }
        dialogBuilder.setPositiveButton(CommonResources.string.common_cancel)
        dialogBuilder.show()
    }

    /**
     * The chart activity gets the entry's createdAt as its only key.
     */
    private fun showNetworkWaterfallChart(createdAt: Long) {
        // ネットワークのwaterfall チャートを表示する
        tp.startActivity(
            tp.activityProvider.createNetworkWaterfallChartActivity(tp, createdAt)
        )
    }

    /**
     * A message starting with "[" is parsed as a JSON array of error results. Each result adds a
     * title line at 0.8 size, showing its short title, error text and elapsed milliseconds, and
     * then its stack trace at 0.6 size. A blank line separates one result from the next.
     */
    private fun showNewTweetsFailedStackTraceMessageDialog(eventLog: EventLog) {
        val dialogBuilder = tp.createIconAlertDialogBuilderFromIconProvider()
        dialogBuilder.setTitle(PublicResourceIds.string.event_log_message_new_tweets_failed)

        // 本文 = エラーメッセージとスタックトレース
        val message = SpannableStringBuilder()
        val messageText = eventLog.message
        if (messageText.startsWith("[")) {
            // JSON
            try {
                val arrayAll = JSONArray(messageText)
                for (index in 0 until arrayAll.length()) {
                    if (index >= 1) {
                        message.append("\n")
                    }
                    val paramsJson = arrayAll.getJSONObject(index)
                    val errorResult = AutoUpdaterErrorResult.fromJson(paramsJson)
                    message.appendWith(
                        "${errorResult.shortTitle}: ${errorResult.errorMessage} (${errorResult.elapsedMillis}ms)\n"
                    ).relativeSize(0.8f)
                    message.appendWith(errorResult.stackTrace).relativeSize(0.6f)
                }
            } catch (e: JSONException) {
                // A parse error is logged, and the dialog still shows whatever results were
                // appended before the bad element.
                logger.ee(e)
            }
        } else {
            // テキスト
            if (messageText.isNotEmpty()) {
                message.append(messageText)
            }
        }

        dialogBuilder.setMessage(message)

        dialogBuilder.setPositiveButton(CommonResources.string.common_ok)
        dialogBuilder.show()
    }

    /**
     * Public entry point. The dialog work runs on tp's lifecycle scope, so the coroutine is
     * cancelled along with that lifecycle.
     */
    fun show() {
        tp.lifecycleScope.launch {
            showDialog()
        }
    }
}
