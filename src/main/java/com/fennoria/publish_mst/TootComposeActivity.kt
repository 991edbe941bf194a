/*
 * Hosts the Mastodon post composer: onCreate resolves the posting account from intent extras,
 * loads reply, edit and draft data, wires the toolbar and text watchers, and shows the chain of
 * posts being replied to above the editor. mReplyData and mScreenNameWIN are the shared state.
 * Buttons and menus flip flags on mReplyData and then refresh their own views, while
 * mScreenNameWIN decides the account, instance limits and title. Submission and title refreshes
 * arrive as effects from composeViewModel, collected in collectFlows. The account survives
 * recreation through two keys that onSaveInstanceState writes and onRestoreInstanceState reads
 * back.
 */
package com.fennoria.publish_mst

import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.appbar.MaterialToolbar
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.MstInstanceCompatChecker
import com.fennoria.mst_core.SpecialInstanceType
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_fediverse.loadMstInstanceInfoFromFileOrNull
import com.fennoria.core.repository.MstStatusRepository
import com.fennoria.core_fediverse.toMkyVisibility
import com.fennoria.core_fediverse.util.MstTextCounter
import com.fennoria.shared_core.util.SharedMstUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.FuncColor
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawable
import com.fennoria.public_resource.R.string
import com.fennoria.publish_common.ComposeActivityBase
import com.fennoria.publish_common.ComposeActivityViewModel
import com.fennoria.publish_common.LoadAccountIconForActionBarPresenter
import com.fennoria.publish_common.draft.ShowDraftListPresenter
import com.fennoria.publish_common.presenter.PublishDelegate
import com.fennoria.publish_common.presenter.SwitchToAnotherServiceAccountPresenter
import com.fennoria.publish_common.usecase.FileAttachDelegate
import com.fennoria.publish_fediverse.databinding.ActivityTootNoteComposeBinding
import com.fennoria.publish_mst.draft.TootDraftPresenter
import com.fennoria.publish_mst.draft.TootDraftRepository
import com.fennoria.publish_mst.model.TootReplyData
import com.fennoria.publish_mst.presenter.EditFileDownloader
import com.fennoria.publish_mst.presenter.ShowLinkToOtherTootMenuPresenter
import com.fennoria.publish_mst.presenter.TootStartPresenter
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.CS
import com.fennoria.shared_core.TPConfig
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
import kotlinx.coroutines.runBlocking
import mastodon4j.api.entity.Instance
import mastodon4j.api.entity.Status
import java.util.LinkedList

class TootComposeActivity : ComposeActivityBase() {
    // view binding
    lateinit var binding: ActivityTootNoteComposeBinding

    /**
     * Built on first access, and it reads binding.LinearLayoutForPicture, so it must not be
     * touched before binding is inflated in onCreate. The first access comes through
     * publishDelegate.onCreate(), which constructs PublishDelegate with this delegate. It also
     * captures applicationDetailsSettingsLauncher, which is declared further down but is already
     * initialized by the time the lazy block runs.
     */
    internal val mFileAttachDelegate: FileAttachDelegate by lazy {
        FileAttachDelegate(
            this, 4, 1500, logger, applicationDetailsSettingsLauncher,
            binding.LinearLayoutForPicture,
            4
        )
    }
    /**
     * Shares mFileAttachDelegate, so attachments counted here and in PublishDelegate are the same
     * set.
     */
    override val publishDelegate by lazy {
        PublishDelegate(this, logger, mFileAttachDelegate)
    }
    /**
     * Created eagerly with the activity instance, before onCreate runs. It is used later to
     * restore drafts by id and by the drafts list button.
     */
    override val draftPresenter = TootDraftPresenter(this)
    /**
     * Null when no reply chain is loaded. Otherwise the first element is the direct reply target,
     * followed by its parent, grandparent and so on. Menus and toggle buttons read its size, with
     * null counted as 0.
     */
    private var mStatusList: LinkedList<ListData>? = null    // 返信元リスト
    /**
     * Filled from extras in onCreate and from the saved bundle in onRestoreInstanceState. Every
     * button and menu reads and updates the reply target, quote, edit ids, visibility, spoiler and
     * sensitive flags here.
     */
    val mReplyData = TootReplyData()
    /**
     * Starts empty and is replaced once onCreate has found the account. myAccountIdWIN is looked
     * up from it on every read, so changing it switches the posting account everywhere.
     */
    var mScreenNameWIN = ScreenNameWIN.of("", "")

    // lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        // Application config, theme and orientation are applied before the layout is inflated at
        // setContentView below.
        super.onCreate(savedInstanceState)
        sharedUtilProvider.setupApplicationConfig(this, logger)
        Theme.currentTheme.load()
        sharedUtilProvider.setThemeWithStatusBar(this, ThemeType.WithToolbar)
        SharedUtil.setRequestedOrientation(this)

        // ablity, layout
        binding = ActivityTootNoteComposeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        logger.ii("start")
        // This is the first read of publishDelegate. It builds PublishDelegate and
        // mFileAttachDelegate, both of which need binding, so it has to stay after setContentView.
        publishDelegate.onCreate()
        val toolbar: MaterialToolbar = binding.toolbar1
        setSupportActionBar(toolbar)

        // 写真添付Delegateの復帰データ設定
        mFileAttachDelegate.onRestoreInstanceState(savedInstanceState)

        // ExtrasをmReplyDataへセット
        val extras = intent.extras
        // These defaults apply when the activity starts with no extras at all: the DEFAULT account
        // id, Public visibility and -1 for "no draft".
        var errorMessage: CharSequence? = null
        var accountIdWIN: AccountIdWIN = AccountIdWIN.DEFAULT
        var initialVisibility = Status.Visibility.Public.value // fediverseの標準値
        var draftId = -1L
        if (extras != null) {
            // Whenever extras exist, INSTANCE_NAME is required. A missing or empty value finishes
            // the activity before anything else is set up.
            val instanceNameRaw = extras.getString("INSTANCE_NAME", "") ?: ""
            if (instanceNameRaw.isEmpty()) {
                // インスタンス必須
                Toast.makeText(this, "need INSTANCE_NAME", Toast.LENGTH_SHORT).show()
                finish()
                return
            }
            logger.dd { "instanceNameRaw[$instanceNameRaw]" }

            // AccountID
            val accountIdStr = extras.getString("ACCOUNT_ID")
            // A missing ACCOUNT_ID is passed as "-1". When the resulting id counts as the default
            // account, the current or first Mastodon account replaces it. If no Mastodon account
            // exists, the activity finishes.
            accountIdWIN = AccountIdWIN.of(accountIdStr ?: "-1", instanceNameRaw)
            if (accountIdWIN.isDefaultAccountId) {
                // 主アカウントを使用
                accountIdWIN =
                    AccountLoader(logger, this).currentOrFirstMastodonAccount?.accountIdWIN ?: run {
                        // 主アカウントそもそも未登録
                        Toast.makeText(this, "need mainAccount of mastodon", Toast.LENGTH_SHORT).show()
                        finish()
                        return
                    }
            }
            logger.dd { "accountIdWIN[$accountIdWIN]" }

            // アカウントごとの公開範囲の初期値
            initialVisibility =
                InitialVisibilityRepository.instance.load()
                    ?.find { it.accountIdWIN == accountIdWIN }?.initialVisibility
                    ?: initialVisibility

            // The stored visibility string is converted back to a Status.Visibility before it is
            // handed to the reply data.
            mReplyData.loadFromExtras(extras, Status.Visibility.fromString(initialVisibility))

            // 通知当バーから開く場合の処理
            if (extras.getBoolean("FROM_NOTIFICATION")) {
                val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // Cancels the notification with id 1.
                nm.cancel(1)
            }

            // 保存された下書き
            draftId = extras.getLong("RESTORE_DRAFT_KEY", -1)

            // 起動元画面でのエラー
            errorMessage = extras.getCharSequence("ERROR_MESSAGE")
        }
        logger.dd { "errorMessage[$errorMessage]" }

        // instanceName と accountIdWIN を確定させて読み込み
        val account = accountRepository.getAccountByAccountId(accountIdWIN)
        // A missing account, or an account without a screen name, finishes the activity. After
        // this check the non-null assertion on the next line holds.
        if (account?.screenNameWIN == null) {
            Toast.makeText(this, "Please log-in first", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        mScreenNameWIN = account.screenNameWIN!!

        // ablity, action bar
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)
        actionBar.setHomeAsUpIndicator(com.fennoria.shared_core.R.drawable.ic_launcher)
        // Tapping the toolbar logo opens the same account picker as the account menu item.
        publishDelegate.setLogoImageViewClickListener(binding.toolbar1) {
            showAccountSelectDialog()
        }
        startLoadActionBarAccountIcon()
        publishDelegate.setActionBarColor(account, actionBar)

        // 添付ファイルを Extras から読み込む
        if (extras != null) {
            // Attachments from extras are loaded only on a fresh start. On recreation, the files
            // come from the state already restored into mFileAttachDelegate.
            if (savedInstanceState != null) {
                logger.dd { "復元処理なので共有対応は不要" }
            } else {
                publishDelegate.loadAttachFilesFromExtras(extras)
            }
        }

        // 下処理
        collectFlows()
        setupViews(extras)
        composeViewModel.mBaseTitle = title
        updateTitleIn()
        // The draft is restored only after setupViews, so the edit fields and buttons it fills
        // already exist.
        if (draftId != -1L) {
            draftPresenter.restoreDraft(draftId)
        }
        errorMessage?.let {
            ShowExceptionMessagePresenter.showErrorMessage(this, it, true)
        }
        publishDelegate.ensureNotificationPermission()

        // 編集モードの場合、添付メディアをダウンロードして添付
        val editAttachedFileUrls = mReplyData.editAttachedFileUrls
        // In edit mode, the post's existing media are downloaded and attached only on a fresh
        // start. After recreation, those files are already in the restored attachment state.
        if (savedInstanceState == null && !editAttachedFileUrls.isNullOrEmpty()) {
            logger.dd { "editAttachedFileUrls.size[${editAttachedFileUrls.size}]" }
            lifecycleScope.launch {
                val downloader = EditFileDownloader(this@TootComposeActivity, mFileAttachDelegate, logger)
                downloader.downloadAndAttachFiles(editAttachedFileUrls, mReplyData.editAttachedFileDescriptions)
            }
        }
    }

    /**
     * Android calls this after onCreate. It therefore overrides the account that onCreate resolved
     * from extras with the saved screen name, so an account switch made before recreation is kept.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        logger.ii("restore")
        mReplyData.onRestoreInstanceState(savedInstanceState)
        val screenName = savedInstanceState.getString("ScreenName")
        val instanceName = savedInstanceState.getString("InstanceName")
        // Both keys are written by onSaveInstanceState. If either is absent, the activity finishes
        // instead of guessing an account.
        if (screenName == null || instanceName == null) {
            Toast.makeText(this, "need ScreenName and InstanceName", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        mScreenNameWIN = ScreenNameWIN.of(screenName, instanceName)
        composeViewModel.updateTitle()
        startLoadActionBarAccountIcon()
        // Reads myAccountIdWIN after mScreenNameWIN has been updated, so the action bar color
        // matches the restored account.
        val account = accountRepository.getAccountByAccountId(myAccountIdWIN)
        publishDelegate.setActionBarColor(account, supportActionBar!!)
    }

    /**
     * Read on every title refresh. It comes from instanceCompatChecker, which is created once, on
     * first use, from the instance of the account current at that moment.
     */
    val instanceTootLengthLimit: Int
        get() = instanceCompatChecker.getStatusMaxCharacters()

    // properties, etc.
    val myAccountIdWIN: AccountIdWIN
        get() {
            // Recomputed on each read. It finds the Mastodon account matching mScreenNameWIN and
            // falls back to the main account id when no such account exists.
            return accountRepository.getAccountByScreenNameWIN(
                mScreenNameWIN,
                ServiceType.Mastodon
            )?.accountIdWIN
                ?: accountProvider.mainAccountIdWIN
        }

    override fun isInitialInputState(): Boolean {
        // Spoiler text counts as input only while the spoiler is enabled. Text left in a hidden
        // spoiler field does not count.
        if (mReplyData.spoilerEnabled && binding.spoilerEdit.text.isNotEmpty()) return false
        // Returns true only when the body is empty and no files are attached.
        return binding.bodyEdit.text.toString().length == 0 && mFileAttachDelegate.attachedFileCount == 0
    }

    private fun collectFlows() {
        lifecycleScope.launch {
            // Collection continues while the activity is at least CREATED, so effects are handled
            // even while the activity is stopped. It restarts if the lifecycle drops below CREATED
            // and comes back.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                launch {
                    composeViewModel.effect.collect {
                        executeEffect(it)
                    }
                }
            }
        }
    }

    private fun executeEffect(effect: ComposeActivityViewModel.Effect) {
        logger.dd { "effect: $effect" }
        when (effect) {
            is ComposeActivityViewModel.Effect.UpdateTitle -> {
                updateTitleIn()
            }
            is ComposeActivityViewModel.Effect.Submit -> {
                // The Submit effect is the only place a post actually starts. Both the top button
                // and the menu item go through composeViewModel.submit() instead.
                TootStartPresenter(this).startToot()
            }
        }
    }

    /**
     * Registered as a property initializer, because registerForActivityResult must be called
     * before the activity is started. When the user returns from the settings screen, the media
     * picker opens only if the read permission is now granted.
     */
    private val applicationDetailsSettingsLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    CS.PERMISSION_READ_MEDIA_IMAGES_OR_EXTERNAL_STORAGE,
                ) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                publishDelegate.showMediaQuickAction()
            } else {
                logger.ww("設定画面から戻るも権限がないので続行不可")
            }
        }

    private val instanceInfo: Instance?
        get() = runBlocking {
            val instanceName: InstanceName = myAccountIdWIN.instanceName
            loadMstInstanceInfoFromFileOrNull(instanceName, logger)
        }

    private val instanceCompatChecker: MstInstanceCompatChecker by lazy {
        MstInstanceCompatChecker(logger, instanceInfo)
    }

    private fun initToolbarButtons() {
        publishDelegate.setSubmitButtonVisibility()
        val icons = TPIcons
        // Submission is routed through the view model. Posting starts only when the resulting
        // effect reaches executeEffect.
        binding.submitButtonTop.setOnClickListener {
            composeViewModel.submit()
        }
        binding.submitButtonTop.setCompoundDrawablesWithIntrinsicBounds(
            icons.sendButton.toDrawable(this),
            null, null, null
        )
        publishDelegate.initPictureSelectButtons(
            binding.pictureSelectButton,
            binding.LinearLayoutForPicture
        )
        binding.hashtagButton.setOnClickListener {
            publishDelegate.showHashtagListMenu(binding.bodyEdit)
        }
        publishDelegate.updateHashtagButtonState(binding.hashtagButton)
        // A long press toggles live mode for the body text, using the hashtag button for its
        // state. Returning true consumes the press so the normal click does not also fire.
        binding.hashtagButton.setOnLongClickListener {
            publishDelegate.switchLiveTweetMode(binding.bodyEdit, binding.hashtagButton)
            true
        }
        binding.screenNameSelectButton.setIcon(
            icons.screenNameSelectButton.toDrawable(this, IconSize(28))
        )
        binding.screenNameSelectButton.setOnClickListener {
            // Passes true here, while the automatic @ completion in setupViews passes false for
            // the same dialog.
            publishDelegate.showFediverseScreenNameSelectDialog(binding.bodyEdit, myAccountIdWIN, true)
        }
        // The click and the long press both open the emoji picker. The long press returns true so
        // the click does not also fire.
        binding.mushButtonTop.setOnClickListener {
            openCustomEmojiPicker()
        }
        binding.mushButtonTop.setOnLongClickListener {
            openCustomEmojiPicker()
            true
        }
        publishDelegate.setMushroomButtonVisibility()
        binding.draftsButton.setIcon(icons.draft.toDrawable(this, IconSize(28)))
        binding.draftsButton.setOnClickListener {
            ShowDraftListPresenter(this, draftPresenter, TootDraftRepository()).showDraftsMenu()
        }
    }

    /**
     * A NullPointerException while building or launching the picker intent is logged, and the
     * picker is simply not shown.
     */
    private fun openCustomEmojiPicker() {
        try {
            val intent = activityProvider.createCustomEmojiPickerActivityIntent(
                this,
                mScreenNameWIN.instanceName, ServiceType.Mastodon
            )
            mushLauncher.launch(intent)
        } catch (e: NullPointerException) {
            logger.e(e)
        }
    }

    /**
     * Always starts by hiding the list and clearing mStatusList, so calling it after the reply
     * target is cleared leaves the area empty. It fetches the target post, then walks inReplyToId
     * upward. For example, a reply to C, whose parent is B, whose parent is A, yields [C, B, A].
     */
    suspend fun setupReplyStatusList() {
        val listView = binding.list
        listView.visibility = View.GONE
        mStatusList = null
        val inReplyToStatusId = mReplyData.inReplyToStatusId
        if (inReplyToStatusId != null) {
            // 返信ID指定あり
            MstStatusRepository(logger).let {
                val inReplyToStatus = it.getAsync(inReplyToStatusId, myAccountIdWIN)
                if (inReplyToStatus != null) {
                    logger.dd { "inReplyToStatusId[$inReplyToStatusId]" }
                    mStatusList = LinkedList()
                    mStatusList!!.add(MstStatusListData(inReplyToStatus))

                    // 上位を追跡
                    var i = 0
                    var inReplyToId = inReplyToStatus.inReplyToId
                    // i counts the ancestors added, so at most 100 ancestors follow the target.
                    // The walk also stops at the first post with no parent id, or when a fetch
                    // returns null.
                    while (i < 100 && !inReplyToId.isNullOrEmpty()) {
                        // 上位あり
                        val reply = it.getAsync(inReplyToId, myAccountIdWIN) ?: break
                        i++
                        mStatusList!!.add(MstStatusListData(reply))
                        inReplyToId = reply.inReplyToId
                    }
                } else {
                    // 返信指定があるが、返信先データがない
                    logger.dd { "inReplyToStatusId[$inReplyToStatusId], but not found." }
                }
            }
        }
        // S: 返信元ステータス表示を作成
        RecyclerViewUtil.setupRecyclerView(listView, this)
        logger.dd { "statusList[" + mStatusList?.size + "]" }
        mStatusList?.let { statusList ->
            if (statusList.size >= 1) {
                // カラム表示
                listView.visibility = View.VISIBLE
                // Row clicks only log here, while picture taps open the media viewer for that row.
                val config = TimelineAdapterConfig()
                config.onRowClickListeners = TimelineAdapter.OnRowClickListeners(
                    onClick = { _, pos, view ->
                        if (listView.adapter as TimelineAdapter? == null) {
                            logger.ee("mAdapter is null")
                        } else {
                            logger.dd { "click at[$pos], [$view]" }
                        }
                    },
                    onClickPicture = { _, listData, tappedIndex, pictureIndex ->
                        logger.ii("onClickRowListener.onClickPicture, [$tappedIndex][${listData.type}]")
                        mediaUrlPresenter.openMediaOfListData(this, listData, pictureIndex)
                    }
                )
                config.myUserId = accountProvider.mainAccountId // ロゴ表示用(適当に主アカのユーザIDを設定)
                config.enableMute = false
                val adapter = timelineAdapterProvider.createTimelineAdapter(
                    this, null, myAccountIdWIN, statusList, config, logger, Theme.currentTheme
                )
                // The image getters need the adapter, so they are set on config only after the
                // adapter is created.
                config.mImageGetter = EmojiImageGetterForRowAdapter(this, adapter)
                config.mImageGetterForEmojiReactions = EmojiImageGetterForRowAdapter(this, adapter).apply {
                    emojiCustomZoomRate = 1.3636364f
                }
                listView.adapter = adapter
                // Marks the reply area as shown whenever the list is made visible.
                // onPrepareOptionsMenu uses this flag for the show/hide item title.
                publishDelegate.mShowReplyArea = true
            } else {
                listView.visibility = View.GONE
                listView.adapter = null
            }
        } ?: run {
            listView.visibility = View.GONE
            listView.adapter = null
        }
        // The toggle button and the options menu are refreshed after every rebuild, so
        // onPrepareOptionsMenu sees the new mStatusList size.
        publishDelegate.updateReplyAreaToggleButtonVisibility(null, mStatusList?.size ?: 0)
        supportInvalidateOptionsMenu()
    }

    private fun setupViews(extras: Bundle?) {
        publishDelegate.setupBodyEdit(extras, binding.bodyEdit)
        publishDelegate.addTextWatcherForTextCounter(binding.spoilerEdit)
        publishDelegate.addTextWatcherForAtCompletion(binding.bodyEdit) {
            // The setting is read each time the watcher fires, so changing it takes effect without
            // reopening the composer.
            val useScreenNameCompletion = TPConfig.useScreenNameCompletion.value
            if (useScreenNameCompletion) {
                // ユーザ名補完
                lifecycleScope.launch {
                    delay(100) //@を消して後で表示するまで少し空ける
                    publishDelegate.showFediverseScreenNameSelectDialog(
                        binding.bodyEdit,
                        myAccountIdWIN,
                        false
                    )
                }
            }
        }
        @Suppress("DEPRECATION")
        publishDelegate.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(binding.root)
        initToolbarButtons()
        // S: 返信元ステータス作成
        lifecycleScope.launch {
            // The reply list loads asynchronously. The hide-by-default toggle runs only after
            // loading finishes, so it works with the real list size.
            setupReplyStatusList()
            if (TPConfig.isHideComposeReplyAreaByDefault) {
                // 返信元表示を閉じる
                publishDelegate.toggleReplayAreaVisibility(binding.list, null, mStatusList?.size ?: 0)
            }
        }
        // E: 返信元ステータス作成
        // S: センシティブON/OFF ボタン
        binding.sensitiveButton.let {
            it.setOnClickListener {
                // Each tap inverts the flag, then recolors the button from the new value.
                mReplyData.sensitive = mReplyData.sensitive.not()
                updateSensitiveButton()
            }
        }
        updateSensitiveButton()
        // E: センシティブON/OFF ボタン
        // S: スポイラーON/OFF ボタン
        binding.spoilerButton.let {
            it.setOnClickListener {
                mReplyData.spoilerEnabled = mReplyData.spoilerEnabled.not()
                updateSpoilerAreaState()
            }
        }
        // S: スポイラー入力エリア
        binding.spoilerEdit.let {
            FontUtil.setAppTypeface(it) // フォント反映
            publishDelegate.setEditFontSize(it)
            // The saved spoiler text is put back into its field before updateSpoilerAreaState
            // decides whether the field is visible.
            it.setText(mReplyData.spoilerText)
        }
        updateSpoilerAreaState()
        // E: スポイラー入力エリア

        // S: 公開範囲ボタン
        binding.visibilityButton.let {
            it.setOnClickListener {
                // A set editStatusId means an existing post is being edited. Its visibility cannot
                // change, so a message is shown instead of the menu.
                if (mReplyData.editStatusId != null) {
                    // 編集時には変更できない
                    Toast.makeText(this, string.cant_change_visibility_when_edit, Toast.LENGTH_SHORT).show()
                } else {
                    showVisibilitySelectMenu()
                }
            }
        }
        updateVisibilityButtonState()
        // E: 公開範囲ボタン

        // S: ローカルのみ表示ボタン
        binding.localOnlyButton.visibility = View.GONE
        // E: ローカルのみ表示ボタン

        publishDelegate.updateReplyAreaToggleButtonVisibility(null, mStatusList?.size ?: 0)
        publishDelegate.updateAttachedImageAreaVisibility(binding.LinearLayoutForPicture)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logger.dd { "start[${item.itemId}]" }
        when (item.itemId) {
            com.fennoria.publish_common.R.id.menu_tweet ->
                // ツイートボタン
                composeViewModel.submit()
            com.fennoria.publish_common.R.id.menu_account ->
                // 切り替えボタン
                showAccountSelectDialog()
            com.fennoria.publish_common.R.id.menu_hide_reply_area ->
                // 返信元欄の表示/非表示の切り替え
                publishDelegate.toggleReplayAreaVisibility(binding.list, null, mStatusList?.size ?: 0)
            com.fennoria.publish_common.R.id.menu_hide_attached_image_area ->
                // 添付イメージ表示/非表示の切り替え
                publishDelegate.toggleAttachedImageAreaVisibility(binding.LinearLayoutForPicture)
            com.fennoria.publish_common.R.id.menu_link_to_other_tweet -> {
                // 他のツイートにリンク（or解除）
                if (mReplyData.hasReplyTo) {
                    mReplyData.inReplyToStatusId = null
                    mReplyData.quoteId = null
                    lifecycleScope.launch {
                        setupReplyStatusList()
                    }
                } else {
                    ShowLinkToOtherTootMenuPresenter(this).showTootSelectMenu()
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun showAccountSelectDialog() {
        // The account cannot change while a reply target is set. The user must first clear the
        // link through the link menu item.
        if (mReplyData.hasReplyTo) {
            Toast.makeText(this, string.cant_change_account_when_reply, Toast.LENGTH_SHORT).show()
            // 返信先があるときはアカウントを変更できない
            return
        }

        // Offers Mastodon, Misskey and Bluesky accounts. Whichever one is chosen goes to
        // switchToOtherAccount.
        this.mainUseCaseProvider.showAccountSelectDialog(
            this,
            myAccountIdWIN,
            listOf(ServiceType.Mastodon, ServiceType.Misskey, ServiceType.Bluesky)
        ) { account ->
            switchToOtherAccount(account)
        }
    }

    private fun showVisibilitySelectMenu() {
        val builder = createIconAlertDialogBuilderFromIconProvider()

        // Entries are shown in the order of visibilityExResources. Two visibilities appear only
        // when instanceCompatChecker reports that the current instance supports them.
        for (rescIds in Mastodon4jUtil.visibilityExResources) {
            // kmy.blue限定のVisibility
            if (rescIds.visibility == Status.Visibility.PublicUnlisted &&
                !instanceCompatChecker.isVisibilityKmybluePublicUnlistedAvailable()) {
                logger.ii("PublicUnlisted (ローカル公開) は kmy.blue のみ")
                continue
            }
            // fedibird限定のVisibility
            if (rescIds.visibility == Status.Visibility.Personal &&
                !instanceCompatChecker.isVisibilityPersonalAvailable()) {
                logger.ii("Personal は fedibird のみ")
                continue
            }

            // The visibility currently selected is drawn with a blue icon, and all other entries
            // use the default icon color.
            val iconColor = if (mReplyData.visibility == rescIds.visibility) {
                TPColor.COLOR_BLUE
            } else {
                TPColor.ICON_DEFAULT_COLOR
            }
            val titleText = SpannableStringBuilder()
            // The two instance-specific visibilities get an instance mark and a space before their
            // label.
            when(rescIds.visibility) {
                Status.Visibility.Personal -> {
                    SharedMstUtil.appendInstanceMark(titleText, SpecialInstanceType.Fedibird, this)
                    titleText.append(" ")
                }
                Status.Visibility.PublicUnlisted -> {
                    SharedMstUtil.appendInstanceMark(titleText, SpecialInstanceType.KmyBlue, this)
                    titleText.append(" ")
                }
                else -> { /* ignored */ }
            }
            titleText.append(getString(rescIds.textId))
            // Choosing an entry stores the new visibility and refreshes the button icon
            // immediately.
            builder.addMenu(MenuIcon(rescIds.iconId, iconColor), titleText) {
                mReplyData.visibility = rescIds.visibility
                updateVisibilityButtonState()
            }
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_cancel, null)
        builder.show()
    }

    // アクションバーのアカウントアイコンを設定
    private fun startLoadActionBarAccountIcon() {
        // Each call starts a new load in lifecycleScope, for the account named by mScreenNameWIN.
        lifecycleScope.launch {
            LoadAccountIconForActionBarPresenter(this@TootComposeActivity)
                .loadAsync(mScreenNameWIN, myAccountIdWIN, ServiceType.Mastodon)
        }
    }

    private fun updateTitleIn() {
        // 文字数とアカウント名をタイトルに表示
        val sb = SpannableStringBuilder()
        val body = binding.bodyEdit.text.toString()
        // Spoiler text counts toward the length only while the spoiler is enabled.
        val spoilerText = if (mReplyData.spoilerEnabled) binding.spoilerEdit.text.toString() else ""
        val len = MstTextCounter().countTootLength(body, spoilerText)
        logger.dd { "doUpdateTitle length[$len]" }
        // With a limit of 500 and a length of 520, the remaining-count mode shows "[-20" plus the
        // chars label, and signalLength below becomes true. In the typed-count mode, a length of 0
        // shows no prefix at all.
        val sbLength = if (TPConfig.showRemainTweetLength.value) {
            // 残り可能文字数
            "[" + (instanceTootLengthLimit - len) + getString(string.write_view_chars) + "] "
        } else {
            // 入力済み文字数
            if (len > 0) {
                "[" + len + getString(string.write_view_chars) + "] "
            } else {
                ""
            }
        }
        val signalLength = len > instanceTootLengthLimit
        if (sbLength.isNotEmpty()) {
            sb.appendWith(sbLength).relativeSize(0.9f)
        }
        // Editing mode replaces the base title, and it also changes the submit button label
        // further down.
        if (mReplyData.editStatusId != null) {
            sb.append(getString(string.mst_compose_activity_title_edit))
        } else {
            sb.append(composeViewModel.mBaseTitle)
        }
        val account = accountRepository.getAccountByAccountId(myAccountIdWIN)
        sb.append(" ")
        // Uses the account alias or screen name when the account is found. Otherwise it shows "@"
        // followed by mScreenNameWIN.
        val title = account?.getAccountAliasOrScreenName() ?: "@$mScreenNameWIN"
        sb.append(title)
        // 色適用
        publishDelegate.setTitleTextColor(sb, signalLength, account)
        supportActionBar?.setTitle(sb)

        if (mReplyData.editStatusId != null) {
            binding.submitButtonTop.text = getString(string.mst_compose_activity_title_edit)
        } else {
            binding.submitButtonTop.text = getString(string.toot_button)
        }
    }

    /**
     * Every item looked up here must exist in the inflated menu, because findItem results are used
     * without null checks.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        logger.dd { "start" }
        val iconProvider = TPIcons
        // アカウントメニュー
        menu.findItem(com.fennoria.publish_common.R.id.menu_account)
            .setVisible(true).icon =
            iconProvider.accounts.defaultColor().toDrawable(this, IconSize(28))
        menu.findItem(com.fennoria.publish_common.R.id.menu_add_link)
            .setTitle(string.menu_add_app_link_zonepane)

        // ツイートボタン
        val sp = PrefUtil.getSharedPreferences()
        // The toolbar send item is shown only when the ShowActionbarTweetButton preference is
        // true. It defaults to false.
        menu.findItem(com.fennoria.publish_common.R.id.menu_tweet).setVisible(
            sp.getBoolean(
                "ShowActionbarTweetButton",
                false
            )
        )
            .setTitle(string.toot_button)
            .setIcon(iconProvider.sendButton.toDrawable(this, IconSize(28)))
        // The reply area item is shown only with a non-empty chain. Its title depends on whether
        // the area is currently visible.
        if (mStatusList != null) {
            if (mStatusList!!.size >= 1) {
                // リプライ時、返信元ステータス関連
                // 「返信元欄を表示」メニュー
                menu.findItem(com.fennoria.publish_common.R.id.menu_hide_reply_area)
                    .setVisible(true)
                    .setTitle(
                        if (publishDelegate.mShowReplyArea) {
                            string.menu_hide_reply_area
                        } else {
                            string.menu_show_reply_area
                        }
                    )
                    .setIcon(
                        iconProvider.reply.withColor(
                            FuncColor.config
                        ).toDrawable(this)
                    )
            } else {
                menu.findItem(com.fennoria.publish_common.R.id.menu_hide_reply_area)
                    .setVisible(false)
            }
        } else { // mStatusList==null
            menu.findItem(com.fennoria.publish_common.R.id.menu_hide_reply_area)
                .setVisible(false)
        }
        // 「添付画像欄を表示」メニュー
        menu.findItem(com.fennoria.publish_common.R.id.menu_hide_attached_image_area)
            .setVisible(true)
            .setTitle(
                if (publishDelegate.mShowAttachedImageArea) {
                    string.menu_hide_attached_image_area
                } else {
                    string.menu_show_attached_image_area
                }
            )
            .setIcon(iconProvider.picture.withColor(FuncColor.config).toDrawable(this))
        // 「他のツイートにリンク」メニュー
        menu.findItem(com.fennoria.publish_common.R.id.menu_link_to_other_tweet)
            .setVisible(true).setTitle(
                SSUtil.replaceToMastodonStyle(
                    this,
                    if (!mReplyData.hasReplyTo) {
                        string.menu_reply_to_other_tweet
                    } else {
                        string.menu_cancel_reply_to_other_tweet // 選択済みのときは解除を促す
                    }
                )
            )
            .setIcon(iconProvider.linkToAnotherTweet.toDrawable(this))
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Saves the attachments, the reply data and the two account keys that onRestoreInstanceState
     * requires. The key names must stay identical in both methods.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        logger.ii("save")
        mFileAttachDelegate.onSaveInstanceState(outState)
        mReplyData.onSaveInstanceState(outState)
        outState.putString("ScreenName", mScreenNameWIN.screenName.rawValue)
        outState.putString("InstanceName", mScreenNameWIN.instanceName.rawValue)
    }

    override fun onChangedSelectedPicture() {
        // The sensitive button depends on the attachment count, so it is refreshed whenever the
        // attachment selection changes.
        publishDelegate.updateAttachedImageAreaVisibility(binding.LinearLayoutForPicture)
        updateSensitiveButton()
    }

    // アカウント切り替え
    fun switchToOtherAccount(account: TPAccount) {
        // Misskey and Bluesky accounts hand the current text to
        // SwitchToAnotherServiceAccountPresenter. A Mastodon account stays in this composer. Any
        // other service type is only logged.
        when(account.serviceType) {
            ServiceType.Misskey -> {
                // Passes the body, spoiler text, both flags and the visibility converted to its
                // Misskey raw value.
                SwitchToAnotherServiceAccountPresenter(
                    this,
                    accountRepository.getAccountByAccountId(myAccountIdWIN)!!,
                    account,
                ).switchToMisskeyAccount(
                    binding.bodyEdit.text.toString(),
                    binding.spoilerEdit.text.toString(),
                    mReplyData.spoilerEnabled,
                    mReplyData.sensitive,
                    mReplyData.visibility.toMkyVisibility.rawValue,
                )
            }
            ServiceType.Bluesky -> {
                // The spoiler text is prepended as its own line when enabled and non-empty. For
                // example, spoiler "CW" and body "hi" become "CW\nhi".
                val sb = StringBuilder()
                val spoilerText = binding.spoilerEdit.text.toString()
                if (mReplyData.spoilerEnabled && spoilerText.isNotEmpty()) {
                    sb.append(spoilerText).append("\n")
                }
                sb.append(binding.bodyEdit.text.toString())
                SwitchToAnotherServiceAccountPresenter(
                    this,
                    accountRepository.getAccountByAccountId(myAccountIdWIN)!!,
                    account,
                ).switchToBlueskyAccount(
                    sb.toString()
                )
            }
            ServiceType.Mastodon -> {
                logger.ii("アカウント変更: ${account.screenName} -> ${account.accountIdWIN}")
                // Switching within Mastodon only replaces mScreenNameWIN and refreshes the title,
                // icon and bar color. The typed text and attachments stay as they are.
                mScreenNameWIN = account.screenNameWIN
                composeViewModel.updateTitle()
                startLoadActionBarAccountIcon()
                publishDelegate.setActionBarColor(account, supportActionBar!!)
            }
            else -> {
                logger.ee("illegal service type: ${account.serviceType}")
            }
        }
    }

    fun updateSensitiveButton() {
        // The button color reflects the flag, and the button is shown only while at least one file
        // is attached.
        val color = publishDelegate.getTextButtonColor(mReplyData.sensitive)
        binding.sensitiveButton.let {
            it.setTextColor(color.value)
            it.visibility = if (mFileAttachDelegate.attachedFileCount >= 1)
                View.VISIBLE
            else
                View.GONE
        }
    }

    fun updateSpoilerAreaState() {
        // The spoiler field is visible only while the flag is on. Its text is kept while it is
        // hidden.
        val color = publishDelegate.getTextButtonColor(mReplyData.spoilerEnabled)
        binding.spoilerButton.let {
            it.setTextColor(color.value)
        }
        binding.spoilerEdit.let {
            if (mReplyData.spoilerEnabled)
                it.visibility = View.VISIBLE
            else
                it.visibility = View.GONE
        }
    }

    fun updateVisibilityButtonState() {
        // Called after every visibility change and once during setup, so the icon always matches
        // mReplyData.visibility.
        val icon = Mastodon4jUtil.getVisibilityIcon(mReplyData.visibility)
        binding.visibilityButton.setIcon(
            IconWithColor(icon).toDrawable(this, IconSize(28))
        )
    }
}
