/*
 * Runs the screen for writing a Misskey note. onCreate resolves the instance and acting account
 * from the intent extras, fills mReplyData with the note's options, and wires every button and
 * menu to that shared state. Events from composeViewModel.effect come back through executeEffect:
 * a submit effect hands off to NoteStartPresenter, and a title effect recomputes the action bar
 * text. mScreenNameWIN selects the acting account, and myAccountIdWIN is looked up from it again
 * on every read. mStatusList holds the reply chain shown above the editor, and
 * setupReplyStatusList rebuilds it.
 */
package com.fennoria.compose_mky

import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.common.util.PrefUtil
import com.fennoria.compose.ComposeActivityBase
import com.fennoria.compose.ComposeActivityViewModel.Effect
import com.fennoria.compose.LoadAccountIconForActionBarPresenter
import com.fennoria.compose.draft.ShowDraftListPresenter
import com.fennoria.compose.presenter.ComposeDelegate
import com.fennoria.compose.presenter.SwitchToAnotherServiceAccountPresenter
import com.fennoria.compose.usecase.FileAttachDelegate
import com.fennoria.compose_fediverse.databinding.ActivityTootNoteComposeBinding
import com.fennoria.compose_mky.draft.NoteDraftPresenter
import com.fennoria.compose_mky.draft.NoteDraftRepository
import com.fennoria.compose_mky.model.NoteReplyData
import com.fennoria.compose_mky.presenter.NoteStartPresenter
import com.fennoria.compose_mky.presenter.ShowLinkToOtherNoteMenuPresenter
import com.fennoria.compose_mst.presenter.EditFileDownloader
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.core_fediverse.MkyServerCompatChecker
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.core_fediverse.loadMkyServerInfoFromFile
import com.fennoria.core_fediverse.repository.MkyNoteRepository
import com.fennoria.core_fediverse.toMstVisibility
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.core_fediverse.util.MkyTextCounter
import com.fennoria.core_fediverse.util.SharedMkyUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.FuncColor
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain_fediverse.MkyVisibilityType
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawable
import com.fennoria.public_resource.R
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.CS
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.TPIcons2
import com.fennoria.shared_core.presenter.ShowExceptionMessagePresenter
import com.fennoria.shared_core.repository.InitialVisibilityRepository
import com.fennoria.shared_core.theme.load
import com.fennoria.shared_core.util.AccountLoader
import com.fennoria.shared_core.util.FontUtil
import com.fennoria.shared_core.util.SSUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.shared_core.util.getAccountAliasOrScreenName
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import misskey4j.entity.Meta
import java.util.LinkedList
import com.fennoria.common.R as CommonR
import com.fennoria.compose.R as ComposeR
import com.fennoria.shared_core.R as CompR

/**
 * Subclass of ComposeActivityBase that supplies the Misskey-specific pieces: composeDelegate,
 * draftPresenter, the length limit, the title, account switching and the reply list.
 */
class NoteComposeActivity : ComposeActivityBase() {

    /**
     * Assigned in onCreate before anything else reads it. The lazy mFileAttachDelegate reads
     * binding.LinearLayoutForPicture, so neither delegate may be touched before the layout is
     * inflated.
     */
    lateinit var binding: ActivityTootNoteComposeBinding

    /**
     * Lazy, so it is created on first use inside onCreate, after binding exists. By then
     * applicationDetailsSettingsLauncher has also been initialised during construction. The
     * numeric arguments are passed through unchanged.
     */
    internal val mFileAttachDelegate by lazy {
        FileAttachDelegate(
            this,
            4,
            512,
            logger,
            applicationDetailsSettingsLauncher,
            binding.LinearLayoutForPicture,
            4
        )
    }

    /**
     * Shares the same mFileAttachDelegate instance, so the picture buttons and the attached-file
     * count refer to one list of attachments.
     */
    override val composeDelegate by lazy { ComposeDelegate(this, logger, mFileAttachDelegate) }

    /**
     * Built eagerly during construction with this activity; the draft list dialog and the
     * restoreDraft call in onCreate both use this one instance.
     */
    override val draftPresenter = NoteDraftPresenter(this)

    /**
     * Single holder of the note options: visibility, localOnly, sensitive, spoiler, reply, quote
     * and channel. It is filled from extras in onCreate, toggled by the buttons, and carried
     * across recreation through onSaveInstanceState and onRestoreInstanceState.
     */
    val mReplyData = NoteReplyData()

    //   マイアカウント＝常に＝動作アカウント
    var mScreenNameWIN: ScreenNameWIN = ScreenNameWIN.of("", "")
    /**
     * null means there is no reply area, either because there is no reply target or because the
     * lookup failed. Non-null holds the reply target first, followed by its ancestors. Only
     * setupReplyStatusList replaces it.
     */
    private var mStatusList: LinkedList<ListData>? = null

    /**
     * Computed once, on the first read of serverNoteLengthLimit, from the instance of the account
     * that is acting at that moment. If getServerInfo fails, the checker receives null.
     */
    private val serverCompatChecker by lazy { MkyServerCompatChecker(logger, getServerInfo()) }
    /**
     * Asked from the checker on every read; updateTitleIn reads it twice per title update.
     */
    val serverNoteLengthLimit: Int
        get() = serverCompatChecker.getMaxNoteTextLength()

    //---------------------------------------------------------------------------------------
    // 入力内容があるかどうか
    //---------------------------------------------------------------------------------------
    override val isInitialInputState: Boolean
        get() {
            // Spoiler text only counts while the spoiler is enabled. For example, spoiler disabled
            // with "abc" in its field, an empty body and 0 attachments still gives true.
            if (mReplyData.spoilerEnabled && binding.spoilerEdit.text.isNotEmpty()) {
                return false
            }

            val text = binding.bodyEdit.text.toString()
            return text.isEmpty() && mFileAttachDelegate.attachedFileCount == 0
        }

    /**
     * Called when attachments change. The sensitive button is shown only with at least one
     * attachment, so its visibility must be recomputed here.
     */
    override fun onChangedSelectedPicture() {
        // 添付画像の更新＆センシティブボタンの状態更新
        composeDelegate.updateAttachedImageAreaVisibility(binding.LinearLayoutForPicture)
        updateSensitiveButton()
    }

    /**
     * Order matters: inflate, delegate setup, the action bar, then the extras. Views and buttons
     * are wired after the account is known, and only then are the title, draft and attachments
     * applied.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sharedUtilProvider.setupApplicationConfig(this, logger)

        Theme.currentTheme.load()
        sharedUtilProvider.setThemeWithStatusBar(this, ThemeType.WithToolbar)
        SharedUtil.setRequestedOrientation(this)

        binding = ActivityTootNoteComposeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        logger.ii("start")

        composeDelegate.onCreate()

        setSupportActionBar(binding.toolbar1)

        // Passes the saved bundle through, which is null on a fresh start, so attachments chosen
        // before recreation come back.
        mFileAttachDelegate.onRestoreInstanceState(savedInstanceState)

        // Defaults used when the intent has no extras: the default account id, no draft to restore
        // (-1) and no error message.
        var errorMessage: CharSequence? = null
        var restoreDraftKey : Long = -1
        var accountIdWIN = AccountIdWIN.DEFAULT
        // With no extras this whole block is skipped. accountIdWIN then stays DEFAULT and is
        // resolved only by the repository lookup below.
        intent.extras?.let { extraBundle ->
            // region instanceName
            val instanceName = extraBundle.getString("INSTANCE_NAME", "") ?: ""
            // A missing or empty INSTANCE_NAME ends the activity. The return inside the inline let
            // leaves onCreate itself.
            if (instanceName.isEmpty()) {
                Toast.makeText(this, "need INSTANCE_NAME", Toast.LENGTH_SHORT).show()
                finish()
                return
            }
            logger.dd("instanceNameRaw[$instanceName]")

            // region accountIdWIN
            accountIdWIN = extraBundle.getString("ACCOUNT_ID")
                ?.let { AccountIdWIN.of(it, instanceName) }
                ?: AccountIdWIN.of("-1", instanceName)
            // A missing ACCOUNT_ID becomes "-1". When the id reports itself as default, the
            // current or first Misskey account from AccountLoader is used instead; with no Misskey
            // account at all the activity finishes.
            if (accountIdWIN.isDefaultAccountId) {
                val mainAccountIdWIN = AccountLoader(logger, this).currentOrFirstMisskeyAccount?.accountIdWIN
                if (mainAccountIdWIN == null) {
                    Toast.makeText(this, "need mainAccount of misskey", Toast.LENGTH_SHORT).show()
                    finish()
                    return
                }
                accountIdWIN = mainAccountIdWIN
            }
            logger.dd("accountIdWIN[$accountIdWIN]")

            // MkyVisibilityType と InitialVisibilityLocalOnly を読み込む
            val initialVisibility = InitialVisibilityRepository.getInstance().load()
                ?.firstOrNull { it.accountIdWIN == accountIdWIN }
            // Takes the first saved entry for this exact account. With no entry, visibility falls
            // back to Public and localOnly to false before both are handed to mReplyData.
            val initialVisibilityRaw = initialVisibility?.initialVisibility
                ?: MkyVisibilityType.Public.rawValue
            val mkyVisibilityType = MkyVisibilityType.fromValue(initialVisibilityRaw)
            val initialVisibilityLocalOnly = initialVisibility?.initialVisibilityLocalOnly ?: false
            mReplyData.loadFromExtras(extraBundle, mkyVisibilityType, initialVisibilityLocalOnly)

            // region notification
            if (extraBundle.getBoolean("FROM_NOTIFICATION", false)) {
                // 通知から起動された場合
                val notificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(1)    // 通知をクリア
            }

            // 下書き復元用のキー
            restoreDraftKey = extraBundle.getLong("RESTORE_DRAFT_KEY", -1)

            // エラーメッセージ
            errorMessage = extraBundle.getCharSequence("ERROR_MESSAGE")
        }
        logger.dd("errorMessage[$errorMessage]")

        // The screen name comes from the repository, not from the extras. If no stored account
        // matches, the run block shows a toast, finishes, and returns out of onCreate.
        val account = accountRepository.getAccountByAccountId(accountIdWIN)
        mScreenNameWIN = account?.screenNameWIN
            ?: run {
                // あるはずなので無いときは異常事態
                Toast.makeText(this, "Please log-in first", Toast.LENGTH_SHORT).show()
                finish()
                return
            }

        // Non-null here because setSupportActionBar ran earlier in onCreate.
        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setLogo(CompR.drawable.ic_launcher)
        }

        // Tapping the toolbar logo opens the same account dialog as the menu_account item.
        composeDelegate.setLogoImageViewClickListener(binding.toolbar1) {
            showAccountSelectDialog()
        }

        startLoadActionBarAccountIcon()
        composeDelegate.setActionBarColor(account, supportActionBar!!)

        if (intent.extras != null) {
            // On recreation the attachments were already restored from the saved bundle, so the
            // share extras are not read a second time.
            if (savedInstanceState != null) {
                logger.dd("復元処理なので共有対応は不要")
            } else {
                // 画像の読み込み
                composeDelegate.loadAttachFilesFromExtras(intent.extras!!)
            }
        }

        // Starts collecting effects before the views are wired, so a submit or title effect
        // emitted afterwards is handled.
        collectFlows()

        setupViews(intent.extras)

        // Stored before the first updateTitleIn, which appends mBaseTitle when the note is not a
        // channel post.
        composeViewModel.mBaseTitle = title  // ViewModelに保存する
        updateTitleIn()

        // 下書きを復元する
        if (restoreDraftKey != -1L) {
            // Runs after setupViews, which writes mReplyData.spoilerText into spoilerEdit, so that
            // setup does not overwrite what the draft restores.
            draftPresenter.restoreDraft(restoreDraftKey)
        }

        // エラーメッセージの表示
        if (errorMessage != null) {
            ShowExceptionMessagePresenter.showErrorMessage(this, errorMessage, true)
        }

        // 通知権限チェック
        composeDelegate.ensureNotificationPermission()

        // 編集ノートの添付ファイルを自動添付
        val fileUrls = mReplyData.editAttachedFileUrls
        // Only on a fresh start; after recreation the attachments come from saved state. The
        // download runs in lifecycleScope and is cancelled if the activity is destroyed.
        if (savedInstanceState == null && !fileUrls.isNullOrEmpty()) {
            logger.dd("editAttachedFileUrls.size[${fileUrls.size}]")
            lifecycleScope.launch {
                val downloader = EditFileDownloader(this@NoteComposeActivity, mFileAttachDelegate, logger)
                val fileDescriptions = mReplyData.editAttachedFileDescriptions
                downloader.downloadAndAttachFiles(fileUrls, fileDescriptions)
            }
        }
    }

    /**
     * repeatOnLifecycle(CREATED) keeps the collector running from creation until destruction, and
     * restarts it if the lifecycle drops below CREATED and comes back.
     */
    private fun collectFlows() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                launch {
                    composeViewModel.effect.collect {
                        executeEffect(it)
                    }
                }
            }
        }
    }

    /**
     * Each Submit builds a new NoteStartPresenter, which starts sending with the activity's
     * current state. UpdateTitle simply recomputes the action bar title.
     */
    fun executeEffect(effect: Effect) {
        logger.dd("effect: $effect")
        when (effect) {
            is Effect.Submit -> {
                val startPresenter = NoteStartPresenter(this)
                startPresenter.startNote()
            }
            is Effect.UpdateTitle -> updateTitleIn()
        }
    }

    /**
     * Any exception while reading the cached server info is logged and turned into null, which is
     * what MkyServerCompatChecker then receives.
     */
    private fun getServerInfo(): Meta? {
        return try {
            loadMkyServerInfoFromFile(myAccountIdWIN.instanceName, logger)
        } catch (e: Exception) {
            logger.ee("loadFromFile failed.")
            logger.ee(e)
            null
        }
    }

    /**
     * Wires the toolbar row once during setupViews. The handlers read mReplyData, myAccountIdWIN
     * and the edit texts at click time, not at setup time.
     */
    private fun initToolbarButtons() {
        // 送信ボタン
        composeDelegate.setSubmitButtonVisibility()
        binding.submitButtonTop.apply {
            setOnClickListener {
                composeViewModel.submit()
            }
            TPIcons.sendButton.toDrawable(this@NoteComposeActivity).let {
                setCompoundDrawablesWithIntrinsicBounds(it, null, null, null)
            }
        }

        // 画像選択ボタン
        with(composeDelegate) {
            initPictureSelectButtons(binding.pictureSelectButton, binding.LinearLayoutForPicture)
        }

        // ハッシュタグボタン
        binding.hashtagButton.apply {
            // A tap shows the hashtag list. A long press switches live mode, and the button state
            // is set once here from the delegate.
            setOnClickListener {
                composeDelegate.showHashtagListMenu(binding.bodyEdit)
            }
            composeDelegate.updateHashtagButtonState(binding.hashtagButton)

            setOnLongClickListener {
                composeDelegate.switchLiveTweetMode(binding.bodyEdit, binding.hashtagButton)
                true
            }
        }

        // SCREEN_NAME選択ボタン
        binding.screenNameSelectButton.apply {
            icon = TPIcons.screenNameSelectButton.toDrawable(this@NoteComposeActivity, IconSize(28))
            setOnClickListener {
                // The trailing true distinguishes this explicit button use from the automatic call
                // in the @-completion watcher, which passes false.
                composeDelegate.showFediverseScreenNameSelectDialog(binding.bodyEdit, myAccountIdWIN, true)
            }
        }

        // [:mushroom:] ボタン
        binding.mushButtonTop.apply {
            // A tap and a long press both open the same picker.
            setOnClickListener {
                openCustomEmojiPicker()
            }
            setOnLongClickListener {
                openCustomEmojiPicker()
                true
            }
        }
        composeDelegate.setMushroomButtonVisibility()

        // 下書きボタン
        binding.draftsButton.apply {
            icon = TPIcons.draft.toDrawable(this@NoteComposeActivity, IconSize(28))
            setOnClickListener {
                ShowDraftListPresenter(this@NoteComposeActivity, draftPresenter, NoteDraftRepository()).showDraftsMenu()
            }
        }
    }

    /**
     * Uses the instance of the current mScreenNameWIN, so after a Misskey account switch the
     * picker follows the new instance. A NullPointerException while building or launching is
     * logged, and the picker does not open.
     */
    private fun openCustomEmojiPicker() {
        try {
            val intentNullable = activityProvider.createCustomEmojiPickerActivityIntent(
                this,
                mScreenNameWIN.instanceName,
                ServiceType.Misskey
            )
            mushLauncher.launch(intentNullable)
        } catch (e: NullPointerException) {
            logger.e(e)
        }
    }

    /**
     * Called once from onCreate. It binds every compose control to mReplyData and then pushes the
     * current values into the buttons with the update functions.
     */
    private fun setupViews(extras: Bundle?) {
        // mBodyEdit
        composeDelegate.setupBodyEdit(extras, binding.bodyEdit)

        // テキストカウンターの初期化(スポイラー)
        composeDelegate.addTextWatcherForTextCounter(binding.spoilerEdit)

        // @補完の初期化
        composeDelegate.addTextWatcherForAtCompletion(binding.bodyEdit) {
            // The setting is read on each completion trigger, not once. The dialog opens 100 ms
            // later inside lifecycleScope.
            if (TPConfig.useScreenNameCompletion.value) {
                lifecycleScope.launch {
                    delay(100)
                    composeDelegate.showFediverseScreenNameSelectDialog(binding.bodyEdit, myAccountIdWIN, false)
                }
            }
        }

        composeDelegate.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(binding.root)

        initToolbarButtons()

        // Runs asynchronously. The hide-by-default toggle happens only after the list is built:
        // finishSetup sets mShowReplyArea to true, and the toggle then flips it with the final
        // mStatusList.
        lifecycleScope.launch {
            // 返信先ステータスリストの構築
            setupReplyStatusList()

            if (TPConfig.isHideComposeReplyAreaByDefault()) {
                // 設定により返信エリアを隠す
                composeDelegate.toggleReplayAreaVisibility(binding.list, null, mStatusList)
            }
        }

        // センシティブボタン
        binding.sensitiveButton.apply {
            // Flips the flag. The button itself is visible only while at least one file is
            // attached.
            setOnClickListener {
                mReplyData.sensitive = !mReplyData.sensitive
                updateSensitiveButton()
            }
        }
        updateSensitiveButton()

        // スポイラートグルボタン
        binding.spoilerButton.apply {
            // スポイラートグルボタン
            setOnClickListener {
                // Only the flag and the visibility of the field change; any text already typed in
                // spoilerEdit is kept.
                mReplyData.spoilerEnabled = !mReplyData.spoilerEnabled
                updateSpoilerAreaState()
            }
        }

        // スポイラーテキスト
        with(binding.spoilerEdit) {
            FontUtil.setAppTypeface(this)
            composeDelegate.setEditFontSize(this)
            setText(mReplyData.spoilerText)
        }
        // Applies the restored spoilerEnabled value to the button colour and field visibility
        // right after the text is set.
        updateSpoilerAreaState()

        // 公開範囲
        binding.visibilityButton.setOnClickListener {
            showVisibilitySelectMenu()
        }
        updateVisibilityButtonState()

        // ローカル公開のみ
        binding.localOnlyButton.setOnClickListener {
            // Switching local-only off is immediate. Switching it on happens only inside the
            // confirmation dialog's callback, so leaving the dialog any other way keeps it off.
            if (mReplyData.localOnly) {
                // ローカル公開のみは確認なしにOFFにできる
                mReplyData.localOnly = false
                updateLocalOnlyButtonState()
            } else {
                SharedMkyUtil.showLocalOnlyConfirmDialog(this) {
                    mReplyData.localOnly = true
                    updateLocalOnlyButtonState()
                }
            }
        }
        updateLocalOnlyButtonState()

        // 返信エリアの表示/非表示ボタンを更新
        composeDelegate.updateReplyAreaToggleButtonVisibility(null, mStatusList)

        // 添付画像エリアの表示/非表示ボタンを更新
        composeDelegate.updateAttachedImageAreaVisibility(binding.LinearLayoutForPicture)
    }

    /**
     * Account switching is refused while there is a reply target or a channel. Otherwise Mastodon,
     * Misskey and Bluesky accounts are offered, and the choice goes to switchToOtherAccount.
     */
    private fun showAccountSelectDialog() {
        if (mReplyData.hasReplyTo) {
            Toast.makeText(
                this,
                R.string.cant_change_account_when_reply,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (mReplyData.hasChannelId) {
            Toast.makeText(
                this,
                "チャンネル投稿なのでアカウント切替できません",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        mainUseCaseProvider.showAccountSelectDialog(
            this,
            myAccountIdWIN,
            listOf(ServiceType.Mastodon, ServiceType.Misskey, ServiceType.Bluesky)
        ) { account ->
            switchToOtherAccount(account)
        }
    }

    /**
     * 公開範囲選択メニューを表示
     */
    private fun showVisibilitySelectMenu() {
        // One entry per visibility resource; the entry matching mReplyData.visibility is tinted
        // blue. Picking an entry stores it and refreshes the visibility button icon.
        val dialog = createIconAlertDialogBuilderFromIconProvider()
        for (visibilityResources in Misskey4jUtil.getVisibilityResources()) {
            val iconColor = if (mReplyData.visibility == visibilityResources.visibility) TPColor.COLOR_BLUE else TPColor.ICON_DEFAULT_COLOR
            val menuIcon = MenuIcon(visibilityResources.iconId, iconColor)
            val menuText = SpannableStringBuilder().apply {
                append(getString(visibilityResources.textId))
            }
            dialog.addMenu(menuIcon, menuText) {
                // 選択された公開範囲に変更
                mReplyData.visibility = visibilityResources.visibility

                // 公開範囲ボタンの状態更新
                updateVisibilityButtonState()
            }
        }

        dialog.setNegativeButton(CommonR.string.common_cancel, null)
        dialog.show()
    }

    /**
     * アクションバーのアカウントアイコンを遅延ロード
     */
    private fun startLoadActionBarAccountIcon() {
        // Reads mScreenNameWIN and myAccountIdWIN at call time; it is called from onCreate, after
        // restore and after a Misskey switch so the icon follows the acting account.
        lifecycleScope.launch {
            LoadAccountIconForActionBarPresenter(this@NoteComposeActivity)
                .loadAsync(mScreenNameWIN, myAccountIdWIN, ServiceType.Misskey)
        }
    }

    /**
     * Recomputed on every access by looking up a Misskey account with mScreenNameWIN. When none
     * matches, it falls back to accountProvider.mainAccountIdWIN.
     */
    val myAccountIdWIN: AccountIdWIN
        get() {
            val account = accountRepository.getAccountByScreenNameWIN(mScreenNameWIN, ServiceType.Misskey)
            return account?.accountIdWIN ?: accountProvider.mainAccountIdWIN
        }

    /**
     * Builds the title as an optional length prefix, then the channel name or base title, then the
     * account name. The title colour turns to alert once the length exceeds the server limit.
     */
    private fun updateTitleIn() {
        // テキスト数
        val builder = SpannableStringBuilder()

        val bodyText = binding.bodyEdit.text.toString()
        val spoilerText = if (mReplyData.spoilerEnabled) binding.spoilerEdit.text.toString() else ""
        // Spoiler text is counted only while the spoiler is enabled, matching the check in
        // isInitialInputState.
        val length = MkyTextCounter().countNoteLength(bodyText, spoilerText)
        logger.dd("doUpdateTitle length[$length]")

        // With a limit of 3000 and a length of 120, countdown mode shows 2880 and normal mode
        // shows 120. Countdown can go negative, for example -5 at length 3005. Normal mode shows
        // nothing at length 0.
        val lengthPrefix = if (TPConfig.showRemainTweetLength.value) {
            // 文字数カウントダウン モード
            "[" + (serverNoteLengthLimit - length) + getString(R.string.write_view_chars) + "] "
        } else {
            // 通常モード
            if (length > 0) {
                "[" + length + getString(R.string.write_view_chars) + "] "
            } else {
                ""
            }
        }
        // The length alert is computed in both modes; it only changes the colour applied by
        // setTitleTextColor.
        val isLengthAlertRequired = length > serverNoteLengthLimit

        // The prefix is drawn at 0.9 relative size, and nothing is added when it is empty.
        if (lengthPrefix.isNotEmpty()) builder.appendWith(lengthPrefix).relativeSize(0.9f)

        // チャンネル投稿であればチャンネル名を、そうでなければ画面名を出す
        if (mReplyData.channelId != null && mReplyData.channelName != null) {
            // チャンネル名（返信チェックより優先）
            builder.append(mReplyData.channelName)
        } else {
            // 画面タイトル
            builder.append(composeViewModel.mBaseTitle)
        }
        // アカウント名を追加する
        val account = accountRepository.getAccountByAccountId(myAccountIdWIN)
        // Prefers the account's alias or screen name, and falls back to "@" plus mScreenNameWIN
        // when the account or both names are missing.
        val screenNameTextForActionBar =
            if (account == null) {
                "@$mScreenNameWIN"
            } else {
                account.getAccountAliasOrScreenName() ?: "@$mScreenNameWIN"
            }
        builder.append(" ").append(screenNameTextForActionBar)

        composeDelegate.setTitleTextColor(builder, isLengthAlertRequired, account)
        supportActionBar?.title = builder

        // The submit button label is reset on every title update, not only at setup.
        binding.submitButtonTop.text = getString(R.string.mastodon_replace_keyword_note)
    }

    /**
     * menu_link_to_other_tweet toggles. Without a reply target it opens the note picker. With one
     * it clears both reply and quote and rebuilds the list, which then hides it and invalidates
     * the menu so the title flips back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logger.dd("start[${item.itemId}]")
        when (item.itemId) {
            ComposeR.id.menu_account -> {
                showAccountSelectDialog()
                return true
            }
            ComposeR.id.menu_tweet -> {
                composeViewModel.submit()
                return true
            }
            ComposeR.id.menu_hide_reply_area -> {
                composeDelegate.toggleReplayAreaVisibility(binding.list, null, mStatusList)
                return true
            }
            ComposeR.id.menu_hide_attached_image_area -> {
                composeDelegate.toggleAttachedImageAreaVisibility(binding.LinearLayoutForPicture)
                return true
            }
            ComposeR.id.menu_link_to_other_tweet -> {
                if (!mReplyData.hasReplyTo) {
                    // 他の投稿へのリンクを選択する
                    ShowLinkToOtherNoteMenuPresenter(this).showTootSelectMenu()
                } else {
                    // 返信先と引用をクリア
                    mReplyData.inReplyToStatusId = null
                    mReplyData.quoteId = null

                    // 返信ステータスリストの再構成
                    lifecycleScope.launch {
                        setupReplyStatusList()
                    }
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Rebuilt after supportInvalidateOptionsMenu, which finishSetup calls, so item visibility and
     * titles follow mStatusList and the delegate's area flags.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        logger.dd("start")

        // オプションメニューの状態更新
        // アカウント変更
        menu.findItem(ComposeR.id.menu_account)
            .setVisible(true)
            .setIcon(
                TPIcons.accounts.defaultColor().toDrawable(this, IconSize(28))
            )

        // 連携アプリの追加のタイトルを変更する
        menu.findItem(ComposeR.id.menu_add_link).setTitle(R.string.menu_add_app_link_zonepane)

        // ツイートボタン
        val sharedPreferences = PrefUtil.getSharedPreferences()
        // Shown only when the ShowActionbarTweetButton preference is set, which defaults to false.
        menu.findItem(ComposeR.id.menu_tweet)
            .setVisible(sharedPreferences.getBoolean("ShowActionbarTweetButton", false))
            .setTitle(R.string.toot_button)
            .setIcon(TPIcons.sendButton.toDrawable(this, IconSize(28)))

        // 返信を非表示
        val statusListMaybeNull = mStatusList
        // The reply-area item appears only when a reply list exists and has at least one row. Both
        // null and empty hide it.
        if (statusListMaybeNull != null) {
            // 返信ステータス表示：mStatusList が null か 0件かで判定する
            if (statusListMaybeNull.size >= 1) {
                // 返信ステータス表示であり、ステータスがある場合
                menu.findItem(ComposeR.id.menu_hide_reply_area)
                    .setVisible(true)
                    .setTitle(
                        if (composeDelegate.mShowReplyArea) {
                            R.string.menu_hide_reply_area
                        } else {
                            R.string.menu_show_reply_area
                        }
                    )
                    .setIcon(
                        TPIcons.reply.withColor(FuncColor.config).toDrawable(this)
                    )
            } else {
                // 返信ステータス表示だが、ステータス数が無い場合
                menu.findItem(ComposeR.id.menu_hide_reply_area).setVisible(false)
            }
        } else {
            // 返信ステータス表示ではない場合
            menu.findItem(ComposeR.id.menu_hide_reply_area).setVisible(false)
        }
        // 添付画像を非表示
        menu.findItem(ComposeR.id.menu_hide_attached_image_area)
            .setVisible(true)
            .setTitle(
                if (composeDelegate.mShowAttachedImageArea) {
                    R.string.menu_hide_attached_image_area
                } else {
                    R.string.menu_show_attached_image_area
                }
            )
            .setIcon(
                TPIcons.picture.withColor(FuncColor.config).toDrawable(this)
            )
        // 他の投稿へのリンクを追加
        menu.findItem(ComposeR.id.menu_link_to_other_tweet)
            .setVisible(true)
            .setTitle(
                SSUtil.replaceToMisskeyStyle(
                    this,
                    if (!mReplyData.hasReplyTo) {
                        R.string.menu_reply_to_other_tweet
                    } else {
                        R.string.menu_cancel_reply_to_other_tweet
                    }
                )
            )
            .setIcon(
                TPIcons.linkToAnotherTweet.toDrawable(this)
            )

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The account is saved as two raw strings; onRestoreInstanceState needs both or it finishes
     * the activity.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        logger.ii("save")

        // 画像添付など
        mFileAttachDelegate.onSaveInstanceState(outState)
        mReplyData.onSaveInstanceState(outState)
        outState.putString("ScreenName", mScreenNameWIN.screenName.rawValue)
        outState.putString("InstanceName", mScreenNameWIN.instanceName.rawValue)
    }

    /**
     * Runs after onCreate, so it overwrites the account onCreate derived from the extras with the
     * saved one. A Misskey switch made before recreation therefore survives; the title, icon and
     * action bar colour are then refreshed.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        logger.ii("restore")

        // 画面再構成
        mReplyData.onRestoreInstanceState(savedInstanceState)
        val screenNameRaw = savedInstanceState.getString("ScreenName")
        val instanceNameRaw = savedInstanceState.getString("InstanceName")
        if (screenNameRaw == null || instanceNameRaw == null) {
            Toast.makeText(this, "need ScreenName and InstanceName", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        mScreenNameWIN = ScreenNameWIN.of(screenNameRaw, instanceNameRaw)
        composeViewModel.updateTitle()
        startLoadActionBarAccountIcon()

        val account = accountRepository.getAccountByAccountId(myAccountIdWIN)
        composeDelegate.setActionBarColor(account, supportActionBar!!)
    }

    /**
     * Resets to hidden and null first, so a cleared or missing reply target leaves no list. For a
     * target C replying to B replying to A, with A having no replyId, the list becomes [C, B, A];
     * at most 100 ancestors are fetched.
     */
    suspend fun setupReplyStatusList() {
        binding.list.visibility = View.GONE
        mStatusList = null

        val inReplyToStatusId = mReplyData.inReplyToStatusId
        if (inReplyToStatusId != null) {
            val mkyNoteRepository = MkyNoteRepository(logger)
            val note = mkyNoteRepository.getAsync(inReplyToStatusId, myAccountIdWIN)
            // A reply target that cannot be fetched ends with mStatusList still null, so
            // finishSetup hides the list.
            if (note == null) {
                logger.dd("inReplyToStatusId[$inReplyToStatusId], but not found.")
                finishSetup()
                return
            }

            logger.dd("inReplyToStatusId[$inReplyToStatusId]")
            mStatusList = LinkedList<ListData>().apply {
                add(MkyNoteListData(note))
            }

            // 連続取得
            var replyId = note.replyId
            for (i in 0 until 100) {
                if (replyId == null || replyId.isEmpty()) {
                    break
                }
                // The walk also stops at the first ancestor that cannot be fetched, keeping the
                // notes gathered so far.
                val replyTo = mkyNoteRepository.getAsync(replyId, myAccountIdWIN) ?: break
                mStatusList?.add(MkyNoteListData(replyTo))
                replyId = replyTo.replyId
            }
        }

        finishSetup()
    }

    /**
     * Always called at the end of setupReplyStatusList. It sets up the RecyclerView, attaches an
     * adapter only for a non-empty list, and refreshes the toggle button and options menu.
     */
    private fun finishSetup() {
        // 返信先エリアのリストへデータを設定する
        RecyclerViewUtil.setupRecyclerView(binding.list, this)
        logger.dd("statusList[${mStatusList?.size}]")
        val statusList = mStatusList
        if (statusList != null && statusList.size >= 1) {
            binding.list.visibility = View.VISIBLE

            // アダプターを生成し設定する
            val timelineAdapterConfig = TimelineAdapterConfig().apply {
                onRowClickListeners = TimelineAdapter.OnRowClickListeners(
                    onClickRow = { listData, position, view ->
                        if (binding.list.adapter == null) {
                            logger.ee("mAdapter is null")
                            return@OnRowClickListeners
                        }
                        logger.dd("click at[$position], [${view}]")
                    },
                    onClickPicture = { view, listData, position, photoIndex ->
                        logger.ii("onClickRowListener.onClickPicture, [$position][${listData.type}]")
                        mediaUrlPresenter.openMediaOfListData(this@NoteComposeActivity, listData, photoIndex)
                    }
                )
                // Uses the main account id, not myAccountIdWIN, for the adapter's own-user checks.
                myUserId = accountProvider.mainAccountId

                // ミュートなし
                enableMute = false
            }
            val adapter = timelineAdapterProvider.createTimelineAdapter(
                context = this@NoteComposeActivity,
                drawerLayout = null,
                myAccountIdWIN = myAccountIdWIN,
                dataSource = mStatusList!!,
                config = timelineAdapterConfig,
                logger = logger,
                theme = Theme.currentTheme
            )
            // The image getters need the adapter, so they are created after it and set on the same
            // config object the adapter was given.
            timelineAdapterConfig.mImageGetter =
                EmojiImageGetterForRowAdapter(this@NoteComposeActivity, adapter)
            timelineAdapterConfig.mImageGetterForEmojiReactions =
                EmojiImageGetterForRowAdapter(this@NoteComposeActivity, adapter).apply {
                    setEmojiCustomZoomRate(1.3636364f)
                }
            binding.list.adapter = adapter
            // A freshly built list always starts expanded; the hide-by-default setting then
            // toggles it in setupViews.
            composeDelegate.mShowReplyArea = true
        } else {
            // 0件の場合
            binding.list.visibility = View.GONE
            binding.list.adapter = null
        }

        // 返信エリアの表示/非表示ボタンを更新
        composeDelegate.updateReplyAreaToggleButtonVisibility(null, mStatusList)

        supportInvalidateOptionsMenu()
    }

    /**
     * Mastodon and Bluesky hand the text in progress to SwitchToAnotherServiceAccountPresenter.
     * Both expect the current account to exist in the repository because of the !! lookup. A
     * Misskey account stays on this screen and keeps all text and options.
     */
    fun switchToOtherAccount(account: TPAccount) {
        when (account.serviceType) {
            ServiceType.Mastodon -> {
                // Mastodon の場合は作成途中テキストを混ぜ込んで Mastodon投稿 に変更する
                SwitchToAnotherServiceAccountPresenter(
                    this@NoteComposeActivity,
                    accountRepository.getAccountByAccountId(myAccountIdWIN)!!,
                    account
                ).switchToMastodonAccount(
                    bodyText = binding.bodyEdit.text.toString(),
                    spoilerText = binding.spoilerEdit.text.toString(),
                    spoilerEnabled = mReplyData.spoilerEnabled,
                    sensitive = mReplyData.sensitive,
                    visibility = mReplyData.visibility.toMstVisibility.value
                )
            }
            ServiceType.Bluesky -> {
                // Bluesky の場合は作成途中テキストを混ぜ込んで Bluesky投稿 に変更する
                val text = StringBuilder()
                val spoilerText = binding.spoilerEdit.text.toString()
                if (mReplyData.spoilerEnabled && spoilerText.isNotEmpty()) {
                    text.append(spoilerText).append("\n")
                }
                text.append(binding.bodyEdit.text.toString())

                SwitchToAnotherServiceAccountPresenter(
                    this@NoteComposeActivity,
                    accountRepository.getAccountByAccountId(myAccountIdWIN)!!,
                    account
                ).switchToBlueskyAccount(bodyText = text.toString())
            }
            // Only the acting account changes. The title, icon and colour are refreshed, while
            // mReplyData, attachments and text stay as they are.
            ServiceType.Misskey -> {
                val newScreenName = account.screenName
                val newAccountIdWIN = account.accountIdWIN
                logger.ii("アカウント変更: $newScreenName -> $newAccountIdWIN")
                mScreenNameWIN = account.screenNameWIN

                composeViewModel.updateTitle()
                startLoadActionBarAccountIcon()
                composeDelegate.setActionBarColor(account, supportActionBar!!)
            }
            else -> {
                logger.ee("illegal service type: ${account.serviceType}")
            }
        }
    }

    /**
     * Registered while the activity is being constructed, as registerForActivityResult requires
     * before STARTED. On return from the settings screen the media quick action is reopened only
     * if the media permission is now granted.
     */
    private val applicationDetailsSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (ContextCompat.checkSelfPermission(this, CS.PERMISSION_READ_MEDIA_IMAGES_OR_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // パーミッションあり
            // 改めて写真選択ボタンからの写真選択機能へつなぐ
            composeDelegate.showMediaQuickAction()
        } else {
            // パーミッションなし
            // 引き続き権限が無いので続行はしない
            logger.ww("設定画面から戻るも権限がないので続行不可")
        }
    }

    /**
     * Chooses the on or off icon from mReplyData.localOnly; called at setup and after every change
     * to the flag.
     */
    fun updateLocalOnlyButtonState() {
        binding.localOnlyButton.icon = if (mReplyData.localOnly) {
            TPIcons2.localOnlyOnIcon(this)
        } else {
            TPIcons2.localOnlyOffIcon(this)
        }
    }

    fun updateSensitiveButton() {
        binding.sensitiveButton.apply {
            setTextColor(composeDelegate.getTextButtonColor(mReplyData.sensitive).value)
            // Shown only with at least one attached file, which is why onChangedSelectedPicture
            // calls this again.
            visibility = if (mFileAttachDelegate.attachedFileCount >= 1) View.VISIBLE else View.GONE
        }
    }

    /**
     * Called at setup and on every spoiler toggle. The field is hidden while the flag is off, but
     * its text is kept.
     */
    fun updateSpoilerAreaState() {
        binding.spoilerButton.apply {
            setTextColor(composeDelegate.getTextButtonColor(mReplyData.spoilerEnabled).value)
        }
        binding.spoilerEdit.apply {
            visibility = if (mReplyData.spoilerEnabled) View.VISIBLE else View.GONE
        }
    }

    fun updateVisibilityButtonState() {
        // The icon comes from mReplyData.visibility; this is called at setup and after every
        // selection in the visibility menu.
        binding.visibilityButton.icon = IconWithColor(Misskey4jUtil.getVisibilityIcon(mReplyData.visibility))
            .toDrawable(this, IconSize(28))
    }

}
