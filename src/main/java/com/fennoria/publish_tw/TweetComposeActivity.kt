/*
 * Runs the screen for composing a tweet, which can be a reply to other tweets or link to them, and
 * hands the send to TweetStartPresenter when the view model emits Submit. onCreate reads the
 * launch extras (account id, reply target, draft key, error message), resolves mScreenName, and
 * wires the toolbar through PublishDelegate. It then starts setupReplyStatusList in a coroutine to
 * build the rows of tweets being replied to. mScreenName is the shared state that picks the
 * sending account: myAccountId, the title and the action-bar icon all read it, and
 * switchToOtherAccount and state restore overwrite it. Because setupReplyStatusList can be started
 * again while a run is still pending, a generation counter makes the older run return before it
 * touches the list UI.
 */
package com.fennoria.publish_tw

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.common.R
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.core_tw.TwScreenNameSelectDialog
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.listdata.UserListData
import com.fennoria.core.repository.TwStatusRepository
import com.fennoria.core_tw.util.TwitterTextUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.FuncColor
import com.fennoria.domain.IconSize
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain_tw.TwitterDBCache
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.publish_common.ComposeActivityBase
import com.fennoria.publish_common.ComposeActivityViewModel.Effect
import com.fennoria.publish_common.LoadAccountIconForActionBarPresenter
import com.fennoria.publish_common.draft.ShowDraftListPresenter
import com.fennoria.publish_common.presenter.PublishDelegate
import com.fennoria.publish_common.usecase.FileAttachDelegate
import com.fennoria.publish_tw.databinding.ActivityTweetComposeBinding
import com.fennoria.publish_tw.draft.TweetDraftPresenter
import com.fennoria.publish_tw.draft.TweetDraftRepository
import com.fennoria.publish_tw.model.TweetReplyData
import com.fennoria.publish_tw.presenter.ConfirmAutoAccountChangeToReplyingUserOfInReplyToStatusPresenter
import com.fennoria.publish_tw.presenter.ShowLinkToOtherTweetMenuPresenter
import com.fennoria.publish_tw.presenter.ShowTweetComposeStatusClickMenuPresenter
import com.fennoria.publish_tw.presenter.ShowTwiccaEditTweetPluginListPresenter
import com.fennoria.publish_tw.presenter.TweetStartPresenter
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.CS
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.presenter.ShowExceptionMessagePresenter
import com.fennoria.shared_core.theme.load
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.shared_core.util.getAccountAliasOrScreenName
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.LinkedList
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.publish_common.R as PublishCommonR
import com.fennoria.shared_core.R as SharedCoreR

/**
 * ツイートのコンポーズ画面Activity
 */
class TweetComposeActivity : ComposeActivityBase() {
    /**
     * Assigned in onCreate before any view is touched; every method below reads views through it.
     */
    private lateinit var binding: ActivityTweetComposeBinding

    /**
     * Replaced in onCreate by the account lookup; if that lookup yields null the activity
     * finishes. myAccountId and startLoadActionBarAccountIcon dereference it with !!, so they rely
     * on onCreate having passed that check.
     */
    internal var mScreenName: ScreenName? = ScreenName("")
    /**
     * Looked up again on every read, so changing mScreenName is enough to change the sending
     * account. When no Twitter account matches the screen name, it falls back to
     * accountProvider.mainAccountId.
     */
    val myAccountId: AccountId
        get() {
            val account = accountRepository.getAccountByScreenNameWIN(
                mScreenName!!.withTwitterInstance,
                ServiceType.Twitter
            )
            return account?.accountId ?: accountProvider.mainAccountId
        }
    /**
     * Rows shown above the editor: the user row or the direct reply target first, then its
     * ancestors, then the statuses from inReplyToStatusIdList. Null means no rows. Callers pass
     * its size, or 0 when it is null, to the reply-area toggle helpers.
     */
    private var mStatusList: LinkedList<ListData>? = null

    // Incremented by each setupReplyStatusList call, so an older call stops after its fetches.
    private var mReplyListGeneration = 0

    /**
     * The draft button's ShowDraftListPresenter and the restore step in onCreate both use this
     * same instance.
     */
    override val draftPresenter: TweetDraftPresenter = TweetDraftPresenter(this)

    /**
     * Holds the reply target (inReplyToUserId, inReplyToStatusId, inReplyToStatusIdList). It is
     * filled from the extras, overwritten by saved state, and cleared from the menu.
     * setupReplyStatusList treats ids of 0 or less as unset.
     */
    internal val mReplyData = TweetReplyData()

    /**
     * lazy is required because applicationDetailsSettingsLauncher is declared below this property.
     * An eager initializer would read that field before it is assigned.
     */
    internal val mFileAttachDelegate: FileAttachDelegate by lazy {
        FileAttachDelegate(
            this,
            4,
            0,
            logger,
            applicationDetailsSettingsLauncher,
            null,
            1
        )
    }

    /**
     * Gets the same mFileAttachDelegate, so this screen and the delegate share one set of
     * attachments.
     */
    override val publishDelegate: PublishDelegate by lazy { PublishDelegate(this, logger, mFileAttachDelegate) }

    // 設定画面から戻ったときに権限があればメディア選択を続行する
    private val applicationDetailsSettingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The check runs on the current permission state, not on the returned result code,
            // because the settings screen does not report whether the user granted anything.
            if (ContextCompat.checkSelfPermission(this, CS.PERMISSION_READ_MEDIA_IMAGES_OR_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                publishDelegate.showMediaQuickAction()
            } else {
                logger.ww("設定画面から戻るも権限がないので続行不可")
            }
        }

    /**
     * registerForActivityResult must run before the activity reaches STARTED, which is why both
     * launchers are field initializers. Each result goes to a fresh
     * ShowTwiccaEditTweetPluginListPresenter.
     */
    internal val twiccaEditPluginLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            ShowTwiccaEditTweetPluginListPresenter(this).onActivityResult(it.resultCode, it.data)
        }

    /**
     * Collection lasts from CREATED until the lifecycle is destroyed, so effects emitted while the
     * screen is in the background are still handled.
     */
    private fun collectFlows() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                launch {
                    composeViewModel.effect.collect { effect: Effect ->
                        executeEffect(effect)
                    }
                }
            }
        }
    }

    /**
     * Submit builds a new TweetStartPresenter on each emission. UpdateTitle rebuilds the whole
     * title through updateTitleIn.
     */
    private fun executeEffect(effect: Effect) {
        logger.dd { "effect: $effect" }
        when (effect) {
            is Effect.UpdateTitle -> updateTitleIn()
            is Effect.Submit -> TweetStartPresenter(this).startTweet()
        }
    }

    /**
     * 各種ボタンのセットアップ（画像添付・ハッシュタグ・スクリーン名選択など）
     */
    @Suppress("KotlinConstantConditions")
    private fun initToolbarButtons() {
        // 送信ボタン
        publishDelegate.setSubmitButtonVisibility()
        // The top button sends through composeViewModel.submit(), the same effect path as the
        // menu_tweet action item.
        binding.submitButtonTop.also {
            it.setOnClickListener {
                composeViewModel.submit()
            }
            val drawable = TPIcons.sendButton.toDrawable(this)
            it.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        }

        // 画像添付ボタン
        publishDelegate.initPictureSelectButtons(
            binding.pictureSelectButton,
            binding.LinearLayoutForPicture
        )

        // ハッシュタグボタン
        @Suppress("RedundantSamConstructor")
        binding.hashtagButton.also {
            // A click opens the hashtag list for the body.
            it.setOnClickListener {
                publishDelegate.showHashtagListMenu(binding.bodyEdit)
            }
            publishDelegate.updateHashtagButtonState(binding.hashtagButton)
            // Returning true consumes the long press, so no click fires after the live-tweet mode
            // switch.
            it.setOnLongClickListener {
                publishDelegate.switchLiveTweetMode(binding.bodyEdit, binding.hashtagButton)
                true
            }
        }

        // @アイコンのボタン
        binding.screenNameSelectButton.also {
            val drawable = TPIcons.screenNameSelectButton.toDrawable(this, IconSize(28))
            it.icon = drawable
            // Passing true makes the picked name insert as "@name ", unlike the auto-completion
            // path, which passes false.
            it.setOnClickListener { showTwScreenNameSelectDialog(binding.bodyEdit, true) }
        }

        // マッシュルームボタン
        binding.mushButtonTop.also {
            it.setOnClickListener {
                publishDelegate.openEmojiPickerOrAppConfirm()
            }
            publishDelegate.setMushroomButtonVisibility()
        }

        // Twicca編集プラグインボタン
        binding.pluginButton.also {
            val twiccaEditTweetPlugins =
                publishDelegate.queryEditTweetTwiccaPlugins(packageManager)
            // The plugin query runs once, here, so the button's visibility is decided only when
            // the toolbar is set up.
            if (twiccaEditTweetPlugins.size >= 1) {
                val drawable = TPIcons.twiccaPlugin.toDrawable(this, IconSize(28))
                it.icon = drawable
                it.setOnClickListener {
                    ShowTwiccaEditTweetPluginListPresenter(this).show()
                }
            } else {
                it.visibility = View.GONE // プラグインがなければ非表示
            }
        }

        // 下書きボタン
        binding.draftsButton.also {
            val drawable = TPIcons.draft.toDrawable(this, IconSize(28))
            it.icon = drawable
            it.setOnClickListener {
                // A new TweetDraftRepository is created on each click, and it shares the
                // activity's draftPresenter.
                ShowDraftListPresenter(this, draftPresenter, TweetDraftRepository()).showDraftsMenu()
            }
        }
    }

    /**
     * アカウント選択ダイアログの表示.
     */
    private fun showAccountSelectDialog() {
        // The current account is passed in, and whichever account the user picks is applied
        // through switchToOtherAccount.
        mainUseCaseProvider.showAccountSelectDialog(
            this,
            myAccountId.withTwitterInstance,
            ServiceType.Twitter,
            null
        ) { account ->
            switchToOtherAccount(account)
        }
    }

    /**
     * 返信を引用ツイートに変換するかの確認ダイアログ表示.
     */
    private fun showConvertToQuoteTweetConfirmDialog(errMsgText: CharSequence) {
        // Shown only from onCreate, when the launch extras carry an error, the convert flag, and a
        // reply target that is in sStatusCache.
        val builder = createIconAlertDialogBuilderFromIconProvider()
        val confirmMessage =
            errMsgText.toString() + "\n\n" + getString(PublicResourceIds.string.write_view_convert_to_quote_tweet_config)
        builder.setMessage(confirmMessage)
        builder.setPositiveButton(R.string.common_yes) {
            val editText = binding.bodyEdit
            val oldBody = editText.text.toString()
            // A null result leaves the body and the reply state unchanged. Otherwise the reply
            // list is rebuilt and the title is refreshed, because both the body length and the
            // reply rows change.
            val newBody = mReplyData.convertReplyToQuoteTweet(oldBody)
            if (newBody != null) {
                editText.setText(newBody)
                lifecycleScope.launch {
                    setupReplyStatusList()
                    composeViewModel.updateTitle()
                }
            }
        }
        builder.setNegativeButton(R.string.common_cancel)
        builder.show()
    }

    /**
     * スクリーン名補完ダイアログの表示.
     */
    private fun showTwScreenNameSelectDialog(
        editText: EditText,
        withAtMark: Boolean
    ) {
        // The name is inserted at the current cursor position, followed by a trailing space so
        // typing can continue.
        TwScreenNameSelectDialog(this, lifecycleScope) { screenName ->
            val start = editText.selectionStart
            logger.dd { "onSelected: insert[$start][$screenName]" }
            val str = if (withAtMark) "@$screenName " else "$screenName "
            editText.text.insert(start, str)
        }.show()
    }

    /**
     * Called from onCreate, onRestoreInstanceState and switchToOtherAccount. Each call starts a
     * new load for the current mScreenName.
     */
    private fun startLoadActionBarAccountIcon() {
        lifecycleScope.launch {
            LoadAccountIconForActionBarPresenter(this@TweetComposeActivity).loadAsync(
                mScreenName!!.withTwitterInstance,
                AccountIdWIN.DEFAULT,
                ServiceType.Twitter,
            )
        }
    }

    /**
     * Returns true only when the body is empty and no file is attached.
     */
    override fun isInitialInputState(): Boolean {
        return binding.bodyEdit.text.toString().isEmpty() &&
                mFileAttachDelegate.attachedFileCount == 0
    }

    override fun onChangedSelectedPicture() {
        publishDelegate.updateAttachedImageAreaVisibility(binding.LinearLayoutForPicture)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The app config and theme are applied before the binding is inflated, so the inflated
        // views pick up the theme.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        Theme.currentTheme.load()
        sharedUtilProvider.setThemeWithStatusBar(this, ThemeType.WithToolbar)
        SharedUtil.setRequestedOrientation(this)
        binding = ActivityTweetComposeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        logger.ii("start")
        publishDelegate.onCreate()
        setSupportActionBar(binding.toolbar1)
        // Attachments from saved state are restored here. That is why the extras are not loaded
        // again further down on a restore.
        mFileAttachDelegate.onRestoreInstanceState(savedInstanceState)
        var targetAccountIdString = AccountId.DEFAULT
        var errMsgText: CharSequence? = null
        var convertToQuoteTweetFlag = false
        val bundle = intent.extras
        // A value of -1 means there is no draft to restore, both when no extras exist and when
        // RESTORE_DRAFT_KEY is absent.
        var restoreDraftKey = -1L
        if (bundle != null) {
            // 返信先データとアカウントの読み込み
            mReplyData.loadFromExtras(bundle)
            // A missing ACCOUNT_ID becomes AccountId("-1"), and the screen-name lookup below is
            // left to resolve it.
            targetAccountIdString = AccountId(
                bundle.getString("ACCOUNT_ID")
                    ?: "-1"
            )
            // 通知パネルクリックからの起動は通知をキャンセルする
            if (bundle.getBoolean("FROM_NOTIFICATION")) {
                val manager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                manager.cancel(1)
            }
            restoreDraftKey = bundle.getLong("RESTORE_DRAFT_KEY", -1L)
            errMsgText = bundle.getCharSequence("ERROR_MESSAGE") // nullable
            convertToQuoteTweetFlag = bundle.getBoolean("CONVERT_TO_QUOTE_TWEET_FLAG", false)
        }
        // Saved reply state is applied after loadFromExtras, so after a recreation it wins over
        // the original intent.
        if (savedInstanceState != null) {
            mReplyData.onRestoreInstanceState(savedInstanceState)
        }
        // The lookup result is stored even when it is null. In that case the activity finishes and
        // returns before any further setup.
        if (accountProvider.getMyScreenNameOfTwitter(targetAccountIdString).also { mScreenName = it } == null) {
            Toast.makeText(this, "Please log-in first", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // アクションバーの設定
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)
        actionBar.setLogo(SharedCoreR.drawable.ic_launcher)

        publishDelegate.setLogoImageViewClickListener(binding.toolbar1) {
            showAccountSelectDialog()
        }

        // アクションバー左アイコンの読み込み
        startLoadActionBarAccountIcon()

        // 引数の処理
        if (bundle != null) {
            // On a restore, attachments already came from savedInstanceState, and loading the
            // extras again would attach the shared files a second time.
            if (savedInstanceState != null) {
                logger.dd { "復元処理なので共有対応は不要" }
            } else {
                publishDelegate.loadAttachFilesFromExtras(bundle)
            }
        }
        collectFlows()

        // 本文入力領域の初期化
        publishDelegate.setupBodyEdit(bundle, binding.bodyEdit)

        // @補完
        publishDelegate.addTextWatcherForAtCompletion(binding.bodyEdit) {
            // The setting is checked on every trigger, and the dialog opens 100 ms later from a
            // coroutine rather than inside the watcher callback.
            if (TPConfig.useScreenNameCompletion.value) {
                lifecycleScope.launch {
                    delay(100L)
                    showTwScreenNameSelectDialog(binding.bodyEdit, false)
                }
            }
        }

        publishDelegate.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(binding.root)

        // タイトル初期化
        composeViewModel.mBaseTitle = title
        // mBaseTitle has to be stored first, because updateTitleIn appends it after the length
        // prefix.
        updateTitleIn()

        // ボタンなどの初期化
        initToolbarButtons()

        // 返信先ツイート
        lifecycleScope.launch {
            // The list is built asynchronously. The hide-by-default toggle runs only after the
            // build, so it receives the final row count.
            setupReplyStatusList()
            if (TPConfig.isHideComposeReplyAreaByDefault) {
                publishDelegate.toggleReplayAreaVisibility(
                    binding.list, binding.replyAreaToggleButton, mStatusList?.size ?: 0
                )
            }
        }

        // リプトグルボタン表示更新
        publishDelegate.updateReplyAreaToggleButtonVisibility(
            binding.replyAreaToggleButton,
            mStatusList?.size ?: 0
        )

        // リプトグルボタン初期化
        publishDelegate.setupReplyAreaToggleButton(
            binding.replyAreaToggleButton,
            binding.list,
            mStatusList?.size ?: 0
        )

        // 添付画像表示領域の表示更新
        publishDelegate.updateAttachedImageAreaVisibility(binding.LinearLayoutForPicture)

        // 下書きの復元
        if (restoreDraftKey != -1L) {
            // The draft is restored after the body editor and the buttons are set up.
            draftPresenter.restoreDraft(restoreDraftKey)
        }

        // エラー時の対応
        if (errMsgText != null) {
            // Conversion to a quote tweet is offered only when the flag is set and the reply
            // target is cached. In every other case the plain error message is shown.
            if (convertToQuoteTweetFlag &&
                TwitterDBCache.sStatusCache[mReplyData.inReplyToStatusId] != null
            ) {
                showConvertToQuoteTweetConfirmDialog(errMsgText)
            } else {
                ShowExceptionMessagePresenter.showErrorMessage(
                    this,
                    errMsgText,
                    true
                )
            }
        }

        // 返信先ユーザーのアカウントへの切り替えを確認する
        ConfirmAutoAccountChangeToReplyingUserOfInReplyToStatusPresenter(this).confirm()
        publishDelegate.ensureNotificationPermission()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logger.dd { "start[" + item.itemId + "]" }
        when (item.itemId) {
            // The same dialog also opens from the logo click listener set in onCreate.
            PublishCommonR.id.menu_account -> {
                // アカウント選択
                showAccountSelectDialog()
                return true
            }
            PublishCommonR.id.menu_tweet -> {
                // ツイートボタンをアクションバーに配置した場合: ツイートボタンが押された
                composeViewModel.submit()
                return true
            }
            PublishCommonR.id.menu_hide_reply_area -> {
                publishDelegate.toggleReplayAreaVisibility(
                    binding.list, binding.replyAreaToggleButton,
                    mStatusList?.size ?: 0
                )
                return true
            }
            PublishCommonR.id.menu_hide_attached_image_area -> {
                publishDelegate.toggleAttachedImageAreaVisibility(binding.LinearLayoutForPicture)
                return true
            }
            PublishCommonR.id.menu_link_to_other_tweet -> {
                // With no reply target, this opens the picker for a tweet to link. Otherwise it
                // clears all three reply fields. The rebuild then finds nothing, hides the list,
                // and invalidates the menu so the item title switches back.
                if (!mReplyData.hasReplyTo) {
                    ShowLinkToOtherTweetMenuPresenter(this).showTweetSelectMenu()
                } else {
                    mReplyData.inReplyToStatusId = -1
                    mReplyData.inReplyToStatusIdList = null
                    mReplyData.inReplyToUserId = -1
                    lifecycleScope.launch { setupReplyStatusList() }
                }
                return true
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The menu is rebuilt from current state on every invalidation, and setupReplyStatusList
     * triggers one at its end.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        logger.dd { "start" }
        menu.findItem(PublishCommonR.id.menu_account).setVisible(true)
            .also {
                it.icon = TPIcons.accounts.defaultColor()
                    .toDrawable(this, IconSize(28))
            }
        val pref = PrefUtil.getSharedPreferences()
        // The action-bar send item is hidden unless the ShowActionbarTweetButton preference is
        // true, which defaults to false.
        menu.findItem(PublishCommonR.id.menu_tweet)
            .setVisible(pref.getBoolean("ShowActionbarTweetButton", false))
            .also {
                it.icon = TPIcons.sendButton.toDrawable(this, IconSize(28))
            }
        // The reply-area toggle is offered only when there is at least one reply row. Its title
        // follows publishDelegate.mShowReplyArea.
        if (mStatusList != null && mStatusList!!.size >= 1) {
            menu.findItem(PublishCommonR.id.menu_hide_reply_area).setVisible(true)
                .also {
                    it.setTitle(if (publishDelegate.mShowReplyArea) {
                        PublicResourceIds.string.menu_hide_reply_area
                    } else {
                        PublicResourceIds.string.menu_show_reply_area
                    })
                    it.icon = TPIcons.reply.withColor(FuncColor.config)
                        .toDrawable(this)
                }
        } else {
            menu.findItem(PublishCommonR.id.menu_hide_reply_area).isVisible = false
        }
        menu.findItem(PublishCommonR.id.menu_hide_attached_image_area).setVisible(true)
            .also {
                it.setTitle(if (publishDelegate.mShowAttachedImageArea) {
                    PublicResourceIds.string.menu_hide_attached_image_area
                } else {
                    PublicResourceIds.string.menu_show_attached_image_area
                })
                it.icon = TPIcons.picture.withColor(FuncColor.config)
                    .toDrawable(this)
            }
        menu.findItem(PublishCommonR.id.menu_link_to_other_tweet).setVisible(true)
            .also {
                // The same item either starts a link or cancels the current reply, matching the
                // two branches in onOptionsItemSelected.
                val titleId = if (!mReplyData.hasReplyTo) {
                    PublicResourceIds.string.menu_reply_to_other_tweet
                } else {
                    PublicResourceIds.string.menu_cancel_reply_to_other_tweet
                }
                it.setTitle(titleId)
                it.icon = TPIcons.linkToAnotherTweet.toDrawable(this)
            }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Runs after onCreate, so the saved "ScreenName" overrides onCreate's lookup from ACCOUNT_ID
     * and keeps an account the user had switched to.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        logger.ii("restore")
        mReplyData.onRestoreInstanceState(savedInstanceState)
        val screenNameStr = savedInstanceState.getString("ScreenName")
        screenNameStr?.let { mScreenName = ScreenName(it) }
        composeViewModel.updateTitle()
        startLoadActionBarAccountIcon()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        logger.ii("save")
        mFileAttachDelegate.onSaveInstanceState(outState)
        mReplyData.onSaveInstanceState(outState)
        // The "ScreenName" key must match the one read in onRestoreInstanceState. The safe call
        // writes null when the lookup in onCreate failed.
        outState.putString("ScreenName", mScreenName?.rawValue)
    }

    /**
     * 返信先ツイートの初期化
     */
    suspend fun setupReplyStatusList() {
        // The counter value for this run is captured here and compared after each fetch. For
        // example, if the menu clears the reply while this run is awaiting a fetch, the second
        // call raises the counter and this run returns at its next check.
        val generation = ++mReplyListGeneration
        // The list is hidden and cleared up front, so stale rows are not shown while the fetches
        // are pending.
        binding.list.visibility = View.GONE
        mStatusList = null
        // A user target takes precedence over a status target. It comes only from the user cache,
        // with no fetch.
        if (mReplyData.inReplyToUserId > 0) {
            val user = TwitterDBCache.sUserCacheByUserId[mReplyData.inReplyToUserId]
            if (user == null) {
                logger.dd { "inReplyToUserId[" + mReplyData.inReplyToUserId + "], but not found." }
            } else {
                logger.dd { "inReplyToUserId[" + mReplyData.inReplyToUserId + "]" }
                mStatusList = LinkedList()
                mStatusList!!.add(UserListData(user))
            }
        } else if (mReplyData.inReplyToStatusId > 0) {
            val repository = TwStatusRepository(logger)
            var inReplyToStatusId = mReplyData.inReplyToStatusId
            val status = repository.getAsync(inReplyToStatusId, myAccountId)
            if (generation != mReplyListGeneration) return
            if (status == null) {
                logger.dd { "inReplyToStatusId[$inReplyToStatusId], but not found." }
            } else {
                logger.dd { "inReplyToStatusId[$inReplyToStatusId]" }
                mStatusList = LinkedList()
                mStatusList!!.add(StatusListData(status))

                // 返信元を辿って取得する（最大100件）
                inReplyToStatusId = status.inReplyToStatusId
                // This follows at most 100 ancestors (0..99), stopping at an id of 0 or less or at
                // a status that was not found. Example: target A replies to B, B replies to C, and
                // C's inReplyToStatusId is 0; the list becomes A, B, C after two extra fetches.
                for (i in 0..99) {
                    if (inReplyToStatusId <= 0) break
                    val nextReplyStatus = repository.getAsync(inReplyToStatusId, myAccountId)
                    if (generation != mReplyListGeneration) return
                    if (nextReplyStatus == null) break
                    mStatusList!!.add(StatusListData(nextReplyStatus))
                    inReplyToStatusId = nextReplyStatus.inReplyToStatusId
                }
            }
        }
        // These ids are appended after either branch above, each in order. Any id that is not
        // found is logged and skipped.
        val idList = mReplyData.inReplyToStatusIdList
        if (idList != null) {
            val repository = TwStatusRepository(logger)
            for (id in idList) {
                val status = repository.getAsync(id, myAccountId)
                if (generation != mReplyListGeneration) return
                if (status == null) {
                    logger.dd { "inReplyToStatusId[$id], but not found." }
                } else {
                    logger.dd { "inReplyToStatusId[$id]" }
                    if (mStatusList == null) {
                        mStatusList = LinkedList()
                    }
                    mStatusList!!.add(StatusListData(status))
                }
            }
        }
        RecyclerViewUtil.setupRecyclerView(binding.list, this)
        logger.dd { "statusList[" + mStatusList?.size.toString() + "]" }
        // When the list is empty the adapter is removed as well, so no rows from an earlier build
        // stay attached.
        if (mStatusList == null || mStatusList!!.size < 1) {
            binding.list.visibility = View.GONE
            binding.list.adapter = null
        } else {
            binding.list.visibility = View.VISIBLE
            val timelineAdapterConfig = TimelineAdapterConfig().also {
                it.onRowClickListeners = (
                    TimelineAdapter.OnRowClickListeners(
                        onClick = onClickRow@{
                                _: ListData,
                                actualAdapterPosition: Int,
                                view: View ->
                            val lastAdapter = binding.list.adapter as TimelineAdapter?
                            if (lastAdapter == null) {
                                logger.ee("mAdapter is null")
                                return@onClickRow
                            }
                            // The row is read back from the current adapter by position, and the
                            // ListData argument is ignored.
                            val dataFromAdapter = lastAdapter.items[actualAdapterPosition]
                            ShowTweetComposeStatusClickMenuPresenter(this)
                                .show(dataFromAdapter, view, actualAdapterPosition)
                        },
                        onClickPicture = {
                                _: View, rowData: ListData, adapterPosition: Int, imageIndex: Int ->
                            logger.ii("onClickRowListener.onClickPicture, [$adapterPosition][${rowData.type}]")
                            mediaUrlPresenter.openMediaOfListData(this, rowData, imageIndex)
                        }
                    )
                )
                // The adapter is given the main account id, not myAccountId.
                it.myUserId = accountProvider.mainAccountId
                it.enableMute = false
            }
            val adapter = timelineAdapterProvider.createTimelineAdapter(
                context = this,
                fragment = null,
                accountIdWIN = AccountIdWIN.DEFAULT,
                statusList = mStatusList!!,
                config = timelineAdapterConfig,
                logger = logger,
                theme = Theme.currentTheme,
            )
            // The emoji getter needs the adapter, so it is set on the config only after the
            // adapter is created.
            timelineAdapterConfig.mImageGetter = EmojiImageGetterForRowAdapter(this, adapter)
            binding.list.adapter = adapter
            // The reply area is forced open whenever rows are shown, even if it was collapsed
            // before this rebuild.
            publishDelegate.mShowReplyArea = true
        }
        publishDelegate.updateReplyAreaToggleButtonVisibility(
            binding.replyAreaToggleButton,
            mStatusList?.size ?: 0
        )
        // Menu invalidation lets onPrepareOptionsMenu update the reply-area and link items for the
        // new list.
        supportInvalidateOptionsMenu()
    }

    /**
     * Only the screen name changes here. myAccountId follows it on its next read, and the reply
     * list is not reloaded.
     */
    fun switchToOtherAccount(account: TPAccount) {
        logger.ii("アカウント変更: " + account.screenName)
        mScreenName = account.screenName
        composeViewModel.updateTitle()
        startLoadActionBarAccountIcon()
    }

    /**
     * タイトルバーに文字数とアカウント名を表示する
     */
    private fun updateTitleIn() {
        // Example with the 280 rule and remaining-count display on: a body counting 300 gives a
        // prefix of "[-20" plus the chars label plus "] ", and the title is flagged as over
        // length. With the remaining display off and a count of 0, the prefix is empty and nothing
        // is prepended.
        val title = SpannableStringBuilder()

        // ステータス文字数カウント表示
        val text = binding.bodyEdit.text.toString()
        val oldLength = TwitterTextUtil.countTweetLength(text)
        val currentLength: Int
        val isOverLength: Boolean
        val prefix: CharSequence = if (TPConfig.countTweetAs280.value) {
            currentLength = oldLength
            isOverLength = currentLength > 280
            logger.dd { "doUpdateTitle length[$currentLength], over[$isOverLength]" }
            if (TPConfig.showRemainTweetLength.value) {
                "[" + (280 - currentLength) + getString(PublicResourceIds.string.write_view_chars) + "] "
            } else {
                if (currentLength > 0) "[" + currentLength + getString(PublicResourceIds.string.write_view_chars) + "] " else ""
            }
        } else {
            // Under the 140 rule, the length is first converted by TwitterTextUtil, and both the
            // limit and the remaining count use 140.
            currentLength = TwitterTextUtil.convertTo140RuleCount(oldLength)
            isOverLength = currentLength > 140
            logger.dd { "doUpdateTitle length[$currentLength] ($oldLength), over[$isOverLength]" }
            if (TPConfig.showRemainTweetLength.value) {
                "[" + (140 - currentLength) + getString(PublicResourceIds.string.write_view_chars) + "] "
            } else {
                if (currentLength > 0) "[" + currentLength + getString(PublicResourceIds.string.write_view_chars) + "] " else ""
            }
        }

        // 文字数カウント表示
        if (prefix.isNotEmpty()) {
            // The count is drawn at 0.90 relative size, ahead of the base title.
            title.appendWith(prefix)
                .relativeSize(0.90f)
        }

        // 元のタイトル
        title.append(composeViewModel.mBaseTitle)

        // アカウント名
        val accountIdWIN = myAccountId.withTwitterInstance
        // When there is no stored account, or it has no alias or screen name, the title falls back
        // to "@" plus mScreenName.
        val account = accountRepository.getAccountByAccountId(accountIdWIN)
        title.append(" ")
        val accountName = when {
            account == null -> "@$mScreenName"
            else -> account.getAccountAliasOrScreenName() ?: "@$mScreenName"
        }
        title.append(accountName)
        // isOverLength is passed on so that setTitleTextColor can decide how to color the title.
        publishDelegate.setTitleTextColor(title, isOverLength, account)
        supportActionBar?.setTitle(title)
    }
}
