/*
 * Composes and submits a Misskey note. onCreate resolves the posting account from intent extras,
 * falling back to the current or first Misskey account, then sets up the toolbar and editor views.
 * After that it restores a draft or downloads the files of a note being edited. The chosen account
 * lives only in mScreenNameWIN, and myAccountIdWIN looks up its id again on every read, so an
 * in-service account switch just replaces that field and refreshes the title, icon and colors.
 * Reply, visibility, spoiler, sensitive and local-only state sit in mReplyData: the buttons change
 * it and the update*State methods draw it. Title refreshes and submission arrive as ViewModel
 * effects, and setupReplyStatusList fills mStatusList with the reply chain for the RecyclerView
 * and the options menu.
 */
package com.fennoria.publish_mky

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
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
import com.fennoria.common.R as CommonResources
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.core_fediverse.MkyServerCompatChecker
import com.fennoria.mst_core.toMstVisibility
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.core_fediverse.loadMkyServerInfoFromFileOrNull
import com.fennoria.core.repository.MkyNoteRepository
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
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.publish_common.R
import com.fennoria.publish_common.ComposeActivityBase
import com.fennoria.publish_common.ComposeActivityViewModel
import com.fennoria.publish_common.LoadAccountIconForActionBarPresenter
import com.fennoria.publish_common.draft.ShowDraftListPresenter
import com.fennoria.publish_common.presenter.PublishDelegate
import com.fennoria.publish_common.presenter.SwitchToAnotherServiceAccountPresenter
import com.fennoria.publish_common.usecase.FileAttachDelegate
import com.fennoria.publish_fediverse.databinding.ActivityTootNoteComposeBinding
import com.fennoria.publish_mky.draft.NoteDraftPresenter
import com.fennoria.publish_mky.draft.NoteDraftRepository
import com.fennoria.publish_mky.model.NoteReplyData
import com.fennoria.publish_mky.presenter.NoteStartPresenter
import com.fennoria.publish_mky.presenter.ShowLinkToOtherNoteMenuPresenter
import com.fennoria.publish_mst.presenter.EditFileDownloader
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
import java.util.LinkedList
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import misskey4j.entity.Meta

class NoteComposeActivity : ComposeActivityBase() {
    /**
     * Assigned in onCreate right after the theme is applied. The lazy delegates below read views
     * from it, so nothing may touch them before that assignment.
     */
    lateinit var binding: ActivityTootNoteComposeBinding

    /**
     * Holds the reply target first, followed by its ancestors in reply order. It is null, or
     * empty, when there is no target or the fetch failed, and then the reply area and its menu
     * item stay hidden.
     */
    private var mStatusList: LinkedList<ListData>? = null

    /**
     * Lazy because it reads views from binding and the applicationDetailsSettingsLauncher property
     * declared further down. If built eagerly, both would still be uninitialized here. Its first
     * use happens through publishDelegate.onCreate in onCreate.
     */
    internal val mFileAttachDelegate: FileAttachDelegate by lazy {
        FileAttachDelegate(
            this, 4, 512, logger,
            applicationDetailsSettingsLauncher,
            binding.LinearLayoutForPicture,
            4
        )
    }

    /**
     * Built around the same FileAttachDelegate instance, so the attachment counts read here and
     * those used by the delegate refer to the same files.
     */
    override val publishDelegate: PublishDelegate by lazy {
        PublishDelegate(this, logger, mFileAttachDelegate)
    }

    /** 下書きプレゼンター */
    override val draftPresenter = NoteDraftPresenter(this)

    /** 返信先情報 */
    val mReplyData = NoteReplyData()

    /** 投稿に使うアカウントの ScreenName */
    var mScreenNameWIN: ScreenNameWIN = ScreenNameWIN.of("", "")

    /**
     * Built once, on first use, with the Meta that serverInfo reads at that moment. A later switch
     * to another Misskey account keeps this same checker.
     */
    private val serverCompatChecker: MkyServerCompatChecker by lazy { MkyServerCompatChecker(logger, serverInfo) }

    /**
     * Registered as a property initializer, so it exists before the activity is started, as the
     * Activity Result API requires. On return from the settings screen the permission is checked
     * again, and the media quick action opens only if it is now granted.
     */
    private val applicationDetailsSettingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult())
        { result: ActivityResult ->
            if (ContextCompat.checkSelfPermission(
                    this,
                    CS.PERMISSION_READ_MEDIA_IMAGES_OR_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                publishDelegate.showMediaQuickAction()
            } else {
                logger.ww("設定画面から戻るも権限がないので続行不可")
            }
        }

    /**
     * The configuration and theme calls must come before the layout is inflated so that the
     * inflated views use them. Any early return (missing INSTANCE_NAME, no Misskey account, no
     * saved account) finishes the activity before views are set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedUtilProvider.setupApplicationConfig(this, logger) // setContentViewより先に設定
        Theme.currentTheme.load()
        sharedUtilProvider.setThemeWithStatusBar(this, ThemeType.WithToolbar)
        SharedUtil.setRequestedOrientation(this)
        binding = ActivityTootNoteComposeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        logger.ii("start")

        // デリゲートクラスの初期設定
        publishDelegate.onCreate()

        // ActionBarの設定
        val toolbar1 = binding.toolbar1
        @Suppress("DEPRECATION")
        setSupportActionBar(toolbar1)

        // 復元処理
        mFileAttachDelegate.onRestoreInstanceState(savedInstanceState)

        // 1.extrasの値を読み込み
        var accountIdWIN: AccountIdWIN = AccountIdWIN.DEFAULT
        var errorMessage: CharSequence? = null
        val extras = intent.extras
        // -1 means no draft to restore. It is compared again before draftPresenter.restoreDraft is
        // called.
        var restoreDraftKey = -1L
        // Without extras, accountIdWIN stays DEFAULT and no reply data or errorMessage is loaded.
        // Whether to continue is then decided only by the account lookup below.
        if (extras != null) {
            // まずインスタンス名を読み込み
            val instanceNameRaw: String = extras.getString("INSTANCE_NAME", "") ?: ""
            // INSTANCE_NAME is required. If it is absent or empty, a toast is shown and the
            // activity finishes.
            if (instanceNameRaw.isEmpty()) {
                Toast.makeText(this, "need INSTANCE_NAME", Toast.LENGTH_SHORT).show()
                finish()
                return
            }
            logger.dd { "instanceNameRaw[$instanceNameRaw]" }

            // アカウント情報
            val accountIdString: String? = extras.getString("ACCOUNT_ID")
            val wrongAccountIdMaybe = "-1"
            // An absent ACCOUNT_ID is replaced by wrongAccountIdMaybe, so AccountIdWIN.of always
            // receives a string.
            accountIdWIN = AccountIdWIN.of(accountIdString ?: wrongAccountIdMaybe, instanceNameRaw)
            // A default account id is swapped for the current or first Misskey account. If no
            // Misskey account exists, there is nothing to post with and the activity finishes.
            if (accountIdWIN.isDefaultAccountId()) {
                val mainAccountIdStringWIN =
                    AccountLoader(logger, this).currentOrFirstMisskeyAccount?.accountIdWIN
                if (mainAccountIdStringWIN != null) {
                    accountIdWIN = mainAccountIdStringWIN
                } else {
                    Toast.makeText(this, "need mainAccount of misskey", Toast.LENGTH_SHORT).show()
                    finish()
                    return
                }
            }
            logger.dd { "accountIdWIN[$accountIdWIN]" }

            // 各種引き継ぎ情報の読み込み
            val savedVisibilityList = InitialVisibilityRepository.instance.load()
            // Finds the saved initial visibility for this account. With no entry (or no saved
            // list) the note starts as Public with local-only off.
            val savedVisibility = savedVisibilityList?.firstOrNull { it.accountIdWIN == accountIdWIN }
            val visibilityType = MkyVisibilityType.fromValue(
                savedVisibility?.initialVisibility ?: MkyVisibilityType.Public.rawValue
            )
            val isLocalOnly = savedVisibility?.initialVisibilityLocalOnly ?: false
            mReplyData.loadFromExtras(extras, visibilityType, isLocalOnly)
            // Launched from a notification: the fixed id passed to cancel is cleared from the
            // status bar.
            if (extras.getBoolean("FROM_NOTIFICATION")) {
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(1)
            }

            restoreDraftKey = extras.getLong("RESTORE_DRAFT_KEY", -1)

            errorMessage = extras.getCharSequence("ERROR_MESSAGE")
        }
        logger.dd { "errorMessage[$errorMessage]" }

        // 2.Activityのイニシャライズ
        // DB読み込み、アカウント選択
        val savedAccount = accountRepository.getAccountByAccountId(accountIdWIN)
        // ScreenName があれば、そのアカウントをセット
        val screenNameWIN = savedAccount?.screenNameWIN
        if (screenNameWIN != null) {
            mScreenNameWIN = screenNameWIN
        } else {
            Toast.makeText(this, "Please log-in first", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // Safe to dereference because setSupportActionBar ran above with the toolbar.
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)
        actionBar.setLogo(com.fennoria.shared_core.R.drawable.ic_launcher)
        val toolbar = binding.toolbar1
        publishDelegate.setLogoImageViewClickListener(toolbar) {
            showAccountSelectDialog()
        }
        startLoadActionBarAccountIcon()
        publishDelegate.setActionBarColor(savedAccount, actionBar)
        // View の設定
        if (extras != null) {
            // On recreation the attachments already came back through onRestoreInstanceState, so
            // shared files from the extras are loaded only on a fresh start.
            if (savedInstanceState != null) {
                logger.dd { "復元処理なので共有対応は不要" }
            } else {
                // 共有対応
                publishDelegate.loadAttachFilesFromExtras(extras)
            }
        }
        collectFlows() // ViewModel等の準備完了後に購読を有効化する
        setupViews(extras)
        // Must be captured before updateTitleIn, which appends this base title after the length
        // counter.
        composeViewModel.mBaseTitle = title
        updateTitleIn()
        // Runs after setupViews, so the views that setupViews fills from extras and mReplyData are
        // already initialized when the draft is applied.
        if (restoreDraftKey != -1L) {
            // 下書きからの復元
            draftPresenter.restoreDraft(restoreDraftKey)
        }
        // エラーメッセージがある場合の処理
        if (errorMessage != null) {
            ShowExceptionMessagePresenter.showErrorMessage(this, errorMessage, true)
        }
        publishDelegate.ensureNotificationPermission()

        // 編集モード時のファイル読み込み
        val fileUrls = mReplyData.editAttachedFileUrls
        // Only on a fresh start: after recreation the already-downloaded files return through the
        // saved attachment state instead.
        if (savedInstanceState == null && !fileUrls.isNullOrEmpty()) {
            logger.dd { "editAttachedFileUrls.size[${fileUrls.size}]" }
            lifecycleScope.launch {
                val downloader = EditFileDownloader(this@NoteComposeActivity, mFileAttachDelegate, logger)
                downloader.downloadAndAttachFiles(fileUrls, mReplyData.editAttachedFileDescriptions)
            }
        }
    }

    private fun collectFlows() {
        lifecycleScope.launch {
            // Collection restarts each time the lifecycle reaches CREATED and is cancelled below
            // it, so effects are also handled while the activity is stopped but not destroyed.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                launch { composeViewModel.effect.collect { executeEffect(it) } }
            }
        }
    }

    /**
     * Every submit path (the top button and the menu_tweet item) goes through
     * composeViewModel.submit and arrives here as Submit, which builds a new NoteStartPresenter
     * each time.
     */
    internal fun executeEffect(effect: ComposeActivityViewModel.Effect) {
        logger.dd { "effect: $effect" }
        when (effect) {
            is ComposeActivityViewModel.Effect.UpdateTitle -> {
                updateTitleIn()
            }

            is ComposeActivityViewModel.Effect.Submit -> {
                NoteStartPresenter(this).startNote()
            }
        }
    }

    /**
     * Reads the server Meta for the current account's instance from a file. runBlocking blocks the
     * calling thread until it is read, and the result is null when nothing can be loaded.
     */
    private val serverInfo: Meta?
        get() = runBlocking {
            myAccountIdWIN.instanceName.loadMkyServerInfoFromFileOrNull(logger)
        }

    /**
     * 上部にある各種ボタン群の初期化
     */
    private fun initToolbarButtons() {
        publishDelegate.setSubmitButtonVisibility()
        // Does not post directly. The ViewModel emits Submit, which executeEffect turns into
        // NoteStartPresenter.startNote.
        binding.submitButtonTop.setOnClickListener { composeViewModel.submit() }
        binding.submitButtonTop.setCompoundDrawablesWithIntrinsicBounds(
            TPIcons.sendButton.toDrawable(this), null, null, null
        )
        publishDelegate
            .initPictureSelectButtons(binding.pictureSelectButton, binding.LinearLayoutForPicture)
        binding.hashtagButton.setOnClickListener {
            publishDelegate.showHashtagListMenu(binding.bodyEdit)
        }
        publishDelegate.updateHashtagButtonState(binding.hashtagButton)
        // A long press toggles live mode on the body editor and returns true, so no click follows.
        binding.hashtagButton.setOnLongClickListener {
            publishDelegate.switchLiveTweetMode(binding.bodyEdit, binding.hashtagButton)
            true
        }
        binding.screenNameSelectButton.setIcon(
            TPIcons.screenNameSelectButton.toDrawable(this, IconSize(28))
        )
        binding.screenNameSelectButton.setOnClickListener {
            publishDelegate.showFediverseScreenNameSelectDialog(binding.bodyEdit, myAccountIdWIN, true)
        }
        binding.mushButtonTop.setOnClickListener {
            openCustomEmojiPicker()
        }
        // A long press opens the same picker as a tap and consumes the event.
        binding.mushButtonTop.setOnLongClickListener {
            openCustomEmojiPicker()
            return@setOnLongClickListener true
        }
        publishDelegate.setMushroomButtonVisibility()

        // ドラフト関連
        binding.draftsButton.setIcon(TPIcons.draft.toDrawable(this, IconSize(28)))
        binding.draftsButton.setOnClickListener {
            // 下書き一覧を表示
            ShowDraftListPresenter(this, draftPresenter, NoteDraftRepository()).showDraftsMenu()
        }
    }

    /**
     * カスタム絵文字ピッカーを開く
     */
    private fun openCustomEmojiPicker() {
        // Only a NullPointerException from building or launching the intent is caught. It is
        // logged and no picker opens.
        try {
            val intent = activityProvider.createCustomEmojiPickerActivityIntent(
                this, mScreenNameWIN.instanceName, ServiceType.Misskey
            )
            mushLauncher.launch(intent)
        } catch (e: NullPointerException) {
            logger.e(e)
        }
    }

    private fun showAccountSelectDialog() {
        // 返信時はアカウント切替え禁止
        if (mReplyData.hasReplyTo) {
            Toast.makeText(this, PublicResourceIds.string.cant_change_account_when_reply, Toast.LENGTH_SHORT).show()
            return
        }
        // チャンネル投稿時はアカウント切替え禁止
        if (mReplyData.hasChannelId) {
            Toast.makeText(this, "チャンネル投稿なのでアカウント切替えできません", Toast.LENGTH_SHORT).show()
            return
        }
        // アカウント選択ダイアログを表示
        mainUseCaseProvider.showAccountSelectDialog(
            this,
            myAccountIdWIN,
            listOf(ServiceType.Mastodon, ServiceType.Misskey, ServiceType.Bluesky)
        ) { account: TPAccount -> switchToOtherAccount(account) }
    }

    private fun showVisibilitySelectMenu() {
        val iconAlertDialogBuilder: IconAlertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(this)
        // Builds one menu row per visibility resource. The row matching the current visibility
        // gets the blue icon, and choosing a row stores it and redraws the visibility button.
        for (r in Misskey4jUtil.visibilityResources) {
            val iconColor = if (mReplyData.visibility == r.visibility) {
                TPColor.COLOR_BLUE
            } else {
                TPColor.ICON_DEFAULT_COLOR
            }
            val title = SpannableStringBuilder()
            title.append(getString(r.textId))
            iconAlertDialogBuilder.addMenu(MenuIcon(r.iconId, iconColor), title) {
                mReplyData.visibility = r.visibility
                updateVisibilityButtonState()
            }
        }
        iconAlertDialogBuilder.setNegativeButton(CommonResources.string.common_cancel, null)
        iconAlertDialogBuilder.show()
    }

    /**
     * 現在選択中のアカウントのアイコンをアクションバーに読み込む
     */
    private fun startLoadActionBarAccountIcon() {
        // Reads mScreenNameWIN and myAccountIdWIN when called, so callers change the account first
        // and start the load afterwards.
        lifecycleScope.launch {
            LoadAccountIconForActionBarPresenter(this@NoteComposeActivity)
                .loadAsync(mScreenNameWIN, myAccountIdWIN, ServiceType.Misskey)
        }
    }

    /**
     * タイトルを設定（文字数カウント、アカウント名も）
     */
    private fun updateTitleIn() {
        val title = SpannableStringBuilder()

        // 本文を取得（スポイラーがセットされていれば、その文字列も取得）
        val noteText = binding.bodyEdit.text.toString()
        val spoilerText = if (mReplyData.spoilerEnabled) {
            binding.spoilerEdit.text.toString()
        } else {
            ""
        }
        // 文字数取得
        val currentLength = MkyTextCounter().countNoteLength(noteText, spoilerText)

        var lengthPart: CharSequence = ""
        logger.dd { "doUpdateTitle length[$currentLength]" }
        // With the remaining-count setting on, a limit of 3000 and 120 counted chars shows "[2880"
        // plus the unit "] ". At 3010 chars it shows -10, and isLimitOver makes setTitleTextColor
        // mark the title. With the setting off, the raw count is shown only when above zero.
        if (TPConfig.showRemainTweetLength.value) {
            val remainText = serverNoteLengthLimit - currentLength
            lengthPart = "[" + remainText + getString(PublicResourceIds.string.write_view_chars) + "] "
        } else if (0 < currentLength) {
            lengthPart = "[$currentLength" + getString(PublicResourceIds.string.write_view_chars) + "] "
        }
        val isLimitOver = serverNoteLengthLimit < currentLength
        if (0 < lengthPart.length) {
            title.appendWith(lengthPart).relativeSize(0.9f)
        }
        // Channel posts show the channel name in place of the activity title, but only when both
        // the id and the name are set.
        if (mReplyData.channelId != null && mReplyData.channelName != null) {
            title.append(mReplyData.channelName)
        } else {
            title.append(composeViewModel.mBaseTitle)
        }
        val myAccount = accountRepository.getAccountByAccountId(myAccountIdWIN)
        // Falls back to "@" plus the screen name's string form when the account is not in the
        // repository.
        val screenName = myAccount?.getAccountAliasOrScreenName() ?: ("@" + mScreenNameWIN)
        title.append(" ").append(screenName)
        publishDelegate.setTitleTextColor(title, isLimitOver, myAccount)
        supportActionBar?.setTitle(title)
        binding.submitButtonTop.text = getString(PublicResourceIds.string.mastodon_replace_keyword_note)
    }

    /**
     * Looked up from the repository on every read, so it follows any change to mScreenNameWIN. If
     * no Misskey account matches, accountProvider.mainAccountIdWIN is returned.
     */
    val myAccountIdWIN: AccountIdWIN
        get() {
            // ScreenName をもとに、アカウントDBからidを引いて返す
            return accountRepository.getAccountByScreenNameWIN(mScreenNameWIN, ServiceType.Misskey)?.accountIdWIN
                ?: accountProvider.mainAccountIdWIN
        }

    /**
     * Asks the lazily built checker on each read, so it reflects the server Meta captured when the
     * checker was first used.
     */
    val serverNoteLengthLimit: Int
        get() = serverCompatChecker.getMaxNoteTextLength()

    /**
     * Returns true only when the body is empty, there are no attachments, and the spoiler field is
     * either disabled or empty. With the spoiler disabled, text left in its field is ignored.
     */
    override fun isInitialInputState(): Boolean {
            // Activity最初のテキスト入力状態か
            if (mReplyData.spoilerEnabled) {
                if (0 < binding.spoilerEdit.text.length) {
                    return false
                }
            }
            return 0 == binding.bodyEdit.text.toString().length &&
                    0 == mFileAttachDelegate.attachedFileCount
        }

    /**
     * The sensitive button is visible only while there is an attachment, so it is refreshed
     * whenever the picture selection changes.
     */
    override fun onChangedSelectedPicture() {
        publishDelegate.updateAttachedImageAreaVisibility(binding.LinearLayoutForPicture)
        updateSensitiveButton()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        logger.dd { "start" }

        // Account
        menu.findItem(R.id.menu_account).setVisible(true)
            .setIcon(TPIcons.accounts.defaultColor().toDrawable(this, IconSize(28)))

        // Add link
        menu.findItem(R.id.menu_add_link).setTitle(PublicResourceIds.string.menu_add_app_link_zonepane)

        // Submit (Toot)
        val sharedPreferences: SharedPreferences =
            PrefUtil.getSharedPreferences()
        // Shown only when the ShowActionbarTweetButton preference is true. A missing preference
        // counts as false.
        menu.findItem(R.id.menu_tweet) // ツイートメニューの表示／非表示設定有効時のみ表示
            .setVisible(sharedPreferences.getBoolean("ShowActionbarTweetButton", false))
            .setTitle(PublicResourceIds.string.toot_button)
            .setIcon(TPIcons.sendButton.toDrawable(this, IconSize(28)))

        // 返信エリア非表示ボタン（返信元ステータスがある場合のみ表示）
        if (mStatusList != null && 1 <= mStatusList!!.size) {
            menu.findItem(R.id.menu_hide_reply_area).setVisible(true)
                .setTitle(
                    if (publishDelegate.mShowReplyArea) {
                        PublicResourceIds.string.menu_hide_reply_area
                    } else {
                        PublicResourceIds.string.menu_show_reply_area
                    }
                )
                .setIcon(TPIcons.reply.withColor(FuncColor.config).toDrawable(this))
        } else {
            menu.findItem(R.id.menu_hide_reply_area).setVisible(false)
        }

        // 添付画像エリア非表示ボタン
        menu.findItem(R.id.menu_hide_attached_image_area).setVisible(true)
            .setTitle(
                if (publishDelegate.mShowAttachedImageArea) {
                    PublicResourceIds.string.menu_hide_attached_image_area
                } else {
                    PublicResourceIds.string.menu_show_attached_image_area
                }
            )
            .setIcon(TPIcons.picture.withColor(FuncColor.config).toDrawable(this))

        // 他のツイートにリンク
        menu.findItem(R.id.menu_link_to_other_tweet).setVisible(true)
            .setTitle(
                SSUtil.replaceToMisskeyStyle(
                    this, if (!mReplyData.hasReplyTo) {
                        PublicResourceIds.string.menu_reply_to_other_tweet
                    } else {
                        PublicResourceIds.string.menu_cancel_reply_to_other_tweet
                    }
                )
            )
            .setIcon(TPIcons.linkToAnotherTweet.toDrawable(this))
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logger.dd { "start[" + item.itemId + "]" }
        when (item.itemId) {
            R.id.menu_account -> {
                showAccountSelectDialog()
                return true
            }

            R.id.menu_tweet -> {
                composeViewModel.submit()
                return true
            }

            R.id.menu_hide_reply_area -> {
                val replyListView = binding.list
                // A null list is passed as size 0.
                publishDelegate.toggleReplayAreaVisibility(replyListView, null, (mStatusList?.size ?: 0))
                return true
            }

            R.id.menu_hide_attached_image_area -> {
                publishDelegate.toggleAttachedImageAreaVisibility(binding.LinearLayoutForPicture)
                return true
            }

            R.id.menu_link_to_other_tweet -> {
                if (!mReplyData.hasReplyTo) {
                    ShowLinkToOtherNoteMenuPresenter(this).showTootSelectMenu()
                } else {
                    // Clears both the reply and the quote target, then reloads the list. With no
                    // target it hides the list and calls supportInvalidateOptionsMenu, so the menu
                    // rebuilds.
                    mReplyData.inReplyToStatusId = null
                    mReplyData.quoteId = null
                    lifecycleScope.launch { setupReplyStatusList() }
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        logger.ii("save")
        // The account is stored as two plain strings. onRestoreInstanceState needs both keys, or
        // it finishes the activity.
        mFileAttachDelegate.onSaveInstanceState(outState)
        mReplyData.onSaveInstanceState(outState)
        outState.putString("ScreenName", mScreenNameWIN.screenName.rawValue)
        outState.putString("InstanceName", mScreenNameWIN.instanceName.rawValue)
    }

    /**
     * Android calls this after onCreate, so the saved reply data and account here replace what
     * onCreate read from the extras. This keeps an account switch made before recreation.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        logger.ii("restore")
        mReplyData.onRestoreInstanceState(savedInstanceState)

        // アカウントを復元
        val screenName = savedInstanceState.getString("ScreenName")
        val instanceName = savedInstanceState.getString("InstanceName")
        // Without both keys the account cannot be rebuilt, so the activity finishes.
        if (screenName == null || instanceName == null) {
            Toast.makeText(this, "need ScreenName and InstanceName", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        mScreenNameWIN = ScreenNameWIN.of(screenName, instanceName)
        composeViewModel.updateTitle()
        startLoadActionBarAccountIcon()
        val myAccount = accountRepository.getAccountByAccountId(myAccountIdWIN)
        val actionBar = supportActionBar!!
        publishDelegate.setActionBarColor(myAccount, actionBar)
    }

    /**
     * 各Viewの初期設定
     */
    private fun setupViews(extras: Bundle?) {
        // Watchers are attached to both editors before the buttons are initialized. The
        // at-completion watcher opens the screen-name dialog only when useScreenNameCompletion is
        // on.
        publishDelegate.setupBodyEdit(extras, binding.bodyEdit)
        publishDelegate.addTextWatcherForTextCounter(binding.spoilerEdit)
        publishDelegate.addTextWatcherForAtCompletion(binding.bodyEdit) {
            if (TPConfig.useScreenNameCompletion.value) {
                // 100ms 遅延させる
                lifecycleScope.launch {
                    delay(100)
                    publishDelegate.showFediverseScreenNameSelectDialog(
                        binding.bodyEdit,
                        myAccountIdWIN,
                        false
                    )
                }
            }
        }
        publishDelegate.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(binding.root)
        initToolbarButtons()

        // 返信関連
        lifecycleScope.launch {
            setupReplyStatusList()
            // Applied only after the list has loaded, so the toggle acts on the actual list size
            // and the mShowReplyArea value that loading set.
            if (TPConfig.isHideComposeReplyAreaByDefault) {
                publishDelegate.toggleReplayAreaVisibility(binding.list, null, (mStatusList?.size ?: 0))
            }
        }

        // センシティブボタン
        binding.sensitiveButton.setOnClickListener {
            mReplyData.sensitive = !mReplyData.sensitive
            updateSensitiveButton()
        }
        updateSensitiveButton()

        // スポイラーボタン
        binding.spoilerButton.setOnClickListener {
            mReplyData.spoilerEnabled = !mReplyData.spoilerEnabled
            updateSpoilerAreaState()
        }
        val spoilerText = binding.spoilerEdit
        FontUtil.setAppTypeface(spoilerText)
        publishDelegate.setEditFontSize(spoilerText)
        // The spoiler field starts from mReplyData, which was filled from the extras or the saved
        // state.
        spoilerText.setText(mReplyData.spoilerText)
        updateSpoilerAreaState()

        // 公開範囲ボタン
        binding.visibilityButton.setOnClickListener {
            showVisibilitySelectMenu()
        }
        updateVisibilityButtonState()

        // ローカル限定投稿フラグ
        binding.localOnlyButton.setOnClickListener {
            // Turning local-only off happens at once. Turning it on first needs the confirmation
            // dialog, and backing out of it leaves the flag false.
            if (mReplyData.localOnly) {
                mReplyData.localOnly = false
                updateLocalOnlyButtonState()
            } else {
                SharedMkyUtil.showLocalOnlyConfirmDialog(this) {
                    // ローカル限定フラグを有効化
                    mReplyData.localOnly = true
                    updateLocalOnlyButtonState()
                }
            }
        }
        updateLocalOnlyButtonState()

        // 返信エリア表示・非表示切替ボタン
        publishDelegate.updateReplyAreaToggleButtonVisibility(null, (mStatusList?.size ?: 0))
        // 画像エリア表示・非表示切替ボタン
        publishDelegate.updateAttachedImageAreaVisibility(binding.LinearLayoutForPicture)
    }

    /**
     * アカウント切替（アイコン更新＋編集画面カラー更新）
     */
    fun switchToOtherAccount(account: TPAccount) {
        // アカウントを別種別の場合、Activityを開き直す
        when (account.serviceType) {
            // Other services reopen compose for that account with the current texts and flags.
            // Visibility is converted to its Mastodon value, and the current account must exist in
            // the repository, or the !! fails.
            ServiceType.Mastodon -> {
                SwitchToAnotherServiceAccountPresenter(
                    this, accountRepository.getAccountByAccountId(myAccountIdWIN)!!, account
                ).switchToMastodonAccount(
                    bodyText = binding.bodyEdit.text.toString(),
                    spoilerText = binding.spoilerEdit.text.toString(),
                    spoilerEnabled = mReplyData.spoilerEnabled,
                    sensitive = mReplyData.sensitive,
                    visibility = mReplyData.visibility.toMstVisibility.value,
                )
            }

            ServiceType.Bluesky -> {
                // The Bluesky text is one plain string. An enabled, non-empty CW is put before the
                // body with a newline, so CW "spoiler" and body "hello" become "spoiler\nhello".
                val statusText = StringBuilder().apply {
                    // cwがあれば追加
                    val cwText = binding.spoilerEdit.text.toString()
                    if (mReplyData.spoilerEnabled && cwText.isNotEmpty()) {
                        append(cwText)
                        append("\n")
                    }
                    // 本文を追加
                    append(binding.bodyEdit.text.toString())
                }
                SwitchToAnotherServiceAccountPresenter(
                    this, accountRepository.getAccountByAccountId(myAccountIdWIN)!!, account
                ).switchToBlueskyAccount(bodyText = statusText.toString())
            }

            // Switching to another Misskey account keeps this activity and its input. Only the
            // account field, the title, the icon and the bar color change.
            ServiceType.Misskey -> {
                logger.ii("アカウント変更: ${account.screenName} -> ${account.accountIdWIN}")
                mScreenNameWIN = account.screenNameWIN
                composeViewModel.updateTitle()
                startLoadActionBarAccountIcon()
                val actionBar = supportActionBar!!
                publishDelegate.setActionBarColor(account, actionBar)
            }

            else -> {
                logger.ee("illegal service type: ${account.serviceType}")
            }
        }
    }

    fun updateLocalOnlyButtonState() {
        binding.localOnlyButton.setIcon(
            if (mReplyData.localOnly) {
                TPIcons2.localOnlyOnIcon(this)
            } else {
                TPIcons2.localOnlyOffIcon(this)
            }
        )
    }

    fun updateSensitiveButton() {
        val btn = binding.sensitiveButton
        btn.setTextColor(publishDelegate.getTextButtonColor(mReplyData.sensitive).value)
        // Visible only with at least one attached file. The text color shows whether the flag is
        // on.
        btn.visibility = if (1 <= mFileAttachDelegate.attachedFileCount) View.VISIBLE else View.GONE
    }

    fun updateSpoilerAreaState() {
        binding.spoilerButton.setTextColor(publishDelegate.getTextButtonColor(mReplyData.spoilerEnabled).value)
        // The spoiler field is hidden, not cleared, when disabled. updateTitleIn and
        // isInitialInputState then ignore its text.
        binding.spoilerEdit.visibility = if (mReplyData.spoilerEnabled) View.VISIBLE else View.GONE
    }

    fun updateVisibilityButtonState() {
        val visibilityIcon = Misskey4jUtil.getVisibilityIcon(mReplyData.visibility)
        binding.visibilityButton.setIcon(IconWithColor(visibilityIcon).toDrawable(this, IconSize(28)))
    }

    /**
     * 返信先ステータス一覧を読み込んで表示
     */
    suspend fun setupReplyStatusList() {
        val recyclerView = binding.list
        recyclerView.visibility = View.GONE
        mStatusList = null
        val inReplyToStatusId = mReplyData.inReplyToStatusId
        if (inReplyToStatusId != null) {
            // リプライのノートを読み込み
            val repository = MkyNoteRepository(logger)
            val replyToStatus = repository.getAsync(
                noteId = inReplyToStatusId,
                win = myAccountIdWIN
            )
            if (replyToStatus == null) {
                logger.dd { "inReplyToStatusId[$inReplyToStatusId], but not found." }
            } else {
                logger.dd { "inReplyToStatusId[$inReplyToStatusId]" }
                mStatusList = LinkedList()
                mStatusList!!.add(MkyNoteListData(replyToStatus))

                // リプライ先からReplyIdを読み込んで辿る（最大100件）
                var replyToId = replyToStatus.replyId
                var count = 0
                // At most 100 ancestors are added after the target, so the list holds up to 101
                // notes. For A replying to B replying to C (no reply), the list becomes [A, B, C]
                // and count ends at 2. A null or empty id, or a fetch returning null, stops the
                // walk.
                while (count < 100 && replyToId != null && replyToId.isNotEmpty()) {
                    val replyToNote = repository.getAsync(replyToId, myAccountIdWIN) ?: break
                    mStatusList!!.add(MkyNoteListData(replyToNote))
                    replyToId = replyToNote.replyId
                    count += 1
                }
            }
        }
        RecyclerViewUtil.setupRecyclerView(recyclerView, this)
        logger.dd { "statusList[${mStatusList?.size}]" }
        if (mStatusList == null || mStatusList!!.size < 1) {
            recyclerView.visibility = View.GONE
            recyclerView.adapter = null
        } else {
            recyclerView.visibility = View.VISIBLE
            val replyAdapterConfig = TimelineAdapterConfig()
            replyAdapterConfig.onRowClickListeners = TimelineAdapter.OnRowClickListeners(
                onClick = { _, position, view ->
                    // ツイート部分クリック
                    recyclerView.adapter as TimelineAdapter? ?: run {
                        // Row clicks only log here. An error is logged when the list has no
                        // adapter.
                        logger.ee("mAdapter is null")
                        return@OnRowClickListeners
                    }
                    logger.dd { "click at[$position], [$view]" }
                },
                onClickPicture = { _, listData, position, pictPosition ->
                    // 画像クリック
                    logger.ii("onClickRowListener.onClickPicture, [$position][${listData.type}]")
                    mediaUrlPresenter.openMediaOfListData(this, listData, pictPosition)
                }
            )
            replyAdapterConfig.myUserId = accountProvider.mainAccountId
            replyAdapterConfig.enableMute = false
            val replyAdapter = timelineAdapterProvider.createTimelineAdapter(
                this, null, myAccountIdWIN,
                mStatusList!!, replyAdapterConfig, logger, Theme.currentTheme
            )
            // Both image getters need the adapter, so they are put into the config after
            // createTimelineAdapter returns.
            replyAdapterConfig.mImageGetter = EmojiImageGetterForRowAdapter(this, replyAdapter)
            replyAdapterConfig.mImageGetterForEmojiReactions = EmojiImageGetterForRowAdapter(this, replyAdapter).apply {
                emojiCustomZoomRate = 1.3636364f
            }
            recyclerView.adapter = replyAdapter
            // A loaded list is always shown, so the area state is set to visible to match.
            publishDelegate.mShowReplyArea = true
        }

        // リプライ部分表示切替ボタン
        publishDelegate.updateReplyAreaToggleButtonVisibility(null, (mStatusList?.size ?: 0))
        // Rebuilds the menu, so onPrepareOptionsMenu re-evaluates the reply-area item for the new
        // list size.
        @Suppress("DEPRECATION")
        supportInvalidateOptionsMenu()
    }
}
