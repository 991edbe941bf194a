/*
 * Runs the tweet compose screen. onCreate reads the intent extras (account, reply targets, draft
 * key, error message, quote-conversion flag), resolves the screen name and finishes if there is
 * none, then wires the toolbar buttons, the body editor and attachment handling. The view model's
 * effect flow is collected to redraw the title or start sending. setupReplyStatusList fetches the
 * reply context into a RecyclerView and uses a generation counter so only the newest run touches
 * the views. mScreenName is the shared state that myAccountId, the title, the action-bar icon and
 * instance-state saving all read, while mReplyData holds the reply targets that the list, the menu
 * and quote conversion work from.
 */
package com.fennoria.compose_tw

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
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.common.util.PrefUtil
import com.fennoria.compose.ComposeActivityBase
import com.fennoria.compose.ComposeActivityViewModel
import com.fennoria.compose.LoadAccountIconForActionBarPresenter
import com.fennoria.compose.draft.ShowDraftListPresenter
import com.fennoria.compose.presenter.ComposeDelegate
import com.fennoria.compose.usecase.FileAttachDelegate
import com.fennoria.compose_tw.databinding.ActivityTweetComposeBinding
import com.fennoria.compose_tw.draft.TweetDraftPresenter
import com.fennoria.compose_tw.draft.TweetDraftRepository
import com.fennoria.compose_tw.model.TweetReplyData
import com.fennoria.compose_tw.presenter.ConfirmAutoAccountChangeToReplyingUserOfInReplyToStatusPresenter
import com.fennoria.compose_tw.presenter.ShowLinkToOtherTweetMenuPresenter
import com.fennoria.compose_tw.presenter.ShowTweetComposeStatusClickMenuPresenter
import com.fennoria.compose_tw.presenter.ShowTwiccaEditTweetPluginListPresenter
import com.fennoria.compose_tw.presenter.TweetStartPresenter
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.core_tw.TwScreenNameSelectDialog
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.listdata.UserListData
import com.fennoria.core_tw.repository.TwStatusRepository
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
import com.fennoria.public_resource.R
import com.fennoria.common.R as CommonR
import com.fennoria.compose.R as ComposeR
import com.fennoria.shared_core.R as SharedCoreR
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import twitter4j.Status
import twitter4j.User
import java.util.LinkedList

/**
 * ツイート作成画面
 */
class TweetComposeActivity : ComposeActivityBase() {

    /**
     * Inflated in onCreate before any view access. Every method below reads views through it, so
     * none of them may run before onCreate sets it.
     */
    private lateinit var binding: ActivityTweetComposeBinding

    /**
     * Reply context shown above the editor. Null or empty means there is no reply area;
     * setupReplyStatusList resets it to null and then builds it. The adapter, the toggle button
     * and onPrepareOptionsMenu all read this same list.
     */
    private var mStatusList: LinkedList<ListData>? = null

    // Incremented by each setupReplyStatusList call, so an older call stops after its fetches.
    private var mReplyListGeneration = 0

    /**
     * Lazy, so it is first built when composeDelegate or a method uses it, by which time the
     * settings launcher below has already been registered in its property initializer.
     */
    internal val mFileAttachDelegate: FileAttachDelegate by lazy {
        FileAttachDelegate(this, 4, 0, logger, applicationDetailsSettingsLauncher, null, 1)
    }

    /**
     * Shares the same FileAttachDelegate instance, so attachments chosen through the delegate's UI
     * are the ones counted by isInitialInputState and saved in onSaveInstanceState.
     */
    override val composeDelegate: ComposeDelegate by lazy {
        ComposeDelegate(this, logger, mFileAttachDelegate)
    }

    /**
     * Created with the activity. The drafts button and the RESTORE_DRAFT_KEY path in onCreate both
     * go through this one instance.
     */
    override val draftPresenter = TweetDraftPresenter(this)

    /**
     * Reply targets: a user id, a status id and an id list. onCreate fills it from the extras and
     * onRestoreInstanceState fills it from saved state. The link menu item can reset it, after
     * which setupReplyStatusList rebuilds the list from whatever it holds.
     */
    internal val mReplyData = TweetReplyData()

    /**
     * Replaced in onCreate by the screen name of the intent's account. onCreate finishes the
     * activity when that lookup returns null, so later code treats it as set.
     */
    internal var mScreenName: ScreenName? = ScreenName("")

    /**
     * Registered in a property initializer so registration happens during construction, before the
     * activity reaches STARTED, which the Activity Result API requires.
     */
    private val applicationDetailsSettingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            applicationDetailsSettingsLauncherResult(result)
        }

    /**
     * Ignores the result code and checks the permission again on return, because the user may have
     * granted it in system settings without any result being reported.
     */
    private fun applicationDetailsSettingsLauncherResult(result: ActivityResult) {
        if (ContextCompat.checkSelfPermission(
                this,
                CS.PERMISSION_READ_MEDIA_IMAGES_OR_EXTERNAL_STORAGE
            ) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // The permission is now granted, so the media picker action the user was trying to
            // reach is shown again.
            composeDelegate.showMediaQuickAction()
        } else {
            logger.ww("設定画面から戻るも権限がないので続行不可")
        }
    }

    private fun collectFlows() {
        // ComposeActivityViewModel
        lifecycleScope.launch {
            // Collection runs while the lifecycle is at least CREATED and is cancelled when the
            // activity is destroyed, so effects are still handled while the screen is stopped.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                launch {
                    composeViewModel.effect.collect {
                        // Each effect from the view model is handled here on the main thread.
                        executeEffect(it)
                    }
                }
            }
        }
    }

    /**
     * Maps the view model's effects to UI work. UpdateTitle recomputes the toolbar title from the
     * current body text, and Submit starts sending through a new TweetStartPresenter each time.
     */
    private fun executeEffect(effect: ComposeActivityViewModel.Effect) {
        logger.dd("effect: $effect")

        when (effect) {
            is ComposeActivityViewModel.Effect.UpdateTitle -> {
                updateTitleIn()
            }
            is ComposeActivityViewModel.Effect.Submit -> {
                TweetStartPresenter(this).startTweet()
            }
        }
    }

    private fun initToolbarButtons() {
        // 送信ボタン
        composeDelegate.setSubmitButtonVisibility()
        // Sending goes through the view model, which emits Submit; executeEffect then starts the
        // tweet.
        binding.submitButtonTop.setOnClickListener { composeViewModel.submit() }
        binding.submitButtonTop.setCompoundDrawablesWithIntrinsicBounds(
            TPIcons.sendButton.toDrawable(this), null, null, null
        )

        // ギャラリーボタン
        val pictureSelectButton = binding.pictureSelectButton
        val pictureSelectButtonLayout = binding.LinearLayoutForPicture
        // Both views are handed to the delegate, which owns their click handling and the image
        // area's layout.
        composeDelegate.initPictureSelectButtons(pictureSelectButton, pictureSelectButtonLayout)

        // ハッシュタグボタン
        binding.hashtagButton.setOnClickListener {
            composeDelegate.showHashtagListMenu(binding.bodyEdit)
        }
        // Sets the initial look of the hashtag button; the long-click below toggles live-tweet
        // mode through the delegate using the same button.
        composeDelegate.updateHashtagButtonState(binding.hashtagButton)
        binding.hashtagButton.setOnLongClickListener {
            composeDelegate.switchLiveTweetMode(binding.bodyEdit, binding.hashtagButton)
            // Returning true consumes the long press so it does not also fire the click listener.
            true
        }

        // ＠ボタン
        binding.screenNameSelectButton.apply {
            icon = TPIcons.screenNameSelectButton.toDrawable(this@TweetComposeActivity, IconSize(28))
        }.setOnClickListener {
            // Inserts the chosen name with a leading @ at the caret.
            showTwScreenNameSelectDialog(binding.bodyEdit, true)
        }

        // キノコボタン
        binding.mushButtonTop.setOnClickListener {
            composeDelegate.openEmojiPickerOrAppConfirm()
        }
        composeDelegate.setMushroomButtonVisibility()

        // ツイッカープラグインボタン
        val packageManager = packageManager
        // Plugins are queried once here. Plugins installed or removed while the screen is open are
        // not picked up until the buttons are set up again.
        val editTweetPlugins = composeDelegate.queryEditTweetTwiccaPlugins(packageManager)
        binding.pluginButton.apply {
            if (editTweetPlugins.isNotEmpty()) {
                icon = TPIcons.twiccaPlugin.toDrawable(this@TweetComposeActivity, IconSize(28))
                setOnClickListener {
                    ShowTwiccaEditTweetPluginListPresenter(this@TweetComposeActivity).show()
                }
            } else {
                // With no edit plugins the button is removed from the layout instead of showing a
                // control that does nothing.
                visibility = View.GONE
            }
        }

        // 下書きボタン
        binding.draftsButton.apply {
            icon = TPIcons.draft.toDrawable(this@TweetComposeActivity, IconSize(28))
        }.setOnClickListener {
            // Builds a new presenter on every tap with a fresh TweetDraftRepository but the shared
            // draftPresenter, so a selected draft is restored through the same object onCreate
            // uses.
            ShowDraftListPresenter(this@TweetComposeActivity, draftPresenter, TweetDraftRepository()).showDraftsMenu()
        }
    }

    /**
     * Offers the Twitter accounts, starting from the current one. The chosen account goes to
     * switchToOtherAccount, which changes mScreenName and so changes myAccountId.
     */
    private fun showAccountSelectDialog() {
        mainUseCaseProvider.showAccountSelectDialog(
            this,
            myAccountId.withTwitterInstance,
            ServiceType.Twitter,
            null
        ) { newAccount ->
            switchToOtherAccount(newAccount)
        }
    }

    /**
     * リプライを引用ツイートに変換するか確認する
     */
    private fun showConvertToQuoteTweetConfirmDialog(errorMessage: CharSequence) {
        // Shows the caller's error text, a blank line, then the question asking whether to convert
        // to a quote tweet.
        val dialogBuilder = createIconAlertDialogBuilderFromIconProvider()
        val extraMessage = getString(R.string.write_view_convert_to_quote_tweet_config)
        val msg = "$errorMessage\n\n$extraMessage"
        dialogBuilder.setMessage(msg)
        dialogBuilder.setPositiveButton(CommonR.string.common_yes) {

            // リプライの構文を引用の形に変換する
            val bodyEdit = binding.bodyEdit
            val originalText = bodyEdit.text.toString()
            // A null result means no conversion was made, and the body and reply list are left
            // untouched.
            val converted = mReplyData.convertReplyToQuoteTweet(originalText)
            if (converted != null) {
                bodyEdit.setText(converted)

                // The reply list and title are rebuilt after the text changes, so both match the
                // converted body and the current reply data.
                lifecycleScope.launch {
                    setupReplyStatusList()
                    composeViewModel.updateTitle()
                }
            }
        }
        dialogBuilder.setNegativeButton(CommonR.string.common_cancel)
        dialogBuilder.show()
    }

    /**
     * スクリーンネームを選択させ、キャレット位置に挿入する
     */
    private fun showTwScreenNameSelectDialog(text: EditText, withAt: Boolean) {
        // The scope is passed so the dialog's work is tied to this activity's lifecycle.
        TwScreenNameSelectDialog(this, lifecycleScope) { screenName ->
            val caret = text.selectionStart
            logger.dd("onSelected: insert[$caret][$screenName]")
            // The trailing space is always added. For example, picking abc with withAt true
            // inserts "@abc " and with withAt false inserts "abc ".
            val insertText = if (withAt) {
                "@$screenName "
            } else {
                "$screenName "
            }
            val editable = text.text
            editable.insert(caret, insertText)
        }.show()
    }

    /**
     * Runs in lifecycleScope, so a load that is still pending is cancelled when the activity is
     * destroyed. It runs again after an account switch and after state restore, because the icon
     * depends on mScreenName.
     */
    private fun startLoadActionBarAccountIcon() {
        lifecycleScope.launch {
            LoadAccountIconForActionBarPresenter(this@TweetComposeActivity).loadAsync(
                mScreenName?.withTwitterInstance,
                AccountIdWIN.DEFAULT,
                ServiceType.Twitter
            )
        }
    }

    /**
     * Internal and registered at construction so it can be launched later. Its result is handed to
     * a new ShowTwiccaEditTweetPluginListPresenter instead of a kept instance.
     */
    internal val twiccaEditPluginLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        twiccaEditPluginLauncherResult(result)
    }

    private fun twiccaEditPluginLauncherResult(result: ActivityResult) {
        ShowTwiccaEditTweetPluginListPresenter(this).onActivityResult(result.resultCode, result.data)
    }

    /**
     * ベースタイトルと送信文字数による制限を考慮した文字数を画面上部に表示する
     */
    private fun updateTitleIn() {

        // The title is built as "[count] " (text at 0.9 size), then the base title, a space, and
        // the account alias or @screen name.
        val toolbarTitle = SpannableStringBuilder()

        var text = binding.bodyEdit.text.toString()

        // 文字数カウントによる残字数NFとOver判定を行う
        var isOverTextCount: Boolean
        // One raw length is computed, and each mode either compares it directly with 280 or
        // converts it with convertTo140RuleCount before comparing with 140.
        val count = TwitterTextUtil.countTweetLength(text)
        if (TPConfig.countTweetAs280.value) {
            // 280文字モード

            // 文字数判定
            isOverTextCount = count > 280
            logger.dd("doUpdateTitle length[$count], over[$isOverTextCount]")

            // タイトル表示
            val title = if (TPConfig.showRemainTweetLength.value) {
                "[" + (280 - count) + getString(R.string.write_view_chars) + "] "
            } else {
                // When the plain count is shown, an empty body gives no bracket at all, and only
                // the base title and account follow.
                if (count > 0) {
                    "[" + count + getString(R.string.write_view_chars) + "] "
                } else {
                    ""
                }
            }
            if (title.isNotEmpty()) {
                toolbarTitle.appendWith(title).relativeSize(0.9f)
            }
        } else {
            // 140文字モード
            val count140 = TwitterTextUtil.convertTo140RuleCount(count)

            // 文字数判定
            isOverTextCount = count140 > 140
            // Logs both the converted and the raw count, which helps when the two modes disagree.
            logger.dd("doUpdateTitle length[$count140] ($count), over[$isOverTextCount]")

            // Same display rules as the 280 branch, but using the converted count against 140.
            val title = if (TPConfig.showRemainTweetLength.value) {
                "[" + (140 - count140) + getString(R.string.write_view_chars) + "] "
            } else {
                if (count140 > 0) {
                    "[" + count140 + getString(R.string.write_view_chars) + "] "
                } else {
                    ""
                }
            }
            if (title.isNotEmpty()) {
                toolbarTitle.appendWith(title).relativeSize(0.9f)
            }
        }

        // ベースタイトル
        toolbarTitle.append(composeViewModel.mBaseTitle)

        // アカウント表示名
        val account = accountRepository.getAccountByAccountId(myAccountId.withTwitterInstance)
        toolbarTitle.append(" ")
        // Prefers the stored account's alias or screen name. If no account matches, it falls back
        // to the raw mScreenName with an @ in front.
        toolbarTitle.append(account?.getAccountAliasOrScreenName() ?: "@$mScreenName")
        // The delegate colours the title using the over-limit flag worked out above and the
        // resolved account.
        composeDelegate.setTitleTextColor(toolbarTitle, isOverTextCount, account)

        // タイトル変更
        supportActionBar?.title = toolbarTitle
    }

    /**
     * Recomputed on every read from mScreenName, falling back to the main account id when no
     * stored Twitter account has that name. setupReplyStatusList reads it before each fetch, so an
     * account switch during loading affects the fetches that remain.
     */
    val myAccountId: AccountId
        get() {
            val account = accountRepository.getAccountByScreenNameWIN(
                mScreenName!!.withTwitterInstance,
                ServiceType.Twitter
            )
            return account?.accountId ?: accountProvider.getMainAccountId()
        }

    /**
     * True only when the body text is empty and no files are attached. Any typed text or any
     * attachment makes it false.
     */
    override fun isInitialInputState(): Boolean {
        val body = binding.bodyEdit.text.toString()
        return body.isEmpty() && mFileAttachDelegate.getAttachedFileCount() == 0
    }

    override fun onChangedSelectedPicture() {
        // Called when the picture selection changes, so the attachment area is shown or hidden to
        // match.
        composeDelegate.updateAttachedImageAreaVisibility(binding.LinearLayoutForPicture)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // App config, theme and orientation are applied before setContentView, so the inflated
        // views pick up the theme.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        Theme.currentTheme.load() // テーマ設定を反映
        sharedUtilProvider.setThemeWithStatusBar(this, ThemeType.WithToolbar)
        SharedUtil.setRequestedOrientation(this)

        binding = ActivityTweetComposeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        logger.ii("start")

        // The delegate is initialised before any of its setup helpers are called below.
        composeDelegate.onCreate()

        // ActionBar設定
        setSupportActionBar(binding.toolbar1)

        // 添付ファイルの状態を復帰
        mFileAttachDelegate.onRestoreInstanceState(savedInstanceState)

        // インテントの処理
        var convertToQuoteTweetFlag = false
        var errorMessage: CharSequence? = null
        // Stays DEFAULT when there are no extras; a bundle without ACCOUNT_ID gives an id built
        // from "-1".
        var accountId = AccountId.DEFAULT
        var restoreDraftKey = -1L
        val intent = intent
        val bundle = intent.extras
        if (bundle != null) {

            // リプライ関連の情報を復帰
            mReplyData.loadFromExtras(bundle)

            // The resolved id decides which screen name is used, via getMyScreenNameOfTwitter
            // below.
            accountId = AccountId(bundle.getString("ACCOUNT_ID") ?: "-1")

            // システムの通知から遷移してきたら通知を消す
            if (bundle.getBoolean("FROM_NOTIFICATION")) {
                val notificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // Cancels the notification with id 1 when the screen was opened from a
                // notification.
                notificationManager.cancel(1)
            }

            // 下書き復元
            restoreDraftKey = bundle.getLong("RESTORE_DRAFT_KEY", -1L)

            // ツイート取得時などのエラーメッセージ復帰
            errorMessage = bundle.getCharSequence("ERROR_MESSAGE")

            // リプライの構文を引用の形に変換するかどうか
            convertToQuoteTweetFlag = bundle.getBoolean("CONVERT_TO_QUOTE_TWEET_FLAG", false)
        }
        // A null result means no usable Twitter login. The activity finishes and returns, skipping
        // all view and listener setup below.
        mScreenName = accountProvider.getMyScreenNameOfTwitter(accountId)
        if (mScreenName == null) {
            Toast.makeText(this, "Please log-in first", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // ActionBar定義
        val ab = supportActionBar!!
        ab.setDisplayHomeAsUpEnabled(true)
        ab.setDisplayShowHomeEnabled(true)
        ab.setIcon(SharedCoreR.drawable.ic_launcher)
        // Tapping the toolbar logo opens account selection, the same action as the account menu
        // item.
        composeDelegate.setLogoImageViewClickListener(binding.toolbar1) {
            showAccountSelectDialog()
        }

        // ActionBarアカウントアイコン読み込み開始
        startLoadActionBarAccountIcon()

        // 添付ファイルを読み込む
        if (bundle != null) {
            // On recreation the attachments come from the saved state restored earlier, so reading
            // them from the extras again is skipped to avoid loading them twice.
            if (savedInstanceState != null) {
                logger.dd("復元処理なので共有対応は不要")
            } else {
                composeDelegate.loadAttachFilesFromExtras(bundle)
            }
        }

        // Flowの収集を開始
        collectFlows()

        // コンテンツのセットアップ
        composeDelegate.setupBodyEdit(bundle, binding.bodyEdit)
        // Runs the callback when the delegate detects @-completion input, but only if screen-name
        // completion is on in the settings.
        composeDelegate.addTextWatcherForAtCompletion(binding.bodyEdit) {
            if (TPConfig.useScreenNameCompletion.value) {
                // Waits 100 ms without blocking, then opens the picker with withAt false, so only
                // the name and a space are inserted.
                lifecycleScope.launch {
                    // ひとまず遅延させる
                    delay(100)
                    showTwScreenNameSelectDialog(
                        binding.bodyEdit,
                        false
                    )
                }
            }
        }
        composeDelegate.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(binding.root)

        // ベースタイトル設定
        composeViewModel.mBaseTitle = title
        // mBaseTitle must be set before this first call, because updateTitleIn appends it.
        updateTitleIn()

        // ボタンのセットアップ
        initToolbarButtons()

        // リプライAreaのセットアップ
        lifecycleScope.launch {
            setupReplyStatusList()

            // オプション指定で初期状態非表示なら隠す
            if (TPConfig.isHideComposeReplyAreaByDefault()) {
                // The reply area is hidden only after the list is built, so the toggle acts on the
                // real list and not on the pending null.
                composeDelegate.toggleReplayAreaVisibility(binding.list, binding.replyAreaToggleButton, mStatusList)
            }
        }

        // リプライAreaトグルボタンの設定
        composeDelegate.updateReplyAreaToggleButtonVisibility(binding.replyAreaToggleButton, mStatusList)
        composeDelegate.setupReplyAreaToggleButton(binding.replyAreaToggleButton, binding.list, mStatusList)

        // 画像添付エリアのセットアップ
        composeDelegate.updateAttachedImageAreaVisibility(binding.LinearLayoutForPicture)

        // 下書き復元
        if (restoreDraftKey != -1L) {
            // Restored after the body and buttons are set up, so the draft's content is not
            // overwritten by that setup.
            draftPresenter.restoreDraft(restoreDraftKey)
        }

        // エラーメッセージ表示
        if (errorMessage != null) {
            // Offers quote conversion only if the flag is set and the replied-to status is already
            // in the status cache. Otherwise the error is just shown.
            if (convertToQuoteTweetFlag &&
                TwitterDBCache.sStatusCache[mReplyData.inReplyToStatusId] != null
            ) {
                // 該当bodyEditを引用に変換するか確認する
                showConvertToQuoteTweetConfirmDialog(errorMessage)
            } else {
                // Plain error display for every other case with a message.
                ShowExceptionMessagePresenter.showErrorMessage(this, errorMessage, true)
            }
        }

        // リプライ先が存在するならそのユーザを使用しているアカウントに変更するか確認する
        ConfirmAutoAccountChangeToReplyingUserOfInReplyToStatusPresenter(this).confirm()

        composeDelegate.ensureNotificationPermission()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logger.dd("start[${item.itemId}]")

        // Each handled item returns true; anything unmatched goes to the superclass, which also
        // covers the home/up button.
        if (item.itemId == ComposeR.id.menu_account) {
            showAccountSelectDialog()
            return true
        }
        if (item.itemId == ComposeR.id.menu_tweet) {
            composeViewModel.submit()
            return true
        }

        if (item.itemId == ComposeR.id.menu_hide_reply_area) {
            composeDelegate.toggleReplayAreaVisibility(binding.list, binding.replyAreaToggleButton, mStatusList)
            return true
        }

        if (item.itemId == ComposeR.id.menu_hide_attached_image_area) {
            composeDelegate.toggleAttachedImageAreaVisibility(binding.LinearLayoutForPicture)
            return true
        }

        // The item toggles linking: with no reply target it opens the tweet picker; with one it
        // clears the status id, the id list and the user id.
        if (item.itemId == ComposeR.id.menu_link_to_other_tweet) {
            if (!mReplyData.hasReplyTo) {
                ShowLinkToOtherTweetMenuPresenter(this).showTweetSelectMenu()
            } else {
                mReplyData.inReplyToStatusId = -1L
                mReplyData.inReplyToStatusIdList = null
                mReplyData.inReplyToUserId = -1L
                // Rebuilding with every reply field cleared leaves mStatusList null, so the list
                // is hidden, the toggle updated and the menu invalidated.
                lifecycleScope.launch { setupReplyStatusList() }
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        logger.dd("start")
        menu.findItem(ComposeR.id.menu_account)
            .setVisible(true)
            .setIcon(TPIcons.accounts.defaultColor().toDrawable(this, IconSize(28)))

        // 送信ボタン
        val pref = PrefUtil.getSharedPreferences()
        // Shown only when the ShowActionbarTweetButton preference is true; it defaults to false.
        menu.findItem(ComposeR.id.menu_tweet)
            .setVisible(pref.getBoolean("ShowActionbarTweetButton", false))
            .setIcon(TPIcons.sendButton.toDrawable(this, IconSize(28)))

        // 返信エリア表示切替
        if (mStatusList == null || mStatusList!!.size < 1) {
            // 返信エリアなし
            menu.findItem(ComposeR.id.menu_hide_reply_area).setVisible(false)
        } else {
            // 返信エリアあり
            menu
                .findItem(ComposeR.id.menu_hide_reply_area)
                .setVisible(true)
                .setTitle(
                    when (composeDelegate.mShowReplyArea) {
                        // The title names the action that will happen: hide while the area is
                        // shown, show while it is hidden.
                        true -> R.string.menu_hide_reply_area
                        else -> R.string.menu_show_reply_area
                    }
                )
                .setIcon(TPIcons.reply.withColor(FuncColor.config).toDrawable(this))
        }

        // 画像エリア表示切替
        menu
            .findItem(ComposeR.id.menu_hide_attached_image_area)
            .setVisible(true)
            .setTitle(
                when (composeDelegate.mShowAttachedImageArea) {
                    // Follows the same rule as the reply-area item, using the delegate's
                    // attached-image flag.
                    true -> R.string.menu_hide_attached_image_area
                    else -> R.string.menu_show_attached_image_area
                }
            )
            .setIcon(TPIcons.picture.withColor(FuncColor.config).toDrawable(this))

        // リンクつけ・はずし
        menu
            .findItem(ComposeR.id.menu_link_to_other_tweet)
            .setVisible(true)
            .setTitle(
                when (mReplyData.hasReplyTo) {
                    // No reply target offers linking to a tweet; an existing one offers
                    // cancelling, matching the branches in onOptionsItemSelected.
                    false -> R.string.menu_reply_to_other_tweet
                    else -> R.string.menu_cancel_reply_to_other_tweet
                }
            )
            .setIcon(TPIcons.linkToAnotherTweet.toDrawable(this))

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Runs after onCreate on recreation, so the reply data and screen name restored here replace
     * the values onCreate took from the intent.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // リストア
        super.onRestoreInstanceState(savedInstanceState)
        logger.ii("restore")

        // リプライ関連の情報を復帰
        mReplyData.onRestoreInstanceState(savedInstanceState)
        // Only overwritten when a name was saved; onSaveInstanceState writes the same "ScreenName"
        // key.
        savedInstanceState.getString("ScreenName")?.let {
            mScreenName = ScreenName(it)
        }
        // The title and icon are refreshed because both depend on mScreenName.
        composeViewModel.updateTitle()
        startLoadActionBarAccountIcon()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // セーブ
        super.onSaveInstanceState(outState)
        logger.ii("save")

        // 添付ファイル情報を保持する
        mFileAttachDelegate.onSaveInstanceState(outState)

        // リプライ関連の情報を保持
        mReplyData.onSaveInstanceState(outState)
        // A null mScreenName saves a null string, and restore then keeps the value onCreate set.
        outState.putString("ScreenName", mScreenName?.rawValue)
    }

    /**
     * リプライのRecyclerViewをセットアップする
     */
    suspend fun setupReplyStatusList() {
        // Each call takes a new generation number. After every await, a call whose number is no
        // longer current returns without touching the list or views. For example, call 1 waiting
        // on a fetch while call 2 starts sees 1 != 2 and stops.
        val generation = ++mReplyListGeneration
        // Hidden and cleared first, so while fetches are pending, stale rows and a stale list are
        // not shown.
        binding.list.visibility = View.GONE
        mStatusList = null
        // A user target takes priority and is read only from the user cache, with no network
        // fetch. A status target is used only when no user id is set.
        if (mReplyData.inReplyToUserId > 0) {
            val user = TwitterDBCache.sUserCacheByUserId[mReplyData.inReplyToUserId] as User?
            if (user == null) {
                logger.dd("inReplyToUserId[" + mReplyData.inReplyToUserId + "], but not found.")
            } else {
                logger.dd("inReplyToUserId[" + mReplyData.inReplyToUserId + "]")
                mStatusList = LinkedList()
                mStatusList!!.add(UserListData(user))
            }
        } else if (mReplyData.inReplyToStatusId > 0) {
            // リプライのStatusList
            val repository = TwStatusRepository(logger)
            val inReplyToStatusId = mReplyData.inReplyToStatusId
            // Fetched with myAccountId read at this moment.
            val firstStatus: Status? = repository.getAsync(inReplyToStatusId, myAccountId)
            if (generation != mReplyListGeneration) return
            if (firstStatus == null) {
                logger.dd("inReplyToStatusId[$inReplyToStatusId], but not found.")
            } else {
                logger.dd("inReplyToStatusId[$inReplyToStatusId]")
                mStatusList = LinkedList()
                mStatusList!!.add(StatusListData(firstStatus))

                // リプライチェイン取得
                var status: Status = firstStatus
                var n = 0 // 無限ループ回避用のカウンタ
                // Walks up the reply chain, adding each parent after its child, so the list runs
                // from the replied-to tweet toward the root. The counter limits this to 100
                // parents, giving at most 101 rows from the chain.
                while (n < 100 && status.inReplyToStatusId > 0) {
                    val parent = repository.getAsync(status.inReplyToStatusId, myAccountId)
                    if (generation != mReplyListGeneration) return
                    // A parent that cannot be fetched ends the walk, and the rows collected so far
                    // are kept.
                    status = parent ?: break
                    mStatusList!!.add(StatusListData(status))
                    n++
                }
            }
        }
        // Ids in the list are added after any user or chain rows, and may create the list if
        // neither branch above did. Missing ids are logged and skipped.
        if (mReplyData.inReplyToStatusIdList != null) {
            val repository = TwStatusRepository(logger)
            for (replyId in mReplyData.inReplyToStatusIdList!!) {
                val status: Status? = repository.getAsync(replyId, myAccountId)
                if (generation != mReplyListGeneration) return
                if (status == null) {
                    logger.dd("inReplyToStatusId[$replyId], but not found.")
                } else {
                    logger.dd("inReplyToStatusId[$replyId]")
                    if (mStatusList == null) {
                        mStatusList = LinkedList()
                    }
                    mStatusList!!.add(StatusListData(status))
                }
            }
        }

        // RecyclerViewに設定する
        // RecyclerView レイアウトセットアップ
        RecyclerViewUtil.setupRecyclerView(binding.list, this)
        logger.dd("statusList[" + mStatusList?.size + "]")
        // Any row at all makes the area visible and builds a new adapter over the list built
        // above.
        if (mStatusList != null && mStatusList!!.size >= 1) {

            // 表示する
            binding.list.visibility = View.VISIBLE

            // カスタムアダプター生成
            // アダプター設定
            val config = TimelineAdapterConfig().apply {
                onRowClickListeners =
                    TimelineAdapter.OnRowClickListeners(
                        onClickRowListener = { _, pos, view ->
                            val adapter = binding.list.adapter as TimelineAdapter? ?: run {
                                logger.ee("mAdapter is null")
                                return@OnRowClickListeners
                            }
                            val listData = adapter.items[pos] as ListData
                            ShowTweetComposeStatusClickMenuPresenter(this@TweetComposeActivity).show(
                                listData,
                                view,
                                pos
                            )
                        },
                        onClickPictureListener = { _, rowData, position, tappedPos ->
                            logger.ii("onClickRowListener.onClickPicture, [$position][${rowData.type}]")
                            mediaUrlPresenter.openMediaOfListData(this@TweetComposeActivity, rowData, tappedPos)
                        }
                    )
                // Rows are judged against the main account id, not myAccountId.
                myUserId = accountProvider.getMainAccountId()
                enableMute = false // リプライ表示では非表示にしない
            }
            val timelineAdapterProvider = timelineAdapterProvider
            val adapter = timelineAdapterProvider.createTimelineAdapter(
                this,
                null,
                AccountIdWIN.DEFAULT,
                mStatusList!!,
                config,
                logger,
                Theme.currentTheme
            )
            // The emoji getter needs the adapter, so it is attached to the config after the
            // adapter is created.
            config.mImageGetter = EmojiImageGetterForRowAdapter(this, adapter)
            binding.list.adapter = adapter
            // A freshly built list is always shown, which resets any earlier hidden state;
            // onCreate hides it afterwards if the setting asks for that.
            composeDelegate.mShowReplyArea = true
        } else {
            // リプライ先がなければ非表示にする
            binding.list.visibility = View.GONE
            binding.list.adapter = null
        }

        // リプライAreaトグルボタンの設定
        composeDelegate.updateReplyAreaToggleButtonVisibility(binding.replyAreaToggleButton, mStatusList)

        // Makes onPrepareOptionsMenu run again, so the reply-area and link items match the new
        // list.
        supportInvalidateOptionsMenu()
    }

    /**
     * Only the identity changes: the title and icon are refreshed, and the reply list and
     * attachments are kept as they are.
     */
    fun switchToOtherAccount(account: TPAccount) {
        logger.ii("アカウント変更: " + account.screenName)
        mScreenName = account.screenName
        composeViewModel.updateTitle()
        startLoadActionBarAccountIcon()
    }
}
