/*
 * Holds the screen logic for a post-compose activity, which hands its key events, result callbacks
 * and view setup to this delegate. The body editor gets its watchers, font size, default text,
 * cursor position and live-hashtag suffix here, while attachments and reply-list visibility are
 * driven through shared boolean flags. The notification-permission flow moves between two result
 * launchers and a rationale dialog until the permission is granted or the activity finishes.
 * Posting ends through the banner-ad delegate, which either shows its dialog or calls back into
 * doFinish. Because the launchers are registered during construction, an instance has to be
 * created before the activity reaches STARTED.
 */
package com.fennoria.compose.presenter

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.fennoria.common.util.PrefUtil
import com.fennoria.compose.AfterComposedBannerAdDelegate
import com.fennoria.compose.ComposeActivityBase
import com.fennoria.compose.usecase.FileAttachDelegate
import com.fennoria.compose.usecase.LiveTweetDelegate
import com.fennoria.core.presenter.ShowHashtagListMenuPresenter
import com.fennoria.core.util.NotificationPermissionUtil
import com.fennoria.core_fediverse.dialog.FediverseScreenNameSelectDialog
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.IconSize
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawable
import com.fennoria.public_resource.R
import com.fennoria.shared_api.BillingDelegate
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.EditTextUtil
import com.fennoria.shared_core.util.FontUtil
import com.fennoria.shared_core.util.SharedResourceUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.setForegroundColorSpan
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SoftKeyboardUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.LinkedList

/**
 * Wraps a ComposeActivityBase and reads its view model, draft presenter, launchers and views
 * directly, so each method assumes that activity's layout and fields already exist.
 */
@Suppress("DEPRECATION")
class ComposeDelegate(
    private val activity: ComposeActivityBase,
    private val logger: MyLogger,
    private val mFileAttachDelegate: FileAttachDelegate
) : KoinComponent {

    /**
     * Set only by a BACK key-down seen here; onKeyUp acts on BACK only when this is true, so a
     * key-up whose key-down went elsewhere is ignored. It is always cleared on BACK key-up.
     */
    private var _lastBackKeyDown = false

    /**
     * Resolved through Koin on first access; it supplies the subscription state that drives ad
     * display and the edition text.
     */
    val billingDelegate: BillingDelegate by inject()

    /**
     * Built on first use, so onCreate, the settings-return callback and the posting path all share
     * one instance.
     */
    val afterComposeBannerAdDelegate: AfterComposedBannerAdDelegate by lazy {
        AfterComposedBannerAdDelegate(activity, logger)
    }

    /**
     * User preference for the attachment preview area; the area is visible only when this is true
     * and at least one file is attached (see updateAttachedImageAreaVisibility).
     */
    var mShowAttachedImageArea = true
    /**
     * True while the reply list is shown; it picks both the list visibility and the fold/unfold
     * icon on the toggle button.
     */
    var mShowReplyArea = true

    /**
     * A single watcher instance that refreshes the title on every text change;
     * addTextWatcherForTextCounter attaches it.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {}

        override fun beforeTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {}

        override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {
            activity.composeViewModel.updateTitle()
        }
    }

    /**
     * Handles the answer to the system notification-permission request; a grant needs no action.
     * Referring to detailSettingsLauncher, which is declared below, works because the lambda runs
     * only after construction has completed.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
            } else {
                // 許可されなかった
                val shouldShowRational =
                    activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
                // After a denial, a true rationale flag means the user can still be asked, so a
                // toast is enough; false means the system will no longer prompt, so the only route
                // is the app's settings page.
                when (shouldShowRational) {
                    true -> {
                        logger.dd("通知権限: 以前に「許可をしない」を選択済み(B)")
                        Toast.makeText(activity, "通知を受け取るには許可が必要です", Toast.LENGTH_SHORT).show()
                    }
                    false -> {
                        logger.dd("通知権限: 権限を永続的に許可しない状態")
                        // Cancelling this dialog closes the compose screen, so the screen stays
                        // open only on the path that leads to settings.
                        NotificationPermissionUtil.showNotificationPermissionRationaleDialog(
                            activity,
                            logger,
                            {
                                // 設定を開く
                                val intent = SharedUtil.createApplicationDetailsSettingsOpenIntent(activity)
                                detailSettingsLauncher.launch(intent)
                            },
                            {
                                // キャンセル
                                activity.finish()
                            },
                        )
                    }
                }
            }
        }

    /**
     * Runs when the user comes back from the app-details settings page. It checks the permission
     * again, which may start the request or dialog again, and refreshes ad visibility from the
     * current subscription state.
     */
    private val detailSettingsLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // 権限チェックだけ行う(何もしない)
            ensureNotificationPermission()

            // 広告表示
            afterComposeBannerAdDelegate.onSubscribedChanged(billingDelegate.getSubscribedMonthlyPack())
        }

    /**
     * Shown on back when the input differs from its initial state: save stores a draft and then
     * finishes, discard finishes without saving, and cancel leaves the screen open.
     */
    private fun confirmFinish() {
        MyAlertDialog.Builder(activity)
            .setTitle(R.string.write_view_finish_confirm_title)
            .setMessage(R.string.write_view_finish_save_confirm_message)
            .setPositiveButton(R.string.write_view_finish_save) { _, _ ->
                activity.draftPresenter.saveToDraft()
                activity.finish()
            }.setNeutralButton(R.string.write_view_finish_save_discard) { _, _ ->
                activity.finish()
            }.setNegativeButton(R.string.write_view_finish_save_cancel, null).show()
    }

    /**
     * Finishes with RESULT_OK and an empty Intent; only the after-post path (onPostWorkerStarted)
     * ends the screen this way.
     */
    private fun doFinish() {
        val result = Intent()
        activity.setResult(RESULT_OK, result)
        activity.finish()
    }

    /**
     * Returns the first direct ImageView child of the toolbar, or null when there is none;
     * children are scanned in index order.
     */
    private fun getImageView(toolbar: Toolbar): ImageView? {
        val count = toolbar.childCount
        for (i in 0 until count) {
            val child = toolbar.getChildAt(i)
            if (child is ImageView) {
                return child
            }
        }
        return null
    }

    /**
     * The logo is taken to be that first ImageView, so a toolbar with no logo yields null and
     * setLogoImageViewClickListener then does nothing.
     */
    private fun getLogoImageView(toolbar: Toolbar): ImageView? {
        return getImageView(toolbar)
    }

    /**
     * Starts an external input app through a chooser with an empty replace_key extra; the returned
     * text arrives in onMushLauncherResult through the activity's mushLauncher.
     */
    private fun openEmojiPicker() {
        try {
            val intent = Intent("com.adamrocker.android.simeji.ACTION_INTERCEPT")
            intent.putExtra("replace_key", "")
            activity.mushLauncher.launch(Intent.createChooser(intent, null))
        } catch (e: ActivityNotFoundException) {
            logger.e(e)
            Toast.makeText(activity, R.string.write_view_no_mushroom_app, Toast.LENGTH_LONG).show()
        } catch (e: NullPointerException) {
            logger.e(e)
        }
    }

    /**
     * Appends the last saved live-mode hashtags as " <tags>" unless the body already contains that
     * exact suffix text. Example: body "hi" with saved "#live" becomes "hi #live". The two
     * setSelection calls leave the cursor at position 0, so new typing goes in front of the tags.
     */
    @SuppressLint("SetTextI18n")
    private fun prepareLiveTweetMode(text: EditText) {
        val liveTweetDelegate = LiveTweetDelegate()
        val lastHashtags = liveTweetDelegate.loadHashtags()
        val current = text.text.toString()
        if (!lastHashtags.isNullOrEmpty() && !current.contains(" $lastHashtags")) {
            text.append(" $lastHashtags")
            text.setSelection(0, text.text.length)
            text.setSelection(0)
        }
    }

    /**
     * Returns true only when the extras carry a non-empty "BODY" string, which replaces the editor
     * text and puts the cursor after it; null extras, a missing key or an empty value return false
     * and leave the editor untouched.
     */
    private fun setDefaultBodyFromExtras(
        text: EditText,
        extras: Bundle?
    ): Boolean {
        val bodyDefault = extras?.getString("BODY") ?: return false
        if (bodyDefault.isNullOrEmpty()) {
            return false
        }
        text.setText(bodyDefault)
        try {
            text.setSelection(bodyDefault.length)
        } catch (e: IndexOutOfBoundsException) {
            logger.w(e)
        }
        return true
    }

    /**
     * Calls onCompletion when a single character typed just before the cursor is '@'. Example:
     * typing "hi @" puts the caret at 4, text[3] is '@', so completion fires and records the time.
     * A second '@' within 3000 ms is ignored, deletions only update mLastText, and an unchanged
     * text, such as a re-notification, returns at once.
     */
    fun addTextWatcherForAtCompletion(
        bodyEdit: EditText,
        onCompletion: () -> Unit
    ) {
        bodyEdit.addTextChangedListener(object : TextWatcher {
            // Last text seen by this watcher; it is compared by length to tell deletions from
            // insertions.
            var mLastText: String = ""
            var mLastKickTime: Long = 0

            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                if (mLastText == text) {
                    return
                }
                val start = bodyEdit.selectionStart
                val end = bodyEdit.selectionEnd
                logger.d("TextWatcher: afterTextChanged[$text], start[$start], end[$end]")

                // A shorter text means characters were removed, and no completion is started for
                // that.
                if (text.length < mLastText.length) {
                    logger.d("TextWatcher: afterTextChanged: 文字削除なので処理不要")
                    mLastText = text
                    return
                }
                mLastText = text

                val now = System.currentTimeMillis()
                // Rate limit: after a completion, further '@' input is skipped for 3 seconds.
                if (now - mLastKickTime < 3000) {
                    logger.d("TextWatcher: afterTextChanged: 前回起動時からN秒以内なので起動しない[${now - mLastKickTime}ms]")
                    return
                }

                // Checked only with no selection (start == end); start >= 1 keeps text[start - 1]
                // inside the string.
                if (start == end && start >= 1 && text.isNotEmpty()) {
                    if (text[start - 1] == '@') {
                        onCompletion()
                        mLastKickTime = now
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Adds the shared title-refresh watcher; calling it twice on one editor attaches the same
     * watcher twice.
     */
    fun addTextWatcherForTextCounter(bodyEdit: EditText) {
        bodyEdit.addTextChangedListener(textWatcher)
    }

    /**
     * Consumes only the key-up of MENU, opening the overflow options item when the activity has a
     * menu; every other event returns false so normal dispatch continues.
     */
    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        if (event.action != KeyEvent.ACTION_UP) {
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // try to show the optionsMenu
            if (activity.mMainMenu != null) {
                activity.mMainMenu!!.performIdentifierAction(com.fennoria.compose.R.id.overflow_options, 0)
            }
            return true
        }
        return false
    }

    /**
     * Checks POST_NOTIFICATIONS on API 33 and later; older levels return at once. Not granted with
     * a rationale flag shows the explanation dialog, whose OK requests the permission and whose
     * cancel finishes the activity; not granted without it requests directly. The outcome arrives
     * in requestPermissionLauncher.
     */
    fun ensureNotificationPermission() {
        if (Build.VERSION.SDK_INT < 33) {
            logger.dd("通知権限: Android 12 以前は通知の確認不要(自動で確認される)")
            return
        }

        val permissionStatus =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
        when (permissionStatus) {
            PackageManager.PERMISSION_GRANTED -> {
                logger.dd("通知権限: 許可済み")
            }
            else -> {
                val shouldShowRational =
                    activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
                when (shouldShowRational) {
                    true -> {
                        logger.dd("通知権限: 以前に「許可をしない」を選択済み(A)")
                        NotificationPermissionUtil.showNotificationPermissionRationaleDialog(
                            activity,
                            logger,
                            {
                                // 権限リクエスト
                                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            },
                            {
                                // キャンセル
                                activity.finish()
                            },
                        )
                    }
                    false -> {
                        logger.dd("通知権限: 未許可")
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
            }
        }
    }

    /**
     * Acts only in live mode: it saves whatever hashtag text LiveTweetDelegate extracts from the
     * comment, replacing the tags that prepareLiveTweetMode appends next time.
     */
    fun extractHashtagsForLiveTweetMode(commentText: String) {
        // NOTE:同じ内容の#hashtagが再度書き込みされた場合はどうする? => 作戦としては複数指定される可能性があるが、今は気にしなくてよい!

        // ライブツイートモードなら最新ハッシュタグ保存領域を更新
        if (TPConfig.liveTweetMode.value) {
            val liveTweetDelegate = LiveTweetDelegate()
            val hashTagText = liveTweetDelegate.extractHashtagText(commentText)
            liveTweetDelegate.saveHashtags(hashTagText)
        }
    }

    /**
     * Delegates to SharedUtil over the whole view tree and logs how many TextViews it changed.
     */
    fun fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(root: View) {
        val count = SharedUtil.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(root)
        logger.dd("fixed fallbackLineSpacing: $count")
    }

    /**
     * Builds the version-and-model string, then has SharedUtil replace its edition part with the
     * edition detected for the current subscription state.
     */
    fun getReplacedVersionWithModelText(): String {
        val version = SharedUtil.makeVersionWithModelText(activity)
        return SharedUtil.replaceSubsVersion(
            activity.editionDetector.getFennoRiaEdition(billingDelegate.getSubscribedMonthlyPack()),
            version
        )
    }

    /**
     * Enabled buttons use blue on light themes and sky blue on dark themes; disabled ones use the
     * default icon color whatever the theme.
     */
    fun getTextButtonColor(enabled: Boolean): TPColor {
        return if (enabled) {
            if (Theme.getCurrentTheme().isLightTheme()) TPColor.COLOR_BLUE else TPColor.COLOR_SKYBLUE

        } else {
            TPColor.ICON_DEFAULT_COLOR
        }
    }

    /**
     * Tap opens the media quick action unless the attachment limit is reached, which shows a toast
     * instead. Long-press toggles the preview area only when at least one file is attached;
     * returning false otherwise leaves the long-press unconsumed.
     */
    fun initPictureSelectButtons(
        pictureSelectButton: MaterialButton,
        linearLayoutForPicture: View
    ) {
        pictureSelectButton.icon = TPIcons.attach.toDrawable(activity, IconSize(28))
        pictureSelectButton.setOnClickListener {
            if (!mFileAttachDelegate.canAttachMoreFile()) {
                Toast.makeText(activity, R.string.write_view_cannot_attach_anymore, Toast.LENGTH_SHORT).show()
            } else {
                showMediaQuickAction()
            }
        }
        pictureSelectButton.setOnLongClickListener {
            if (mFileAttachDelegate.getAttachedFileCount() < 1) {
                return@setOnLongClickListener false
            }
            toggleAttachedImageAreaVisibility(linearLayoutForPicture)
            true // 消費した
        }

        // 各プレビュー画像のClickListenerを設定
        for (i in 0 until mFileAttachDelegate.mPhotoAttachCountMax) {
            activity.findViewById<ImageView?>(mFileAttachDelegate.getPicturePreviewImageViewIdByIndex(i))?.apply {
                setOnClickListener { view -> // 画像クリック→確認メニュー
                    mFileAttachDelegate.showMediaClickMenu(view, i)
                }
            }
        }
        // Video-mark overlays open the same menu for the same slot index as their image.
        for (i in 0 until mFileAttachDelegate.mPhotoAttachCountMax) {
            activity.findViewById<ImageView?>(mFileAttachDelegate.getPicturePreviewVideoMarkImageViewId(i))?.apply {
                setOnClickListener { view -> // 動画のクリック→確認メニュー
                    mFileAttachDelegate.showMediaClickMenu(view, i)
                }
            }
        }
    }

    /**
     * A single "URI" extra takes priority over "URI_LIST"; when both exist the list is ignored.
     * Loading runs in the activity's lifecycleScope, so it is cancelled if the activity is
     * destroyed.
     */
    fun loadAttachFilesFromExtras(extras: Bundle) {
        // 写真共有による添付
        if (extras.containsKey("URI")) {
            val uri: Uri? = extras.getParcelable("URI")
            if (uri != null) {
                logger.dd("写真共有=>IntentAccepterForPhoto 経由")
                activity.lifecycleScope.launch {
                    mFileAttachDelegate.loadMediaFromUri(arrayOf(uri))
                }
            }
        } else if (extras.containsKey("URI_LIST")) {
            logger.dd("複数写真の共有=>IntentAccepterForPhoto 経由")
            val uriList: ArrayList<Uri?>? = extras.getParcelableArrayList("URI_LIST")
            if (uriList != null && uriList.size >= 1) {
                // The array length is capped at 4, and the loop breaks at index 4. Example: 6
                // shared URIs give an array of 4 holding the first 4; 2 URIs give an array of 2.
                val uriArray = Array(
                    if (uriList.size <= 4) uriList.size else 4
                ) { Uri.EMPTY }
                for (i in uriList.indices) {
                    if (i >= 4) {
                        break // 最大4枚
                    }
                    uriArray[i] = uriList[i] as Uri
                }
                activity.lifecycleScope.launch {
                    mFileAttachDelegate.loadMediaFromUri(uriArray)
                }
            }
        }
    }

    /**
     * Prepares billing and reports each subscription result to the ad delegate, then lets the ad
     * delegate run its own setup.
     */
    fun onCreate() {
        billingDelegate.prepareBillingClient(activity) { subscribed: Boolean ->
            logger.dd("subscribed: $subscribed")
            afterComposeBannerAdDelegate.onSubscribedChanged(subscribed)
        }

        afterComposeBannerAdDelegate.onCreate()
    }

    /**
     * Only records the BACK press and consumes it; the decision to leave is made on key-up.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // バックキーのハンドリング
            this._lastBackKeyDown = true
            return true
        }
        return false
    }

    /**
     * Ctrl+Enter posts through the view model, but a key-up marked FLAG_CANCELED is consumed
     * without posting. BACK is always consumed and acts only after a matching key-down: with
     * unchanged input the activity finishes at once, otherwise the save/discard dialog is shown.
     */
    fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // 投稿実行 (Ctrl+Enter)
        if ((keyCode == KeyEvent.KEYCODE_ENTER) && event.isCtrlPressed) {
            logger.dd("投稿実行[$event]")
            if ((event.flags and KeyEvent.FLAG_CANCELED) == KeyEvent.FLAG_CANCELED) {
                logger.dd("キャンセル")
                return true
            }
            activity.composeViewModel.onCtrlEnter()
            return true
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // バックキー(戻る)
            if (_lastBackKeyDown) {
                if (activity.isInitialInputState()) {
                    // 初期状態からの変更なし
                    activity.finish()
                } else {
                    // 変更あり
                    confirmFinish()
                }
            }
            _lastBackKeyDown = false
            return true
        }
        return false
    }

    /**
     * Handles text returned from the external input app: it replaces the current selection or
     * inserts at the caret. Min/max make a reversed selection work, e.g. start 5 and end 2 replace
     * range 2..5.
     */
    fun onMushLauncherResult(result: ActivityResult) {
        //  Mushroom会話入力から帰ってきた
        if (result.resultCode == RESULT_OK) {
            val intent = result.data
            //  Get data
            val extras = intent?.extras
            if (extras != null) {
                // 入力結果を取得
                val input = extras.getString("replace_key")
                val editText = activity.findViewById<View>(com.fennoria.compose.R.id.body_edit) as EditText
                val start = editText.selectionStart
                val end = editText.selectionEnd

                val text = editText.text
                text.replace(Math.min(start, end), Math.max(start, end), input!!, 0, input.length)

                // ソフトキーボード表示
                activity.lifecycleScope.launch {
                    // The keyboard is shown 200 ms later rather than immediately, after the return
                    // from the other activity.
                    delay(200)
                    logger.dd("showSoftInput")
                    SoftKeyboardUtil.showSoftKeyboard(activity, editText)
                }

                // 絵文字ピッカー起動
                val callEmojiPicker = extras.getBoolean("call_emoji_picker", false)
                logger.dd("callEmojiPicker[$callEmojiPicker]")
                if (callEmojiPicker) {
                    openEmojiPickerOrAppConfirm()
                }
            }
        }
    }

    /**
     * After posting has started, the ad delegate either shows its banner dialog or calls doFinish,
     * and that callback is the one that closes the screen with RESULT_OK.
     */
    fun onPostWorkerStarted(postWorkerId: Long) {
        afterComposeBannerAdDelegate.showBannerAdDialogOrFinish(postWorkerId) {
            doFinish()
        }
    }

    /**
     * The install check runs once per process, since the flag lives in the companion object and is
     * set before the check. If that first check shows the install dialog, the picker is not
     * opened; every later call opens the picker directly.
     */
    fun openEmojiPickerOrAppConfirm() {
        if (!sEmojiMushroomConfirmed) {
            // app check
            sEmojiMushroomConfirmed = true

            val dialogShown = SharedUtil.showEmojiPickerInstallConfirmDialogIfNotInstalled(activity)
            if (dialogShown) {
                return
            }
        }
        openEmojiPicker()
    }

    /**
     * Lists activities that answer the edit-post plugin action with the default category; an empty
     * list means no such plugin is installed.
     */
    @SuppressLint("QueryPermissionsNeeded")
    fun queryEditTweetTwiccaPlugins(packageManager: PackageManager): List<ResolveInfo> {
        return packageManager.queryIntentActivities(Intent("jp.r246.twicca.ACTION_EDIT_TWEET"), PackageManager.MATCH_DEFAULT_ONLY)
    }

    /**
     * Uses the account color for the action bar background; a null account passes null to
     * makeAccountBackgroundDrawable.
     */
    fun setActionBarColor(
        account: TPAccount?,
        actionBar: ActionBar
    ) {
        val colorDrawable = SharedResourceUtil.makeAccountBackgroundDrawable(account?.accountColor)
        actionBar.setBackgroundDrawable(colorDrawable)
    }

    /**
     * Looks up the layout's body_edit by id and returns quietly when the layout lacks it.
     */
    fun setBodyEditFontSize() {
        val editText = activity.findViewById<EditText>(com.fennoria.compose.R.id.body_edit) ?: return
        setEditFontSize(editText)
    }

    /**
     * The configured size is a percentage of 18 sp: 100 gives 18 sp and 150 gives 27 sp.
     */
    fun setEditFontSize(bodyEdit: EditText) {
        val fontSize = TPConfig.tweetFontSize.value.toFloat() * 18f / 100.0f
        bodyEdit.textSize = fontSize
    }

    fun setLogoImageViewClickListener(
        toolbar: MaterialToolbar,
        onClickAction: () -> Unit
    ) {
        val logoImageView = getLogoImageView(toolbar)
        logoImageView?.setOnClickListener {
            logger.dd("logoImageView clicked!")
            onClickAction()
        }
    }

    /**
     * Reads "ShowMushroomButton", which defaults to true, to show or remove the top input-app
     * button.
     */
    fun setMushroomButtonVisibility() {
        val mushButton = activity.findViewById<View>(com.fennoria.compose.R.id.mush_button_top)
        val showMushroomButton = PrefUtil.getSharedPreferences().getBoolean("ShowMushroomButton", true)
        mushButton.visibility = if (showMushroomButton) View.VISIBLE else View.GONE
    }

    /**
     * Sets the top submit button from "ShowActionbarTweetButton" (default false), then invalidates
     * the options menu so it is rebuilt.
     */
    fun setSubmitButtonVisibility() {
        val showActionBarTweetButton = activity.findViewById<Button>(com.fennoria.compose.R.id.submit_button_top)
        val pref = PrefUtil.getSharedPreferences()
        val isVisibility = pref.getBoolean("ShowActionbarTweetButton", false)
        showActionBarTweetButton.visibility = if (isVisibility) View.GONE else View.VISIBLE
        activity.supportInvalidateOptionsMenu()
    }

    /**
     * Colors the title from index 0: red in direct-message mode, otherwise a text color that fits
     * the account's background color. Without an account color the builder is left unchanged.
     */
    fun setTitleTextColor(
        ssb: SpannableStringBuilder,
        isDirectMessageMode: Boolean,
        account: TPAccount?
    ) {
        if (isDirectMessageMode) {
            ssb.setForegroundColorSpan(TPColor.COLOR_RED1, 0)
        } else {
            if (account?.accountColor != null) {
                val color = SharedResourceUtil.getTextColorOfBackgroundColor(activity, account.accountColor!!)
                ssb.setForegroundColorSpan(TPColor(color), 0)
            }
        }
    }

    /**
     * Order matters: a default body from extras suppresses the live hashtag suffix, and the cursor
     * is restored only after the final text is set. The font size is applied last through the
     * body_edit id, not through the bodyEdit parameter.
     */
    fun setupBodyEdit(
        intentExtras: Bundle?,
        bodyEdit: EditText
    ) {
        EditTextUtil.setEditMaxLength(bodyEdit, 10000)
        addTextWatcherForTextCounter(bodyEdit)
        FontUtil.setAppTypeface(bodyEdit)

        // 本文設定
        val setDefault = setDefaultBodyFromExtras(bodyEdit, intentExtras)
        if (!setDefault && TPConfig.liveTweetMode.value) {
            prepareLiveTweetMode(bodyEdit)
        }
        bodyEdit.requestFocus()

        if (intentExtras != null) {
            // カーソル位置の復元
            val INIT_CURSOR_NO_CHANGED = -1
            var initCursorStart = intentExtras.getInt("INIT_CURSOR_START", INIT_CURSOR_NO_CHANGED)
            var initCursorEnd = intentExtras.getInt("INIT_CURSOR_END", INIT_CURSOR_NO_CHANGED)
            // -1 marks a missing key; a negative or reversed pair leaves the cursor where the
            // earlier steps put it, e.g. start 3 and end 1 are ignored.
            if (initCursorStart < 0 || initCursorEnd < 0 || initCursorEnd < initCursorStart) {
                // ignore
            } else {
                bodyEdit.setSelection(initCursorStart, initCursorEnd)
            }
        }

        setBodyEditFontSize()
    }

    /**
     * Tap toggles the reply list. Long-press while the list is hidden removes the toggle button
     * itself, leaving the list hidden with no button to bring it back.
     */
    fun setupReplyAreaToggleButton(
        replyAreaToggleButton: ImageButton,
        replyListRecyclerView: RecyclerView,
        replyStatusList: LinkedList<ListData>?
    ) {
        replyAreaToggleButton.setOnClickListener { toggleReplayAreaVisibility(replyListRecyclerView, replyAreaToggleButton, replyStatusList) }

        replyAreaToggleButton.setOnLongClickListener {
            if (!mShowReplyArea) {
                // 非表示にして以降操作しない
                replyAreaToggleButton.visibility = View.GONE

                true // 消費した
            } else {
                false // 消費しなかった
            }
        }
    }

    /**
     * Passes submitLogic on; whether a confirmation dialog appears depends on the ad delegate.
     */
    fun showAdConfirmDialog(submitLogic: () -> Unit) {
        afterComposeBannerAdDelegate.showBannerAdConfirmDialogIfPrepared(submitLogic)
    }

    fun showFediverseScreenNameSelectDialog(
        bodyEdit: EditText,
        accountIdWIN: AccountIdWIN,
        toReplace: Boolean
    ) {
        val dialog = FediverseScreenNameSelectDialog(
            activity,
            activity.lifecycleScope,
            accountIdWIN,
        ) { acct, _ ->
            val start = bodyEdit.selectionStart
            logger.dd("onSelected: insert[$start][$acct]")
            val atText = if (toReplace) "@$acct " else "$acct "
            bodyEdit.text.insert(start, atText)
        }
        dialog.show()
    }

    /**
     * Inserts "#tag " at the caret and adds a space before it unless the caret is at 0 or already
     * follows a space. Example: "hello|" gives "hello #tag ".
     */
    fun showHashtagListMenu(bodyEdit: EditText) {
        ShowHashtagListMenuPresenter(activity).show { hashtag ->
            // OK(決定)
            val start = bodyEdit.selectionStart
            logger.dd("showHashtagsMenu: insert[$start][$hashtag]")
            var hashtagText = ""
            if (start != 0 && bodyEdit.text[start - 1] != ' ') {
                hashtagText += " "
            }
            hashtagText += "#$hashtag "
            bodyEdit.text.insert(start, hashtagText)
        }
    }

    fun showMediaQuickAction() {
        mFileAttachDelegate.showMediaQuickAction()
    }

    /**
     * Reads the live flag before flipping it: leaving live mode strips the stored hashtag suffix,
     * and entering it appends that suffix. The new flag is then saved, and the hashtag button icon
     * is refreshed last so it reflects the new state.
     */
    fun switchLiveTweetMode(bodyEdit: EditText, hashtagButton: MaterialButton) {
        val liveTweetDelegate = LiveTweetDelegate()
        val lastHashtags = liveTweetDelegate.loadHashtags()
        val current = bodyEdit.text.toString()

        // 変更
        if (TPConfig.liveTweetMode.value) {
            // ライブツイートモード => 非ライブツイートモード

            // 前回ハッシュタグを除去
            if (!lastHashtags.isNullOrEmpty() && current.contains(" $lastHashtags")) {
                // Cuts the last " $lastHashtags", length + 1 characters. Body "hello #foo" with
                // stored "#foo" becomes "hello".
                val index = current.lastIndexOf(" $lastHashtags")
                val removedString = current.removeRange(index, index + lastHashtags.length + 1)
                bodyEdit.setText(removedString)
            }
        } else {
            // 非ライブツイートモード => ライブツイートモード
            prepareLiveTweetMode(bodyEdit)
        }
        TPConfig.liveTweetMode.value = !TPConfig.liveTweetMode.value
        TPConfig(logger).save()

        updateHashtagButtonState(hashtagButton)
    }

    /**
     * Flips the user preference, then recomputes visibility, so the area stays hidden while
     * nothing is attached even when the preference is on.
     */
    fun toggleAttachedImageAreaVisibility(linearLayoutForPicture: View) {
        mShowAttachedImageArea = !mShowAttachedImageArea
        updateAttachedImageAreaVisibility(linearLayoutForPicture)

        // メニュー更新
        activity.supportInvalidateOptionsMenu()
    }

    /**
     * The list visibility is set from the old flag before flipping it; the button icon is then
     * drawn from the new flag.
     */
    fun toggleReplayAreaVisibility(
        replyListRecyclerView: RecyclerView,
        replyAreaToggleButton: ImageButton?,
        replyStatusList: LinkedList<ListData>?
    ) {
        replyListRecyclerView.visibility =
            if (mShowReplyArea) View.GONE else View.VISIBLE
        mShowReplyArea = !mShowReplyArea
        activity.supportInvalidateOptionsMenu() // メニュー更新
        updateReplyAreaToggleButtonVisibility(replyAreaToggleButton, replyStatusList)
    }

    /**
     * Visible only when the preference is on and at least one file is attached.
     */
    fun updateAttachedImageAreaVisibility(linearLayoutForPicture: View) {
        linearLayoutForPicture.visibility =
            if (mShowAttachedImageArea && mFileAttachDelegate.getAttachedFileCount() >= 1) View.VISIBLE else View.GONE
    }

    /**
     * The icon follows the current live flag, so call it after the flag changes.
     */
    fun updateHashtagButtonState(hashtagButton: MaterialButton) {
        val icon = if (TPConfig.liveTweetMode.value) TPIcons.hashtagLiveTweet else TPIcons.hashtag
        hashtagButton.icon = icon.toDrawable(activity, IconSize(28))
    }

    /**
     * Hides the button when there are no reply items; otherwise it shows "unfold less" while the
     * list is open and "unfold more" while it is closed, in black on light themes and white on
     * dark ones.
     */
    fun updateReplyAreaToggleButtonVisibility(
        replyAreaToggleButton: ImageButton?,
        replyToStatusList: LinkedList<ListData>?
    ) {
        // ボタン更新
        if (replyAreaToggleButton == null) {
            return
        }
        if (replyToStatusList == null || replyToStatusList.size < 1) {
            replyAreaToggleButton.visibility = View.GONE
        } else {
            replyAreaToggleButton.visibility = View.VISIBLE

            // ライトテーマ用
            val res = if (Theme.getCurrentTheme().isLightTheme()) {
                if (mShowReplyArea) com.fennoria.compose.R.drawable.ic_unfold_less_black_24dp else com.fennoria.compose.R.drawable.ic_unfold_more_black_24dp
            } else {
                // ダークテーマ用
                if (mShowReplyArea) com.fennoria.compose.R.drawable.ic_unfold_less_white_24dp else com.fennoria.compose.R.drawable.ic_unfold_more_white_24dp
            }
            replyAreaToggleButton.setImageResource(res)
        }
    }

    /**
     * Static state shared by every instance for the life of the process.
     */
    companion object {
        private var sEmojiMushroomConfirmed = false
    }
}
