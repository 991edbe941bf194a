/*
 * Runs the Mastodon post editor screen, used for new posts, replies and edits of existing posts.
 * onCreate reads the launch extras to pick the account, the reply or edit data and the initial
 * visibility, then builds the toolbar buttons, the reply chain list and the title. The toolbar
 * buttons, the options menu and the view model's effect flow change the shared mReplyData and
 * mScreenNameWIN, then redraw the title, the buttons or the menu. The current account is always
 * derived from mScreenNameWIN, and onSaveInstanceState and onRestoreInstanceState carry it across
 * activity recreation. Switching to a Misskey or Bluesky account hands the typed text to another
 * screen.
 */
package com.fennoria.compose_mst

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.widget.Toast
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
import com.fennoria.compose.presenter.SwitchToAnotherServiceAccountPresenter
import com.fennoria.compose.usecase.FileAttachDelegate
import com.fennoria.compose_fediverse.databinding.ActivityTootNoteComposeBinding
import com.fennoria.compose_mst.draft.TootDraftPresenter
import com.fennoria.compose_mst.draft.TootDraftRepository
import com.fennoria.compose_mst.model.TootReplyData
import com.fennoria.compose_mst.presenter.EditFileDownloader
import com.fennoria.compose_mst.presenter.ShowLinkToOtherTootMenuPresenter
import com.fennoria.compose_mst.presenter.TootStartPresenter
import com.fennoria.core.ui.EmojiImageGetterBase
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.toMkyVisibility
import com.fennoria.core_fediverse.loadMstInstanceInfoFromFile
import com.fennoria.core_fediverse.MstInstanceCompatChecker
import com.fennoria.core_fediverse.SpecialInstanceType
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_fediverse.repository.MstStatusRepository
import com.fennoria.core_fediverse.util.MstTextCounter
import com.fennoria.core_fediverse.util.SharedMstUtil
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
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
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
import com.fennoria.shared_core.util.accountAliasOrScreenName
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Instance
import mastodon4j.api.entity.Status
import java.util.LinkedList

class TootComposeActivity : ComposeActivityBase() {
    /**
     * Set in onCreate before any lazy delegate below is first read; those delegates read views
     * from it, so touching them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityTootNoteComposeBinding

    /**
     * Holds the reply target followed by its ancestors, newest first. It stays null when there is
     * no reply target or the target cannot be loaded.
     */
    private var mStatusList: LinkedList<ListData>? = null

    /**
     * Lazy, so it is built on first use in onCreate, after binding is inflated. By that time the
     * applicationDetailsSettingsLauncher field further down has also been initialised, even though
     * it is declared later.
     */
    internal val mFileAttachDelegate by lazy {
        FileAttachDelegate(this, 4, 1500, logger, applicationDetailsSettingsLauncher, binding.LinearLayoutForPicture, 4)
    }
    /**
     * Lazy for the same reason as mFileAttachDelegate, and it takes that delegate. Its first use
     * must come after binding is set.
     */
    override val composeDelegate by lazy { ComposeDelegate(this, logger, mFileAttachDelegate) }
    /**
     * Built eagerly while the activity is being constructed, so its constructor must not need the
     * views.
     */
    override val draftPresenter = TootDraftPresenter(this)

    /**
     * Shared editing state: reply, quote and edit ids, visibility, spoiler and sensitive flags. It
     * is filled from launch extras or saved state, and the buttons and the submit path read it.
     */
    val mReplyData = TootReplyData()

    /**
     * Replaced in onCreate, in onRestoreInstanceState and on a Mastodon account switch.
     * myAccountIdWIN, the action bar icon and the title all derive from it.
     */
    var mScreenNameWIN = ScreenNameWIN.of("", "")

    /**
     * Built once, on first use, from the instance info of whichever account is current at that
     * moment. It decides the character limit and which extra visibilities appear in the menu.
     */
    private val instanceCompatChecker by lazy { MstInstanceCompatChecker(logger, instanceInfo) }

    private fun initToolbarButtons() {
        // Wires every toolbar button once. It is called from setupViews after the body and spoiler
        // edits are prepared.
        composeDelegate.setSubmitButtonVisibility()
        // send button
        binding.submitButtonTop.setOnClickListener { composeViewModel.submit() }
        // The send icon goes in the left compound drawable slot of the top submit button.
        binding.submitButtonTop.setCompoundDrawablesWithIntrinsicBounds(
            TPIcons.sendButton.toDrawable(this), null, null, null
        )

        // picture select button
        composeDelegate.initPictureSelectButtons(
            binding.pictureSelectButton,
            binding.LinearLayoutForPicture
        )

        // hashtag button
        with(binding.hashtagButton) {
            // A tap opens the hashtag menu for the body text. The button's state is refreshed
            // right away so it matches the current mode.
            setOnClickListener { composeDelegate.showHashtagListMenu(binding.bodyEdit) }
            composeDelegate.updateHashtagButtonState(binding.hashtagButton)
            // A long press toggles the live mode for the body edit. Returning true consumes the
            // event, so no click follows.
            setOnLongClickListener {
                composeDelegate.switchLiveTweetMode(binding.bodyEdit, binding.hashtagButton)
                true
            }
        }

        // Mastodon screen name select button
        with(binding.screenNameSelectButton) {
            icon = TPIcons.screenNameSelectButton.toDrawable(this@TootComposeActivity, IconSize(28))
            setOnClickListener {
                // The true flag here contrasts with the false flag passed from the auto-completion
                // path in setupViews.
                composeDelegate.showFediverseScreenNameSelectDialog(binding.bodyEdit, myAccountIdWIN, true)
            }
        }

        // mush button
        binding.mushButtonTop.setOnClickListener { openCustomEmojiPicker() }
        // A long press does the same as a tap. Returning true stops the long press from also
        // firing the click.
        binding.mushButtonTop.setOnLongClickListener { openCustomEmojiPicker(); true }
        // Visibility of the emoji picker button is left to the delegate.
        composeDelegate.setMushroomButtonVisibility()

        // draft button
        with(binding.draftsButton) {
            icon = TPIcons.draft.toDrawable(this@TootComposeActivity, IconSize(28))
            setOnClickListener {
                // A new presenter and repository are created on each tap, so the draft list is
                // read fresh every time.
                ShowDraftListPresenter(
                    this@TootComposeActivity,
                    draftPresenter,
                    TootDraftRepository(),
                ).showDraftsMenu()
            }
        }
    }

    private fun openCustomEmojiPicker() {
        // The picker is opened for the current account's instance, so it can offer that server's
        // custom emoji.
        try {
            val intent = activityProvider.createCustomEmojiPickerActivityIntent(
                this,
                mScreenNameWIN.instanceName,
                ServiceType.Mastodon
            )
            mushLauncher.launch(intent)
        } catch (e: NullPointerException) {
            logger.e(e)
        }
    }

    private fun setupViews(args: Bundle?) {
        // Receives the launch extras, so any text passed in can be placed into the body.
        composeDelegate.setupBodyEdit(args, binding.bodyEdit)

        // The spoiler edit also feeds the text counter, because updateTitleIn counts spoiler text
        // while the spoiler is enabled.
        composeDelegate.addTextWatcherForTextCounter(binding.spoilerEdit)

        // Runs when an at-sign completion is detected in the body. The screen name dialog opens
        // only if the completion setting is on, after a 100 ms delay in a lifecycle coroutine.
        composeDelegate.addTextWatcherForAtCompletion(binding.bodyEdit) {
            if (TPConfig.useScreenNameCompletion.value) {
                lifecycleScope.launch {
                    delay(100)
                    composeDelegate.showFediverseScreenNameSelectDialog(
                        binding.bodyEdit,
                        myAccountIdWIN,
                        false,
                    )
                }
            }
        }

        composeDelegate.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(binding.root)

        // ボタンなど
        initToolbarButtons()

        // 返信状態
        lifecycleScope.launch {
            // Loading the reply chain suspends on network or storage. The hide-by-default toggle
            // waits for the loaded mStatusList, which it needs.
            setupReplyStatusList()
            if (TPConfig.isHideComposeReplyAreaByDefault) {
                composeDelegate.toggleReplayAreaVisibility(binding.list, null, mStatusList)
            }
        }

        // sensitive
        binding.sensitiveButton.setOnClickListener {
            // Toggling only flips the flag and redraws the button; the value is read when the post
            // is sent.
            mReplyData.sensitive = !mReplyData.sensitive
            updateSensitiveButton()
        }

        // スポイラー
        binding.spoilerButton.setOnClickListener {
            // Turning the spoiler off only hides the edit. Its text stays and is ignored by the
            // counter and by isInitialInputState until the spoiler is turned on again.
            mReplyData.spoilerEnabled = !mReplyData.spoilerEnabled
            updateSpoilerAreaState()
        }
        with(binding.spoilerEdit) {
            FontUtil.setAppTypeface(this)
            composeDelegate.setEditFontSize(this)
            setText(mReplyData.spoilerText)
        }
        updateSpoilerAreaState()

        // 公開範囲
        binding.visibilityButton.setOnClickListener {
            // While editing an existing post, the visibility is locked and the menu never opens.
            if (mReplyData.editStatusId != null) {
                Toast.makeText(this, R.string.cant_change_visibility_when_edit, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showVisibilitySelectMenu()
        }
        // Draws the icon for the visibility loaded from extras or saved state.
        updateVisibilityButtonState()

        // ローカルのみ
        binding.localOnlyButton.visibility = View.GONE

        // Runs before the reply coroutine finishes, so mStatusList is usually still null here.
        // setupReplyStatusList calls this again once loading is done.
        composeDelegate.updateReplyAreaToggleButtonVisibility(null, mStatusList)
        composeDelegate.updateAttachedImageAreaVisibility(binding.LinearLayoutForPicture)
    }

    /**
     * アカウント選択ダイアログを表示する
     */
    private fun showAccountSelectDialog() {
        // While a reply target is set, changing accounts is refused, because the target belongs to
        // the current account.
        if (mReplyData.hasReplyTo) {
            Toast.makeText(this, R.string.cant_change_account_when_reply, Toast.LENGTH_SHORT).show()
            return
        }

        // Mastodon, Misskey and Bluesky accounts are offered; the choice goes to
        // switchToOtherAccount.
        mainUseCaseProvider.showAccountSelectDialog(
            this,
            activeAccountIdWIN = myAccountIdWIN,
            includeServiceTypes = listOf(ServiceType.Mastodon, ServiceType.Misskey, ServiceType.Bluesky),
        ) { user ->
            switchToOtherAccount(user)
        }
    }

    /**
     * Builds the menu from the full visibility resource list and leaves out entries the instance
     * does not support. The current visibility is drawn blue.
     */
    private fun showVisibilitySelectMenu() {
        val builder = createIconAlertDialogBuilderFromIconProvider(this)
        for (resources in Mastodon4jUtil.getVisibilityExResources()) {
            // PublicUnlisted is listed only when the compat checker reports support for it.
            if (resources.visibility == Status.Visibility.PublicUnlisted && !instanceCompatChecker.isVisibilityKmybluePublicUnlistedAvailable) {
                logger.ii("PublicUnlisted (ローカル公開) は kmy.blue のみ")
                continue
            }
            // Personal is listed only when the compat checker reports support for it.
            if (resources.visibility == Status.Visibility.Personal && !instanceCompatChecker.isVisibilityPersonalAvailable) {
                logger.ii("Personal は fedibird のみ")
                continue
            }
            val iconColor = if (mReplyData.visibility == resources.visibility) TPColor.COLOR_BLUE else TPColor.ICON_DEFAULT_COLOR
            val spannableStringBuilder = SpannableStringBuilder()
            // The two server-specific visibilities get an instance mark and a space before their
            // label; the others get the label alone.
            when (resources.visibility) {
                Status.Visibility.Personal -> {
                    SharedMstUtil.appendInstanceMark(spannableStringBuilder, SpecialInstanceType.Fedibird, this)
                    spannableStringBuilder.append(" ")
                }
                Status.Visibility.PublicUnlisted -> {
                    SharedMstUtil.appendInstanceMark(spannableStringBuilder, SpecialInstanceType.KmyBlue, this)
                    spannableStringBuilder.append(" ")
                }
                else -> {
                }
            }
            spannableStringBuilder.append(getString(resources.textId))
            // Picking an entry stores the visibility in mReplyData and redraws the button icon.
            // The dialog's cancel button changes nothing.
            builder.addMenu(MenuIcon(resources.iconId, iconColor), spannableStringBuilder) {
                mReplyData.visibility = resources.visibility
                updateVisibilityButtonState()
            }
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_cancel, null)
        builder.show()
    }

    private fun startLoadActionBarAccountIcon() {
        // Runs in a lifecycle coroutine, so the icon loads without blocking, for the account that
        // is current when it starts.
        lifecycleScope.launch {
            val presenter = LoadAccountIconForActionBarPresenter(this@TootComposeActivity)
            presenter.loadAsync(mScreenNameWIN, myAccountIdWIN, ServiceType.Mastodon)
        }
    }

    /**
     * Builds the action bar title from three parts: an optional length counter, an edit or base
     * title, and the account name. It then recolours the title when the text exceeds the instance
     * limit. For example, with a limit of 500 and a length of 120, it shows the remaining count,
     * 380, when remaining-length mode is on, and 120 otherwise.
     */
    private fun updateTitleIn() {
        val builder = SpannableStringBuilder()
        var countString = ""
        val tootText = binding.bodyEdit.text.toString()
        val spoilerText = if (mReplyData.spoilerEnabled) binding.spoilerEdit.text.toString() else ""
        // Spoiler text is counted only while the spoiler is enabled; otherwise an empty string is
        // passed.
        val length = MstTextCounter().countTootLength(tootText, spoilerText)
        logger.dd("doUpdateTitle length[$length]")
        // With remaining-length mode off and nothing typed, the counter is left out of the title
        // entirely.
        countString = if (TPConfig.showRemainTweetLength.value) {
            "[" + (instanceTootLengthLimit - length) + getString(R.string.write_view_chars) + "] "
        } else if (length > 0) {
            "[" + length + getString(R.string.write_view_chars) + "] "
        } else {
            ""
        }
        // Over the limit means strictly greater: 500 of 500 is allowed, 501 is over.
        val isOver = length > instanceTootLengthLimit
        if (countString.isNotEmpty()) {
            builder.appendWith(countString).relativeSize(0.9f)
        }

        if (mReplyData.editStatusId != null) {
            builder.append(getString(R.string.mst_compose_activity_title_edit)) // 編集状態
        } else {
            builder.append(composeViewModel.getMBaseTitle()) // ベースタイトル
        }
        val account = accountRepository.getAccountByAccountId(myAccountIdWIN)
        builder.append(" ")
        // When the account has no stored record, the title falls back to the raw screen name with
        // an at-sign.
        builder.append(account?.accountAliasOrScreenName ?: ("@$mScreenNameWIN"))
        composeDelegate.setTitleTextColor(builder, isOver, account)
        supportActionBar?.let { it.title = builder }

        // The submit button label follows the same edit-or-new rule as the title.
        if (mReplyData.editStatusId != null) {
            binding.submitButtonTop.text = getString(R.string.mst_compose_activity_title_edit) // 編集状態
        } else {
            binding.submitButtonTop.text = getString(R.string.toot_button) // 通常状態
        }
    }

    /**
     * true: 入力されていない（下書きは破棄されたほうが良い状態）
     * false: 入力途中（下書きは破棄されない方が良い状態）
     */
    override val isInitialInputState: Boolean
        get() {
            // Spoiler text counts as input only while the spoiler is enabled.
            if (mReplyData.spoilerEnabled && binding.spoilerEdit.text.isNotEmpty()) {
                return false
            }
            // Otherwise the state counts as untouched only when the body is empty and nothing is
            // attached.
            return (binding.bodyEdit.text.toString().isEmpty()
                    && mFileAttachDelegate.attachedFileCount == 0)
        }

    override fun onChangedSelectedPicture() {
        // Called when attachments change. The sensitive button is refreshed because it is shown
        // only while at least one file is attached.
        composeDelegate.updateAttachedImageAreaVisibility(binding.LinearLayoutForPicture)
        updateSensitiveButton()
    }

    /**
     * Read from the compat checker each time it is used, so it follows that checker's instance
     * data.
     */
    val instanceTootLengthLimit: Int get() = instanceCompatChecker.statusMaxCharacters

    /**
     * Looks up the account by the current screen name. If no Mastodon account matches, it falls
     * back to the main account id.
     */
    val myAccountIdWIN: AccountIdWIN
        get() = accountRepository.getAccountByScreenNameWIN(mScreenNameWIN, ServiceType.Mastodon)?.accountIdWIN
            ?: accountProvider.getMainAccountIdWIN()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The order here matters: config and theme are applied before inflation, and binding must
        // be set before composeDelegate or mFileAttachDelegate is first touched.
        super.onCreate(savedInstanceState)
        sharedUtilProvider.setupApplicationConfig(this, logger)
        load(Theme.getCurrentTheme())
        sharedUtilProvider.setThemeWithStatusBar(this, ThemeType.WithToolbar)
        SharedUtil.setRequestedOrientation(this)
        binding = ActivityTootNoteComposeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        logger.ii("start")
        composeDelegate.onCreate()
        setSupportActionBar(binding.toolbar1)
        // Restores attachments kept across recreation. When savedInstanceState is null, the
        // delegate receives null.
        mFileAttachDelegate.onRestoreInstanceState(savedInstanceState)

        // This local shadows the myAccountIdWIN property. It is used only until mScreenNameWIN is
        // set further down.
        var myAccountIdWIN: AccountIdWIN = AccountIdWIN.DEFAULT
        var errorMessageData: CharSequence? = null
        var inDraftKey: Long = -1
        val extras = intent.extras
        if (extras != null) {
            // INSTANCE_NAME is required. Without it the screen shows a toast and closes.
            val instanceNameRaw = extras.getString("INSTANCE_NAME", "")
            if (instanceNameRaw.isNullOrEmpty()) {
                Toast.makeText(this, "need INSTANCE_NAME", Toast.LENGTH_SHORT).show()
                finish()
                return
            }
            logger.dd("instanceNameRaw[$instanceNameRaw]")
            val accountIDRaw = extras.getString("ACCOUNT_ID")
            // A missing ACCOUNT_ID becomes "-1". If the resulting id reports itself as the
            // default, the current or first Mastodon account is used instead, and the screen
            // closes when none exists.
            myAccountIdWIN = AccountIdWIN.of(accountIDRaw ?: "-1", instanceNameRaw)
            if (myAccountIdWIN.isDefaultAccountId) {
                val defaultAccount = AccountLoader(logger, this).currentOrFirstMastodonAccount
                if (defaultAccount == null) {
                    Toast.makeText(this, "need mainAccount of mastodon", Toast.LENGTH_SHORT).show()
                    finish()
                    return
                }
                myAccountIdWIN = defaultAccount.accountIdWIN
            }
            logger.dd("accountIdWIN[$myAccountIdWIN]")

            val list = InitialVisibilityRepository.instance.load()

            // 初期投稿範囲設定を取得
            val initialVisibility = list?.firstOrNull { it.accountIdWIN == myAccountIdWIN }?.initialVisibility
            // Uses the per-account initial visibility if one is saved, and Public otherwise.
            val defaultVisibility = Status.Visibility.fromString(initialVisibility ?: Status.Visibility.Public.value)
            // Loads the reply or edit data from extras, with the chosen visibility as the
            // fallback.
            mReplyData.loadFromExtras(extras, defaultVisibility)

            // Notificationからの起動の場合、通知を消す
            if (extras.getBoolean("FROM_NOTIFICATION")) {
                val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // When the launch came from a notification, a notification with a fixed id is
                // cancelled.
                nm.cancel(1)
            }

            // -1 means no draft to restore; the draft is checked against -1 further down.
            inDraftKey = extras.getLong("RESTORE_DRAFT_KEY", -1L)
            errorMessageData = extras.getCharSequence("ERROR_MESSAGE")
        }

        logger.dd("errorMessage[$errorMessageData]")

        // screenName取得
        val account = accountRepository.getAccountByAccountId(myAccountIdWIN)
        // With no extras, the local id stays AccountIdWIN.DEFAULT, so this lookup decides whether
        // the screen can continue.
        val accountScreenNameWIN = account?.screenNameWIN
        if (accountScreenNameWIN == null) {
            Toast.makeText(this, "Please log-in first", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // From this point the myAccountIdWIN property resolves through this screen name.
        mScreenNameWIN = accountScreenNameWIN

        // アクションバー
        supportActionBar!!.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setLogo(com.fennoria.shared_core.R.drawable.ic_launcher)
            // Tapping the toolbar logo opens the account chooser.
            composeDelegate.setLogoImageViewClickListener(binding.toolbar1) { showAccountSelectDialog() }
            startLoadActionBarAccountIcon()
            composeDelegate.setActionBarColor(account, actionBar)
        }

        // アプリ外から渡された画像を処理
        extras?.let {
            // Shared files are added only on a fresh start. On recreation they are already
            // restored from the saved state above.
            if (savedInstanceState != null) {
                logger.dd("復元処理なので共有対応は不要")
            } else {
                composeDelegate.loadAttachFilesFromExtras(extras)
            }
        }

        // viewModel flows
        collectFlows()

        // setup views
        setupViews(extras)

        // The activity title is kept as the base title, which updateTitleIn shows when not
        // editing.
        composeViewModel.setMBaseTitle(title)
        updateTitleIn()

        // 下書きから復元
        if (inDraftKey != -1L) {
            // Runs after the views and title are set up.
            draftPresenter.restoreDraft(inDraftKey)
        }

        // エラーメッセージをダイアログ表示
        if (errorMessageData != null) {
            // Shows an error passed in by the launcher, such as one from an earlier failed send.
            ShowExceptionMessagePresenter.showErrorMessage(this, errorMessageData, true)
        }

        // 通知の権限を確認する
        composeDelegate.ensureNotificationPermission()

        // editAttachedFileUrls があるときは添付ファイルとして設定する
        val editAttachedFileUrls = mReplyData.editAttachedFileUrls
        // The edit's existing media is downloaded and attached only on a fresh start. After
        // recreation, the attachments come from the delegate's saved state.
        if (savedInstanceState == null && !editAttachedFileUrls.isNullOrEmpty()) {
            logger.dd("editAttachedFileUrls.size[${editAttachedFileUrls.size}]")
            lifecycleScope.launch {
                val fileDownloader = EditFileDownloader(this@TootComposeActivity, mFileAttachDelegate, logger)
                val editAttachedFileDescriptions = mReplyData.editAttachedFileDescriptions
                // Descriptions are passed alongside the URLs to the downloader.
                fileDownloader.downloadAndAttachFiles(editAttachedFileUrls, editAttachedFileDescriptions)
            }
        }
    }

    private fun collectFlows() {
        lifecycleScope.launch {
            // Collection runs while the activity is at least CREATED and is cancelled when it is
            // destroyed.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                launch {
                    composeViewModel.effect.collect { effect ->
                        executeEffect(effect)
                    }
                }
            }
        }
    }

    private fun executeEffect(effect: ComposeActivityViewModel.Effect) {
        logger.dd("effect: $effect")
        when (effect) {
            is ComposeActivityViewModel.Effect.UpdateTitle -> {
                updateTitleIn()
            }
            is ComposeActivityViewModel.Effect.Submit -> {
                // Submit effects start the actual send through a new presenter built on this
                // activity.
                TootStartPresenter(this).startToot()
            }
        }
    }

    /**
     * Reads the instance info file again on every access, using the instance of the current
     * account.
     */
    private val instanceInfo: Instance? get() = loadMstInstanceInfoFromFile(myAccountIdWIN.instanceName, logger)

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logger.dd("start[${item.itemId}]")
        return when (item.itemId) {
            com.fennoria.compose.R.id.menu_account -> {
                showAccountSelectDialog()
                true
            }
            com.fennoria.compose.R.id.menu_tweet -> {
                composeViewModel.submit()
                true
            }
            com.fennoria.compose.R.id.menu_hide_reply_area -> {
                composeDelegate.toggleReplayAreaVisibility(binding.list, null, mStatusList)
                true
            }
            com.fennoria.compose.R.id.menu_hide_attached_image_area -> {
                composeDelegate.toggleAttachedImageAreaVisibility(binding.LinearLayoutForPicture)
                true
            }
            com.fennoria.compose.R.id.menu_link_to_other_tweet -> {
                // The item works as a toggle. With a reply target it clears both the reply and
                // quote ids and rebuilds the list; without one it opens the picker for a post to
                // link to.
                if (mReplyData.hasReplyTo) {
                    // 返信先の解除
                    mReplyData.inReplyToStatusId = null
                    mReplyData.quoteId = null
                    lifecycleScope.launch {
                        setupReplyStatusList()
                    }
                } else {
                    ShowLinkToOtherTootMenuPresenter(this).showTootSelectMenu()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        logger.dd("start")

        // アカウント切り替え
        menu.findItem(com.fennoria.compose.R.id.menu_account).apply {
            isVisible = true
            // The account item is always visible in this screen.
            icon = TPIcons.accounts.defaultColor().toDrawable(this@TootComposeActivity, IconSize(28))
        }

        // アプリリンク埋め込み
        menu.findItem(com.fennoria.compose.R.id.menu_add_link).apply { setTitle(R.string.menu_add_app_link_zonepane) }

        // Submitボタン（アクションバー）
        val showSubmitButtonInActionBar = PrefUtil.getSharedPreferences().getBoolean("ShowActionbarTweetButton", false)
        menu.findItem(com.fennoria.compose.R.id.menu_tweet).apply {
            isVisible = showSubmitButtonInActionBar
            setTitle(R.string.toot_button)
            icon = TPIcons.sendButton.toDrawable(this@TootComposeActivity, IconSize(28))
        }

        // リプライ欄表示・非表示
        val hasReplyTo = mReplyData.hasReplyTo
        // The reply area item appears only when at least one status was loaded. Its title follows
        // the delegate's current show flag.
        if (mStatusList != null && (mStatusList?.size ?: 0) >= 1) {
            menu.findItem(com.fennoria.compose.R.id.menu_hide_reply_area).apply {
                isVisible = true
                setTitle(if (composeDelegate.mShowReplyArea) R.string.menu_hide_reply_area else R.string.menu_show_reply_area)
                icon = TPIcons.reply.withColor(FuncColor.config).toDrawable(this@TootComposeActivity)
            }
        } else {
            menu.findItem(com.fennoria.compose.R.id.menu_hide_reply_area).apply { isVisible = false }
        }

        // 添付画像表示・非表示
        menu.findItem(com.fennoria.compose.R.id.menu_hide_attached_image_area).apply {
            isVisible = true
            setTitle(if (composeDelegate.mShowAttachedImageArea) R.string.menu_hide_attached_image_area else R.string.menu_show_attached_image_area)
            icon = TPIcons.picture.withColor(FuncColor.config).toDrawable(this@TootComposeActivity)
        }

        // 返信かどうかでタイトルを変更
        menu.findItem(com.fennoria.compose.R.id.menu_link_to_other_tweet).apply {
            isVisible = true
            // The title switches between cancelling and adding a reply target.
            // setupReplyStatusList invalidates the menu so this runs again.
            val titleId = if (hasReplyTo) R.string.menu_cancel_reply_to_other_tweet else R.string.menu_reply_to_other_tweet
            setTitle(SSUtil.replaceToMastodonStyle(this@TootComposeActivity, titleId))
            icon = TPIcons.linkToAnotherTweet.toDrawable(this@TootComposeActivity)
        }

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Registered as a field initialiser, so registration happens during construction, before the
     * activity starts, as the activity result API requires.
     */
    private val applicationDetailsSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (ContextCompat.checkSelfPermission(
                this,
                CS.PERMISSION_READ_MEDIA_IMAGES_OR_EXTERNAL_STORAGE
            )
            == PackageManager.PERMISSION_GRANTED
        ) {
            composeDelegate.showMediaQuickAction()
        } else {
            logger.ww("設定画面から戻るも権限がないので続行不可")
        }
    }

    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        logger.ii("restore")
        // Restores the reply state written by onSaveInstanceState.
        mReplyData.onRestoreInstanceState(savedInstanceState)

        // ScreenName
        val screenNameString = savedInstanceState.getString("ScreenName")
        val instanceNameString = savedInstanceState.getString("InstanceName")
        // Both keys must have been saved by onSaveInstanceState; if either is missing, the screen
        // closes.
        if (screenNameString == null || instanceNameString == null) {
            Toast.makeText(this, "need ScreenName and InstanceName", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        mScreenNameWIN = ScreenNameWIN.of(screenNameString, instanceNameString)
        // The title, the action bar icon and the colour are refreshed for the restored account.
        composeViewModel.updateTitle()
        startLoadActionBarAccountIcon()
        val account = accountRepository.getAccountByAccountId(myAccountIdWIN)
        val actionBar = supportActionBar!!
        composeDelegate.setActionBarColor(account, actionBar)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        logger.ii("save")
        // Attachments and reply state are saved here and restored in onCreate and
        // onRestoreInstanceState.
        mFileAttachDelegate.onSaveInstanceState(outState)
        mReplyData.onSaveInstanceState(outState)

        // ScreenName
        outState.putString("ScreenName", mScreenNameWIN.screenName.rawValue)
        outState.putString("InstanceName", mScreenNameWIN.instanceName.rawValue)
    }

    suspend fun setupReplyStatusList() {
        // The list is reset first, so a missing or unreadable reply target leaves the area hidden
        // and mStatusList null.
        binding.list.visibility = View.GONE
        mStatusList = null

        val inReplyToId = mReplyData.inReplyToStatusId
        if (inReplyToId != null) {
            val repository = MstStatusRepository(logger)
            val inReplyToStatus = repository.getAsync(inReplyToId, myAccountIdWIN)
            if (inReplyToStatus == null) {
                logger.dd("inReplyToStatusId[$inReplyToId], but not found.")
            } else {
                logger.dd("inReplyToStatusId[$inReplyToId]")
                mStatusList = LinkedList()
                mStatusList?.add(MstStatusListData(inReplyToStatus))
                var nextId: String? = inReplyToStatus.inReplyToId
                // Follows the parent chain for at most 100 more statuses, so the list holds at
                // most 101 entries. It stops early on a null or empty parent id, or on a status
                // that cannot be loaded.
                for (i in 0..99) {
                    if (nextId == null || nextId.isEmpty()) break
                    val status = repository.getAsync(nextId, myAccountIdWIN) ?: break
                    mStatusList?.add(MstStatusListData(status))
                    nextId = status.inReplyToId
                }
            }
        }

        // The RecyclerView is set up even when the list ends up hidden.
        RecyclerViewUtil.setupRecyclerView(binding.list, this)
        logger.dd("statusList[${mStatusList?.size}]")
        val statusList = mStatusList
        // A non-empty list gets a timeline adapter with muting off and no action beyond logging on
        // row taps. Picture taps open the media.
        if (statusList != null && statusList.size >= 1) {
            binding.list.visibility = View.VISIBLE
            val config = TimelineAdapterConfig()
            config.onRowClickListeners = TimelineAdapter.OnRowClickListeners(
                onClickRowListener = { _, position, view ->
                    if (binding.list.adapter == null) {
                        logger.ee("mAdapter is null")
                    } else {
                        logger.dd("click at[$position], [$view]")
                    }
                },
                onClickPicture = { _, listData, position, pictureIndex ->
                    logger.ii("onClickRowListener.onClickPicture, [$position][" + listData.getType() + "]")
                    mediaUrlPresenter.openMediaOfListData(this, listData, pictureIndex)
                }
            )
            config.setMyUserId(accountProvider.getMainAccountId())
            config.enableMute = false
            val factory = timelineAdapterProvider
            val adapter = factory.createTimelineAdapter(this, null, myAccountIdWIN, statusList, config, logger, Theme.getCurrentTheme())
            config.setMImageGetter(EmojiImageGetterForRowAdapter(this, adapter))
            val imageGetterForEmojiReactions: EmojiImageGetterBase = EmojiImageGetterForRowAdapter(this, adapter)
            // Reaction emoji use a separate getter with its own zoom rate; the inline emoji getter
            // keeps the default.
            imageGetterForEmojiReactions.setEmojiCustomZoomRate(1.3636364f) // 少し大きくする
            config.setMImageGetterForEmojiReactions(imageGetterForEmojiReactions)
            binding.list.adapter = adapter
            // Loading a chain always shows the area, even if it was hidden before.
            composeDelegate.mShowReplyArea = true
        } else {
            binding.list.visibility = View.GONE
            binding.list.adapter = null
        }
        // Refreshes the toggle button and the menu, because both depend on whether mStatusList has
        // entries.
        composeDelegate.updateReplyAreaToggleButtonVisibility(null, mStatusList)
        supportInvalidateOptionsMenu() // 他アカウントへのリプライの文言"リプライ"⇔"リプライ取消"対応
    }

    fun switchToOtherAccount(account: TPAccount) {
        when (account.serviceType) {
            // A Mastodon account stays on this screen. Only mScreenNameWIN changes, and the title,
            // icon and action bar colour follow it.
            ServiceType.Mastodon -> {
                logger.ii("アカウント変更: ${account.screenName} -> ${account.accountIdWIN}")
                mScreenNameWIN = account.getScreenNameWIN()
                composeViewModel.updateTitle()
                startLoadActionBarAccountIcon()
                val actionBar = supportActionBar!!
                composeDelegate.setActionBarColor(account, actionBar)
            }
            ServiceType.Misskey -> {
                // Assumes the current account exists in the repository; a missing record throws
                // here.
                val fromAccount = accountRepository.getAccountByAccountId(myAccountIdWIN)!!
                val toAccount = account
                SwitchToAnotherServiceAccountPresenter(this, fromAccount, toAccount)
                    .switchToMisskeyAccount(
                        bodyText = binding.bodyEdit.text.toString(),
                        spoilerText = binding.spoilerEdit.text.toString(),
                        spoilerEnable = mReplyData.spoilerEnabled,
                        sensitive = mReplyData.sensitive,
                        msVisibilityString = mReplyData.visibility.toMkyVisibility.rawValue
                    )

            }
            ServiceType.Bluesky -> {
                // A single string is passed for Bluesky. An enabled, non-empty spoiler is placed
                // before the body on its own line, so "CW" and "hi" become "CW\nhi".
                val text = StringBuilder()
                val spoilerText = binding.spoilerEdit.text.toString()
                if (mReplyData.spoilerEnabled && spoilerText.isNotEmpty()) {
                    text.append(spoilerText).append("\n")
                }
                text.append(binding.bodyEdit.text.toString())
                val fromAccount = accountRepository.getAccountByAccountId(myAccountIdWIN)!!
                val toAccount = account
                SwitchToAnotherServiceAccountPresenter(this, fromAccount, toAccount)
                    .switchToBlueskyAccount(text.toString())
            }
            else -> logger.ee("illegal service type: ${account.serviceType}")
        }

    }

    fun updateSensitiveButton() {
        with (binding.sensitiveButton) {
            // The text colour shows the flag's state, and the button is hidden until at least one
            // file is attached.
            val textButtonColor = composeDelegate.getTextButtonColor(mReplyData.sensitive)
            setTextColor(textButtonColor.value)
            val imagesAttached = mFileAttachDelegate.attachedFileCount >= 1
            visibility = if (imagesAttached) View.VISIBLE else View.GONE
        }
    }

    fun updateSpoilerAreaState() {
        // Colours the button by state and shows the spoiler edit only while the spoiler is
        // enabled.
        val textButtonColor = composeDelegate.getTextButtonColor(mReplyData.spoilerEnabled)
        binding.spoilerButton.setTextColor(textButtonColor.value)
        binding.spoilerEdit.visibility = if (mReplyData.spoilerEnabled) View.VISIBLE else View.GONE
    }

    fun updateVisibilityButtonState() {
        with(binding.visibilityButton) {
            // The icon is taken from the stored visibility, so it changes only when this is called
            // after mReplyData.visibility is set.
            val visibilityIcon = Mastodon4jUtil.getVisibilityIcon(mReplyData.visibility)
            icon = IconWithColor(visibilityIcon).toDrawable(this@TootComposeActivity, IconSize(28))
        }
    }
}
