/*
 * Runs the screen for writing a Bluesky post. onCreate reads the intent extras (instance, account,
 * reply data, draft key, error message), resolves the posting account or finishes, then sets up
 * the toolbar, the lazy publish and attachment delegates, effect collection and the views. The
 * per-post options (reply and quote targets, languages, threadgate, quote gate, sensitive label)
 * live in mReplyData; each selection menu writes to it and then calls the matching update method
 * to redraw its button. The current account is held only as mScreenNameWIN, and myAccountIdWIN is
 * looked up from it on every read, so switching accounts means reassigning it and refreshing the
 * title, icon and bar colour. Attachments, reply data and the screen name are saved with the
 * instance state and read back on recreation.
 */
package com.fennoria.publish_bsky

import android.annotation.SuppressLint
import android.app.NotificationManager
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.common.util.PrefUtil
import com.fennoria.publish_common.ComposeActivityBase
import com.fennoria.publish_common.ComposeActivityViewModel
import com.fennoria.publish_common.LoadAccountIconForActionBarPresenter
import com.fennoria.publish_common.draft.ShowDraftListPresenter
import com.fennoria.publish_common.presenter.PublishDelegate
import com.fennoria.publish_common.presenter.SwitchToAnotherServiceAccountPresenter
import com.fennoria.publish_common.usecase.FileAttachDelegate
import com.fennoria.publish_bsky.databinding.ActivityBlueskyPostComposeBinding
import com.fennoria.publish_bsky.draft.BlueskyPostDraftPresenter
import com.fennoria.publish_bsky.draft.BlueskyPostDraftRepository
import com.fennoria.publish_bsky.model.BlueskyPostReplyData
import com.fennoria.publish_bsky.model.ThreadgateType
import com.fennoria.publish_bsky.model.ThreadgateValue
import com.fennoria.publish_bsky.presenter.BlueskyPostStartPresenter
import com.fennoria.publish_bsky.presenter.ShowLinkToOtherPostMenuPresenter
import com.fennoria.core_bsky.BsSensitiveType
import com.fennoria.core_bsky.repository.BsGetPostRepository
import com.fennoria.core_bsky.util.BsTextCounter
import com.fennoria.core_bsky.toUniversalPost
import com.fennoria.core_compose.UniversalPostListContent
import com.fennoria.shared_core.universal_post.UniversalPost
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
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.CS
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.presenter.ShowExceptionMessagePresenter
import com.fennoria.shared_core.theme.load
import com.fennoria.shared_core.util.AccountLoader
import com.fennoria.shared_core.util.SSUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.shared_core.util.getAccountAliasOrScreenName
import com.fennoria.public_resource.R
import com.fennoria.common.R as CommonR
import com.fennoria.publish_common.R as ComposeR
import com.fennoria.shared_core.R as SharedCoreR
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.LinkedList

class BlueskyPostComposeActivity : ComposeActivityBase() {

    lateinit var binding: ActivityBlueskyPostComposeBinding
    /**
     * Null when there is no reply or quote target or it could not be loaded; otherwise holds
     * exactly one post. Its size drives the reply-area toggle button and the reply-area menu item.
     */
    private var mStatusList: LinkedList<UniversalPost>? = null

    /**
     * Lazy because it reads binding.LinearLayoutForPicture, which exists only after onCreate
     * inflates the layout. The first access (publishDelegate.onCreate) comes after setContentView.
     */
    internal val mFileAttachDelegate: FileAttachDelegate by lazy {
        // applicationDetailsSettingsLauncher is declared further down, so an eager initializer
        // here would see it before it is assigned; the lazy block runs only on first access, after
        // all property initializers have run.
        FileAttachDelegate(
            this,
            4,
            1500,
            logger,
            applicationDetailsSettingsLauncher,
            binding.LinearLayoutForPicture,
            1,
        )
    }
    /**
     * Building this delegate forces mFileAttachDelegate, which reads binding, so any access to
     * publishDelegate before binding is assigned in onCreate throws.
     */
    override val publishDelegate: PublishDelegate by lazy {
        PublishDelegate(this, logger, mFileAttachDelegate)
    }
    /**
     * Created eagerly during construction; onCreate calls restoreDraft on it only when a draft key
     * other than -1 arrived in the extras.
     */
    override val draftPresenter: BlueskyPostDraftPresenter = BlueskyPostDraftPresenter(this)
    /**
     * Filled from the intent extras in onCreate and overwritten from saved state in
     * onRestoreInstanceState; the menus below read and change it in place.
     */
    val mReplyData = BlueskyPostReplyData()
    /**
     * Empty until onCreate assigns the resolved account; while it matches no Bluesky account,
     * myAccountIdWIN falls back to the main account.
     */
    var mScreenNameWIN: ScreenNameWIN = ScreenNameWIN.of("", "")
    /**
     * Used by updateTitleIn both to compute the remaining count and to flag the title as a warning
     * once the BsTextCounter count exceeds it.
     */
    val postLengthLimit = 300

    // 表示中のアカウントの AccountIdWIN (見つからなければメインアカウント)
    val myAccountIdWIN: AccountIdWIN
        get() = accountRepository.getAccountByScreenNameWIN(mScreenNameWIN, ServiceType.Bluesky)?.accountIdWIN
            ?: accountProvider.mainAccountIdWIN

    override fun isInitialInputState(): Boolean {
        // True only when the body text is empty and no file is attached; any typed character or a
        // single attachment makes it false.
        return binding.bodyEdit.text.toString().isEmpty() && mFileAttachDelegate.attachedFileCount == 0
    }

    /**
     * The sensitive button is shown only when at least one file is attached, so it has to be
     * recomputed whenever the attachment set changes.
     */
    override fun onChangedSelectedPicture() {
        publishDelegate.updateAttachedImageAreaVisibility(binding.LinearLayoutForPicture)
        updateSensitiveButton()
    }

    /**
     * Registered as a property initializer, i.e. before the activity starts, as
     * registerForActivityResult requires. The result code is ignored: on return from the settings
     * screen the permission is checked again, and only a granted permission reopens the media
     * picker; otherwise the attempt just ends with a log line.
     */
    private val applicationDetailsSettingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (ContextCompat.checkSelfPermission(
                    this@BlueskyPostComposeActivity,
                    CS.PERMISSION_READ_MEDIA_IMAGES_OR_EXTERNAL_STORAGE,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                publishDelegate.showMediaQuickAction()
            } else {
                logger.ww("設定画面から戻るも権限がないので続行不可")
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Config and theme are applied before the binding is inflated, so the inflated views pick
        // up the theme these calls set.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        Theme.currentTheme.load()
        sharedUtilProvider.setThemeWithStatusBar(this, ThemeType.WithToolbar)
        SharedUtil.setRequestedOrientation(this)
        binding = ActivityBlueskyPostComposeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        logger.ii("start")

        publishDelegate.onCreate()

        val toolbar = binding.toolbar1
        setSupportActionBar(toolbar)

        // 添付ファイル情報を復元
        mFileAttachDelegate.onRestoreInstanceState(savedInstanceState)

        // ステータスを復元
        var errorMessageFromSavedStatus: CharSequence? = null
        // Stays DEFAULT when the intent carries no extras, and is then looked up as it is, without
        // the current-or-first Bluesky account fallback applied inside the extras branch.
        var accountIdWIN: AccountIdWIN = AccountIdWIN.DEFAULT
        val extras = intent.extras
        // -1 means there is no draft to restore.
        var restoreDraftKey: Long = -1
        if (extras != null) {
            // A missing or empty INSTANCE_NAME shows a toast and closes the screen before anything
            // else is set up.
            val instanceNameRaw = extras.getString("INSTANCE_NAME", "") ?: ""
            if (instanceNameRaw.isEmpty()) {
                Toast.makeText(this, "need INSTANCE_NAME", Toast.LENGTH_SHORT)
                    .show()
                finish()
                return
            }
            logger.dd("instanceNameRaw[$instanceNameRaw]")
            val accountIdRaw = extras.getString("ACCOUNT_ID")
            // A missing ACCOUNT_ID is passed on as "-1"; when the resulting id counts as a default
            // id, the current or first Bluesky account replaces it, and with no such account the
            // screen closes.
            accountIdWIN = AccountIdWIN.of(accountIdRaw ?: "-1", instanceNameRaw)

            // デフォルトの場合は現在または最初の Bluesky アカウントを使用
            if (accountIdWIN.isDefaultAccountId) {
                val loader = AccountLoader(logger, this)
                val firstAccountIdWIN = loader.currentOrFirstBlueskyAccount?.accountIdWIN
                if (firstAccountIdWIN == null) {
                    Toast.makeText(this, "need mainAccount of mastodon", Toast.LENGTH_SHORT)
                        .show()
                    finish()
                    return
                }
                accountIdWIN = firstAccountIdWIN
            }
            logger.dd("accountIdWIN[$accountIdWIN]")

            // Reply target, quote and the other post options carried in the same extras are loaded
            // here, before the views that display them are initialised.
            mReplyData.loadFromExtras(extras)

            // 通知からの遷移なら通知を消す
            if (extras.getBoolean("FROM_NOTIFICATION")) {
                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(1)
            }

            // Read with a -1 default so that an absent key matches the "no draft" value checked
            // near the end of onCreate.
            restoreDraftKey = extras.getLong("RESTORE_DRAFT_KEY", -1L)

            // エラーメッセージ
            errorMessageFromSavedStatus = extras.getCharSequence("ERROR_MESSAGE")
        }
        logger.dd("errorMessage[$errorMessageFromSavedStatus]")
        // An account id that matches no stored account ends the screen with a toast.
        val account = accountRepository.getAccountByAccountId(accountIdWIN)
        if (account == null) {
            Toast.makeText(this, "Please log-in first", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // From here on, the title, the action bar icon and myAccountIdWIN all derive from this
        // value.
        mScreenNameWIN = account.screenNameWIN

        // action bar のアイコン表示の準備
        val actionBar = supportActionBar!!
        actionBar.setDisplayShowHomeEnabled(true)
        actionBar.setDisplayUseLogoEnabled(true)
        actionBar.setLogo(SharedCoreR.drawable.ic_launcher)
        // Tapping the logo in the toolbar opens the account selection dialog.
        publishDelegate.setLogoImageViewClickListener(binding.toolbar1) { showAccountSelectDialog() }

        // action bar のアイコンを非同期で読み込んで表示
        startLoadActionBarAccountIcon()

        // ActionBarの背景色を設定
        publishDelegate.setActionBarColor(account, actionBar)

        // 他アプリからの共有データが設定されていれば添付ファイルとして読み込む
        if (extras != null) {
            // On recreation the attachments come from the saved state restored earlier in
            // onCreate, so the shared files in the intent are not loaded again.
            if (savedInstanceState != null) {
                logger.dd("復元処理なので共有対応は不要")
            } else {
                publishDelegate.loadAttachFilesFromExtras(extras)
            }
        }

        // Flow購読開始
        collectFlows()

        // view初期化
        setupViews(extras)
        // Captured before the first title update, which builds the shown title by adding the
        // counter and account name around this base.
        composeViewModel.mBaseTitle = title
        updateTitleIn() // タイトル更新

        // 下書きからの復元
        if (restoreDraftKey != -1L) {
            // Runs only for a key other than -1, after the views and the title have been set up.
            draftPresenter.restoreDraft(restoreDraftKey)
        }

        // エラーメッセージがあれば表示
        if (errorMessageFromSavedStatus != null) {
            ShowExceptionMessagePresenter.showErrorMessage(
                this,
                errorMessageFromSavedStatus,
                true
            )
        }

        publishDelegate.ensureNotificationPermission()
    }

    private fun collectFlows() {
        lifecycleScope.launch {
            // CREATED is kept from creation until destruction, so effects are collected and
            // handled even while the screen is stopped, and collection ends with the activity.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                launch {
                    composeViewModel.effect.collect { effect ->
                        executeEffect(effect)
                    }
                }
            }
        }
    }

    /**
     * Only two effects are handled: UpdateTitle rebuilds the title text, and Submit creates a new
     * BlueskyPostStartPresenter for each submission and starts the post.
     */
    private fun executeEffect(effect: ComposeActivityViewModel.Effect) {
        logger.dd("effect: $effect")
        when (effect) {
            is ComposeActivityViewModel.Effect.UpdateTitle -> {
                updateTitleIn()
            }

            is ComposeActivityViewModel.Effect.Submit -> {
                BlueskyPostStartPresenter(this).startPost()
            }
        }
    }


    private fun initToolbarButtons() {
        // 送信ボタン
        publishDelegate.setSubmitButtonVisibility()
        binding.submitButtonTop.apply {
            setOnClickListener {
                // The click does not post directly; the post itself starts where the Submit effect
                // is handled in executeEffect.
                composeViewModel.submit()
            }
            setCompoundDrawablesWithIntrinsicBounds(
                TPIcons.sendButton.toDrawable(this@BlueskyPostComposeActivity),
                null,
                null,
                null
            )
        }

        // 画像選択ボタンを初期化
        publishDelegate.initPictureSelectButtons(binding.pictureSelectButton, binding.LinearLayoutForPicture)

        // ハッシュタグ設定ボタン
        binding.hashtagButton.apply {
            setOnClickListener {
                publishDelegate.showHashtagListMenu(binding.bodyEdit)
            }
            publishDelegate.updateHashtagButtonState(binding.hashtagButton)
            // Returning true consumes the long press, so the normal click that opens the hashtag
            // list does not fire as well.
            setOnLongClickListener {
                publishDelegate.switchLiveTweetMode(binding.bodyEdit, binding.hashtagButton)
                true
            }
        }

        // アカウント選択ボタン
        binding.screenNameSelectButton.visibility = View.GONE

        // Mushroomボタン
        binding.mushButtonTop.visibility = View.GONE
        // Hidden first, so setMushroomButtonVisibility, which runs afterwards, has the final say
        // over whether it shows.
        binding.mushButtonTop.apply {
            setOnClickListener {
                publishDelegate.openEmojiPickerOrAppConfirm()
            }
            publishDelegate.setMushroomButtonVisibility()
        }

        // 下書きボタン
        binding.draftsButton.apply {
            icon = TPIcons.draft.toDrawable(this@BlueskyPostComposeActivity, IconSize(28))
            setOnClickListener {
                // A new presenter and a new draft repository are created on every tap.
                ShowDraftListPresenter(this@BlueskyPostComposeActivity, draftPresenter, BlueskyPostDraftRepository()).showDraftsMenu()
            }
        }

        // 言語選択ボタン
        binding.languageButton.apply {
            // Shows the languages already loaded into mReplyData from the extras.
            updateLanguageButton()
            setOnClickListener { showLanguageSelectMenu() }
        }
    }

    /**
     * The parameter name notwithstanding, onCreate passes the intent extras here, not the saved
     * state bundle.
     */
    @Suppress("RedundantLambdaArrow")
    private fun setupViews(savedInstanceState: Bundle?) {
        publishDelegate.setupBodyEdit(savedInstanceState, binding.bodyEdit)
        publishDelegate.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(binding.root)

        initToolbarButtons()

        // リプライ元の表示
        lifecycleScope.launch {
            // lifecycleScope runs on the main thread and the rest of setupViews continues once
            // this coroutine first suspends, so the later mStatusList size reads can still see 0;
            // setupReplyStatusList refreshes the toggle button itself when the load ends. The
            // hide-by-default step waits for the load because setupReplyStatusList sets
            // mShowReplyArea to true whenever a post is shown.
            setupReplyStatusList()

            // リプライ欄のデフォルトの非表示化
            if (TPConfig.isHideComposeReplyAreaByDefault) {
                // 初期状態でリプライ欄を非表示にする
                publishDelegate.toggleReplayAreaVisibility(binding.quoteComposeView, binding.replyAreaToggleButton, mStatusList?.size ?: 0) // hide reply area
            }
        }

        // センシティブボタンの初期化
        binding.sensitiveButton.apply {
            setOnClickListener { showSensitiveLabelSelectMenu() }
            // With no attachments at start-up this leaves the button hidden.
            updateSensitiveButton()
        }

        // Mastodon の特殊トゥート (visibility/local_only) ボタンの非表示化
        binding.visibilityButton.visibility = View.GONE
        // Visibility and local-only are Mastodon post options and have no Bluesky equivalent.
        binding.localOnlyButton.visibility = View.GONE

        // スレッドゲートボタン初期化
        binding.threadgateButton.setOnClickListener { showThreadgateSelectMenu() }
        // Both gate buttons are hidden when composing a reply and shown otherwise.
        updateThreadgateButtonState()

        // 引用ポストゲートボタン初期化
        binding.postgateButton.setOnClickListener { showPostgateSelectMenu() }
        updatePostgateButtonState()

        // リプライ欄への参照ボタンの表示状態を設定
        publishDelegate.updateReplyAreaToggleButtonVisibility(binding.replyAreaToggleButton, mStatusList?.size ?: 0)
        // Called with size 0 when the reply load has not finished yet.
        publishDelegate.setupReplyAreaToggleButton(binding.replyAreaToggleButton, binding.quoteComposeView, mStatusList?.size ?: 0)

        // 添付画像がある場合は添付画像エリアを表示
        publishDelegate.updateAttachedImageAreaVisibility(binding.LinearLayoutForPicture)
    }

    private fun showAccountSelectDialog() {
        // With a reply target set, only a toast is shown; otherwise the dialog offers Bluesky,
        // Mastodon and Misskey accounts and hands the chosen one to switchToOtherAccount.
        if (mReplyData.hasReplyTo) {
            // リプライには切り替えさせない
            Toast.makeText(this, R.string.cant_change_account_when_reply, Toast.LENGTH_SHORT)
                .show()
        } else {
            // アカウントを選択させる
            mainUseCaseProvider.showAccountSelectDialog(
                this,
                myAccountIdWIN,
                listOf(
                    ServiceType.Bluesky,
                    ServiceType.Mastodon,
                    ServiceType.Misskey,
                ),
            ) { account ->
                switchToOtherAccount(account)
            }
        }
    }

    /**
     * A Bluesky account stays on this screen: only mScreenNameWIN changes, the title, icon and bar
     * colour are refreshed, and mReplyData and the attachments are kept. A Mastodon or Misskey
     * account hands the current body text and the spoiler flag to
     * SwitchToAnotherServiceAccountPresenter for the other service; attachments are not passed on.
     * Any other service type is only logged.
     */
    fun switchToOtherAccount(account: TPAccount) {
        when (account.serviceType) {
            ServiceType.Bluesky -> {
                val screenName = account.screenName
                val accountIdWIN = account.accountIdWIN
                logger.ii("アカウント変更: $screenName -> $accountIdWIN")
                mScreenNameWIN = account.screenNameWIN
                composeViewModel.updateTitle()
                startLoadActionBarAccountIcon()
                // ActionBarの背景色を設定
                publishDelegate.setActionBarColor(account, supportActionBar!!)
            }

            ServiceType.Mastodon -> {
                val currentAccount = accountRepository.getAccountByAccountId(myAccountIdWIN)!!
                SwitchToAnotherServiceAccountPresenter(this, currentAccount, account)
                    .switchToMastodonAccount(
                        binding.bodyEdit.text.toString(),
                        "",
                        mReplyData.spoilerEnabled,
                        false,
                        null,
                    )
            }

            ServiceType.Misskey -> {
                val currentAccount = accountRepository.getAccountByAccountId(myAccountIdWIN)!!
                SwitchToAnotherServiceAccountPresenter(this, currentAccount, account)
                    .switchToMisskeyAccount(
                        binding.bodyEdit.text.toString(),
                        "",
                        mReplyData.spoilerEnabled,
                        false,
                        null,
                    )
            }

            else -> {
                logger.ee("illegal service type: ${account.serviceType}")
            }
        }
    }

    private fun showLanguageSelectMenu() {
        val menuBuilder = createIconAlertDialogBuilderFromIconProvider()

        menuBuilder.setTitle(R.string.language)
        val selectedLangList = mReplyData.langsAsStringList
        logger.dd("selectedLangList: $selectedLangList")

        // システムのロケール一覧からオブジェクトを取得
        val locales = Locale.getAvailableLocales()
        // mutableMapOf keeps insertion order, so the menu lists the selected languages first, then
        // ja, en, pt, de, then every other system language. Keying by language code shows each
        // language once even when several locales share it; the first matching locale is used.
        // Example: with "de" selected the order starts de, ja, en, pt.
        val langsApplicationShouldUse = mutableMapOf<String, Locale>()
        // まずは選択済みの言語を上位に追加
        selectedLangList.forEach { lang ->
            val locale = locales.find { it.language == lang }
            // A selected code that matches no system locale is skipped and gets no menu entry.
            if (locale != null) {
                langsApplicationShouldUse[lang] = locale
            }
        }
        // よく使う言語を上位に追加
        listOf("ja", "en", "pt", "de").forEach {
            val locale = locales.find { locale -> locale.language == it }
            if (locale != null && langsApplicationShouldUse[it] == null) {
                langsApplicationShouldUse[it] = locale
            }
        }
        // 残りのシステム言語を追加
        locales.forEach { locale ->
            if (langsApplicationShouldUse[locale.language] == null) {
                langsApplicationShouldUse[locale.language] = locale
            }
        }

        langsApplicationShouldUse.forEach { (lang, locale) ->
            val icon = MenuIcon(TPIcons.checkedOrTransparentIcon(selectedLangList.contains(lang)))
            menuBuilder.addMenu(icon, locale.displayLanguage) {
                // Tapping a selected language removes it; tapping another puts it at the front.
                // Example: selected "en", tapping ja stores "ja,en", and tapping en then stores
                // "ja".
                if (selectedLangList.contains(lang)) {
                    // 選択済みを解除
                    mReplyData.langs = selectedLangList.filter { it != lang }.joinToString(",")
                } else {
                    // 選択済みに追加
                    val newLangList = mutableListOf(lang)
                    newLangList.addAll(selectedLangList)
                    val newLangString = newLangList.joinToString(",")
                    mReplyData.langs = newLangString
                }
                updateLanguageButton()
            }
        }
        menuBuilder.setPositiveButton(CommonR.string.common_cancel)
        menuBuilder.show()
    }

    // Bluesky Post Gate ボタン
    private fun showPostgateSelectMenu() {
        // Two choices; the one matching the current disableQuote value is drawn in blue and the
        // other in the default icon colour.
        val menuBuilder = createIconAlertDialogBuilderFromIconProvider()
        menuBuilder.addMenu(
            MenuIcon(
                TPIcons.quote.icon,
                if (mReplyData.disableQuote) TPColor.ICON_DEFAULT_COLOR else TPColor.COLOR_BLUE
            ),
            getString(R.string.postgate_quote_enabled)
        ) {
            mReplyData.disableQuote = false
            updatePostgateButtonState()
        }
        menuBuilder.addMenu(
            MenuIcon(
                TPIcons.blockIcon,
                if (!mReplyData.disableQuote) TPColor.ICON_DEFAULT_COLOR else TPColor.COLOR_BLUE
            ),
            getString(R.string.postgate_quote_disabled)
        ) {
            mReplyData.disableQuote = true
            updatePostgateButtonState()
        }
        menuBuilder.setNegativeButton(CommonR.string.common_cancel, null)
        menuBuilder.show()
    }

    fun updatePostgateButtonState() {
        // Hidden whenever a reply target is set; with a quote target only it stays visible. The
        // label follows disableQuote.
        if (mReplyData.inReplyToPostUri != null) {
            // リプライの場合は非表示
            binding.postgateButton.visibility = View.GONE
        } else {
            // リプライでない場合は表示
            binding.postgateButton.visibility = View.VISIBLE
            if (mReplyData.disableQuote) {
                binding.postgateButton.text = getString(R.string.postgate_quote_disabled)
            } else {
                binding.postgateButton.text = getString(R.string.postgate_quote_enabled)
            }
        }
    }


    // Bluesky スレッドゲートボタン
    private fun showThreadgateSelectMenu() {
        val menuBuilder = createIconAlertDialogBuilderFromIconProvider()
        menuBuilder.setTitle(R.string.threadgate_who_can_reply)
        // A fixed choice of four values; the one equal to the current mReplyData.threadgateValue
        // is drawn in blue.
        val threadgateValues = listOf(
            ThreadgateValue.everybody,
            ThreadgateValue.nobody,
            ThreadgateValue.mention,
            ThreadgateValue.following,
        )
        threadgateValues.forEach { threadgateValue ->
            val color =
                if (mReplyData.threadgateValue == threadgateValue) TPColor.COLOR_BLUE else TPColor.ICON_DEFAULT_COLOR
            val styledText = SpannableStringBuilder()
            // List-type values put their list name into the item text through a format argument;
            // every other type uses its plain item string.
            if (threadgateValue.type == ThreadgateType.List) {
                styledText.append(getString(threadgateValue.type.itemTextStringId, threadgateValue.listName))
            } else {
                styledText.append(getString(threadgateValue.type.itemTextStringId))
            }
            menuBuilder.addMenu(MenuIcon(threadgateValue.type.iconId, color), styledText) {
                mReplyData.threadgateValue = threadgateValue
                updateThreadgateButtonState()
            }
        }
        menuBuilder.setNegativeButton(CommonR.string.common_cancel, null)
        menuBuilder.show()
    }

    fun updateThreadgateButtonState() {
        // Same reply rule as the quote-gate button; otherwise the icon and short label follow the
        // type of the selected threadgate value.
        if (mReplyData.inReplyToPostUri != null) {
            // リプライの場合は非表示
            binding.threadgateButton.visibility = View.GONE
        } else {
            // リプライでない場合は表示
            binding.threadgateButton.visibility = View.VISIBLE
            binding.threadgateButton.icon = IconWithColor(mReplyData.threadgateValue.type.iconId).toDrawable(this, IconSize(28))
            binding.threadgateButton.text = getString(mReplyData.threadgateValue.type.shortTextStringId)
        }
    }

    // Bluesky では公開範囲ボタンは使用しない
    fun updateVisibilityButtonState() {}


    private fun showSensitiveLabelSelectMenu() {
        val menuBuilder = createIconAlertDialogBuilderFromIconProvider()
        menuBuilder.setTitle(R.string.sensitive_label)
        // The null entry stands for no label and uses the "nothing" text; the entry equal to the
        // current sensitiveType gets the check icon.
        listOf(
            null,
            BsSensitiveType.Sexual,
            BsSensitiveType.Nudity,
            BsSensitiveType.Porn,
        ).forEach { type ->
            menuBuilder.addMenu(MenuIcon(TPIcons.checkedOrTransparentIcon(mReplyData.sensitiveType == type)), getString(type?.titleStringId ?: R.string.sensitive_label_nothing)) {
                mReplyData.sensitiveType = type
                updateSensitiveButton()
            }
        }
        menuBuilder.setNegativeButton(CommonR.string.common_cancel, null)
        menuBuilder.show()
    }

    @SuppressLint("SetTextI18n")
    fun updateSensitiveButton() {
        // (設定されていれば) ボタンの表示文字を更新
        binding.sensitiveButton.let {
            @Suppress("DEPRECATION")
            it.setTextColor(publishDelegate.getTextButtonColor(mReplyData.sensitiveType != null).value)
            when (mReplyData.sensitiveType) {
                BsSensitiveType.Sexual -> {
                    it.setText(R.string.sensitive_label_sexual)
                }
                BsSensitiveType.Nudity -> {
                    it.setText(R.string.sensitive_label_nudity)
                }
                BsSensitiveType.Porn -> {
                    it.setText(R.string.sensitive_label_porn)
                }
                else -> {
                    // Shown when no label is chosen.
                    it.text = "NSFW"
                }
            }
            it.visibility =
                if (mFileAttachDelegate.attachedFileCount < 1) {
                    // 画像未添付ならセンシティブ無効
                    View.GONE
                } else {
                    View.VISIBLE
                }
        }
    }

    /**
     * Runs again whenever the menu is invalidated, as setupReplyStatusList does after each load,
     * so these items follow the current reply state.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        logger.dd("start")

        // アカウント選択メニュー
        menu.findItem(ComposeR.id.menu_account)
            .setVisible(true)
            .setIcon(
                TPIcons.accounts.defaultColor().toDrawable(
                    this@BlueskyPostComposeActivity,
                    IconSize(28)
                )
            )

        // リンク貼り付けメニュー
        menu.findItem(ComposeR.id.menu_add_link)
            .setTitle(R.string.menu_add_app_link_zonepane)

        // ツイートボタン/送信ボタン
        val sharedPreferences: SharedPreferences = PrefUtil.getSharedPreferences()
        // Shown only when the ShowActionbarTweetButton preference is true; it is false when the
        // preference has never been set.
        menu.findItem(ComposeR.id.menu_tweet)
            .setVisible(
                sharedPreferences.getBoolean(
                    "ShowActionbarTweetButton",
                    false
                )
            )
            .setTitle(R.string.toot_button)
            .setIcon(
                TPIcons.sendButton.toDrawable(
                    this@BlueskyPostComposeActivity,
                    IconSize(28)
                )
            )

        // リプライ表示/リプライ非表示メニュー
        if (mStatusList != null && mStatusList!!.size >= 1) {
            // Offered only when a reply or quote post has been loaded, with a title that names the
            // action the tap will perform on the area.
            menu.findItem(ComposeR.id.menu_hide_reply_area)
                .setVisible(true)
                .setTitle(if (publishDelegate.mShowReplyArea) R.string.menu_hide_reply_area else R.string.menu_show_reply_area)
                .setIcon(TPIcons.reply.withColor(FuncColor.config).toDrawable(this@BlueskyPostComposeActivity))
        } else {
            menu.findItem(ComposeR.id.menu_hide_reply_area)
                .setVisible(false)
        }

        // 添付画像の非表示メニュー
        menu.findItem(ComposeR.id.menu_hide_attached_image_area)
            .setVisible(false)

        // リプライ(他のツイート)のツイートメニュー
        menu.findItem(ComposeR.id.menu_link_to_other_tweet)
            .setVisible(true)
            .setTitle(
                SSUtil.replaceToMastodonStyle(
                    this@BlueskyPostComposeActivity,
                    if (mReplyData.hasReplyTo || mReplyData.hasQuote) {
                        // With a reply or quote target set, the same item cancels the link instead
                        // of choosing another post.
                        R.string.menu_cancel_reply_to_other_tweet
                    } else {
                        R.string.menu_reply_to_other_tweet
                    }
                )
            )
            .setIcon(TPIcons.linkToAnotherTweet.toDrawable(this@BlueskyPostComposeActivity))

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Each handled item returns true; anything else goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logger.dd("start[" + item.itemId + "]")

        // アカウント選択メニュー
        if (item.itemId == ComposeR.id.menu_account) {
            showAccountSelectDialog()
            return true
        }

        // 送信ボタン
        if (item.itemId == ComposeR.id.menu_tweet) {
            composeViewModel.submit()
            return true
        }

        // リプライ表示/リプライ非表示
        if (item.itemId == ComposeR.id.menu_hide_reply_area) {
            publishDelegate.toggleReplayAreaVisibility(binding.quoteComposeView, binding.replyAreaToggleButton, mStatusList?.size ?: 0)
            return true
        }

        // 添付画像を非表示
        if (item.itemId == ComposeR.id.menu_hide_attached_image_area) {
            publishDelegate.toggleAttachedImageAreaVisibility(binding.LinearLayoutForPicture)
            return true
        }

        // リプライ(他のツイート)のツイートメニュー
        if (item.itemId == ComposeR.id.menu_link_to_other_tweet) {
            // Clears both the reply and quote targets, then reloads the target list, which finds
            // nothing, hides the area and refreshes the menu.
            if (mReplyData.hasReplyTo || mReplyData.hasQuote) {
                mReplyData.inReplyToPostUri = null
                mReplyData.quoteUri = null
                lifecycleScope.launch {
                    setupReplyStatusList()
                }
            } else {
                val presenter = ShowLinkToOtherPostMenuPresenter(this)
                // Without a target, opens the menu for choosing another post to link to.
                presenter.showPostSelectMenu()
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        logger.ii("save")

        // The keys ScreenName and InstanceName written below are the ones onRestoreInstanceState
        // requires.
        mFileAttachDelegate.onSaveInstanceState(outState)

        mReplyData.onSaveInstanceState(outState)

        // TPAccount情報を保存
        outState.putString("ScreenName", mScreenNameWIN.screenName.rawValue)
        outState.putString("InstanceName", mScreenNameWIN.instanceName.rawValue)
    }

    /**
     * Runs after onCreate has resolved the account from the intent, so the saved screen name
     * overrides it and an account switched on this screen survives recreation. If either key is
     * missing the screen closes.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        logger.ii("restore")

        mReplyData.onRestoreInstanceState(savedInstanceState)

        // TPAccount情報を復元
        val screenName = savedInstanceState.getString("ScreenName")
        val instanceName = savedInstanceState.getString("InstanceName")
        if (screenName != null && instanceName != null) {
            mScreenNameWIN = ScreenNameWIN.of(screenName, instanceName)

            // AccountId変更なのでタイトルテキスト更新
            composeViewModel.updateTitle()

            // AccountId変更なのでアクションバーのアイコン更新
            startLoadActionBarAccountIcon()

            // ActionBarの背景色を設定
            val account = accountRepository.getAccountByAccountId(myAccountIdWIN)
            // The account looked up here may be null when the saved screen name no longer matches
            // a stored account.
            publishDelegate.setActionBarColor(account, supportActionBar!!)
        } else {
            Toast.makeText(this, "need ScreenName and InstanceName", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
    }

    // action bar のアイコンを非同期で読み込んで表示
    private fun startLoadActionBarAccountIcon() {
        // The current account is read when the coroutine starts; each account change or restore
        // calls this again.
        lifecycleScope.launch {
            val presenter = LoadAccountIconForActionBarPresenter(this@BlueskyPostComposeActivity)
            presenter.loadAsync(mScreenNameWIN, myAccountIdWIN, ServiceType.Bluesky)
        }
    }

    /**
     * Shows the reply or quote target above the body (the reply target when both are set). A
     * target that can't be loaded leaves the area hidden.
     */
    suspend fun setupReplyStatusList() {
        // Hidden first so that a previous target disappears while the new one loads or when none
        // is left.
        binding.quoteComposeView.visibility = View.GONE

        // 返信/引用元のステータスを表示
        mStatusList = null
        val replyPostUri = mReplyData.inReplyToPostUri ?: mReplyData.quoteUri
        if (replyPostUri != null) {
            // Any load failure is treated like "not found": the area stays hidden and composing
            // continues.
            val item = try {
                // A repository is made per call, bound to the account in use at that moment.
                val repository = BsGetPostRepository(myAccountIdWIN, logger)
                repository.loadFromCacheOrAPI(replyPostUri)
            } catch (e: Exception) {
                logger.ee("loadFromCacheOrAPI failed.", e)
                null
            }
            if (item == null) {
                logger.dd("inReplyToPostUri[$replyPostUri], but not found.")
            } else {
                logger.dd("inReplyToPostUri[$replyPostUri]")
                mStatusList = LinkedList<UniversalPost>()
                mStatusList!!.add(item.toUniversalPost(myAccountIdWIN.accountId))
            }
        }

        logger.dd("statusList[${mStatusList?.size}]")
        val posts = mStatusList
        if (posts != null && posts.size >= 1) {
            // データがある場合は表示
            binding.quoteComposeView.visibility = View.VISIBLE
            binding.quoteComposeView.setContent {
                // The shown list is a copy of mStatusList, with its height capped at 240dp.
                UniversalPostListContent(posts.toList(), Modifier.heightIn(max = 240.dp))
            }
            // Marks the area as shown so the menu title and toggle match what is on screen.
            publishDelegate.mShowReplyArea = true
        } else {
            // データがない場合は非表示
            binding.quoteComposeView.visibility = View.GONE
        }

        // リプライ欄への参照ボタンの表示状態を設定
        publishDelegate.updateReplyAreaToggleButtonVisibility(null, mStatusList?.size ?: 0)

        // Makes onPrepareOptionsMenu run again so the reply-area and link-to-post items match the
        // new target.
        supportInvalidateOptionsMenu()
    }

    fun updateLanguageButton() {
        // Empty selection shows the generic language label; otherwise the display names are
        // joined, e.g. "ja,en" under an English default locale gives "Japanese, English".
        binding.languageButton.text =
            mReplyData.langsAsStringList.let { langs ->
                if (langs.isEmpty()) {
                    getString(R.string.language)
                } else {
                    langs.joinToString(separator = ", ") {
                        Locale.forLanguageTag(it).displayLanguage
                    }
                }
            }.also {
                logger.dd("langs: ${mReplyData.langsAsStringList} -> $it")
            }
    }

    /**
     * Builds the action bar title as an optional counter prefix, the base title, a space and the
     * account alias or "@" screen name, then lets the delegate colour it.
     */
    private fun updateTitleIn() {
        val ssb = SpannableStringBuilder()

        val bodyText = binding.bodyEdit.text.toString()
        // Counted by BsTextCounter rather than by String.length, and compared against the 300
        // limit.
        val textCount = BsTextCounter().getTextCountAsInt(bodyText)
        logger.dd("doUpdateTitle length[$textCount]")
        // With the remaining-count setting on, 280 counted characters give a prefix of 20, and 310
        // give -10. With it off, the raw count is shown and an empty body gets no prefix.
        val prefix =
            if (TPConfig.showRemainTweetLength.value) {
                // 残り文字数
                val remain = postLengthLimit - textCount
                "[" + remain + getString(R.string.write_view_chars) + "] "
            } else {
                if (textCount > 0) {
                    "[" + textCount + getString(R.string.write_view_chars) + "] "
                } else {
                    ""
                }
            }

        // True once the count exceeds the limit, whichever prefix mode is active; 300 exactly is
        // not a warning.
        val isWarning = textCount > postLengthLimit

        // プレフィックス(カウンター部分)
        if (prefix.isNotEmpty()) {
            // Only the counter part is drawn at 0.9 of the normal size.
            ssb.appendWith(prefix).relativeSize(0.9f)
        }

        ssb.append(composeViewModel.mBaseTitle)

        // アカウント名を追加
        val account = accountRepository.getAccountByAccountId(myAccountIdWIN)
        ssb.append(" ").append(account?.getAccountAliasOrScreenName() ?: "@$mScreenNameWIN")

        publishDelegate.setTitleTextColor(ssb, isWarning, account)
        supportActionBar?.title = ssb
        // The submit button label is set again on every title update.
        binding.submitButtonTop.text = getString(R.string.toot_button)
    }

}
