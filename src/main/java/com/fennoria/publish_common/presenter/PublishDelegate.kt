/*
 * Collects the shared behaviour of a compose screen on top of a ComposeActivityBase: body-field
 * setup and text watchers, key handling, the notification permission prompt, attachment and reply
 * area visibility, live-tweet hashtag insertion, emoji picker round trips and the finish path
 * after posting. The activity is passed in, and methods call back into it for its view model,
 * launchers, draft presenter, options menu and views. Attachment work goes to FileAttachDelegate
 * and banner ad work goes to AfterComposedBannerAdDelegate. Both permission launchers are
 * registered during construction, so the delegate must be created before the activity reaches
 * STARTED. State shared across calls is the back-key flag, the two area visibility flags and a
 * companion flag that lasts for the process.
 */
package com.fennoria.publish_common.presenter

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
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
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.presenter.ShowHashtagListMenuPresenter
import com.fennoria.core.util.NotificationPermissionUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.IconSize
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawable
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.publish_common.AfterComposedBannerAdDelegate
import com.fennoria.publish_common.ComposeActivityBase
import com.fennoria.publish_common.R
import com.fennoria.publish_common.usecase.FileAttachDelegate
import com.fennoria.publish_common.usecase.LiveTweetDelegate
import com.fennoria.shared_api.BillingDelegate
import com.fennoria.shared_api.FennoRiaEdition
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.EditTextUtil
import com.fennoria.shared_core.util.FontUtil
import com.fennoria.shared_core.util.SharedResourceUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.setForegroundColorSpan
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SoftKeyboardUtil
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * One instance serves one activity. Koin's inject() resolves the billing delegate and use case
 * provider lazily, on their first access.
 */
class PublishDelegate(
    private val activity: ComposeActivityBase,
    val logger: MyLogger,
    private val mFileAttachDelegate: FileAttachDelegate
) : KoinComponent {
    // state [start] -----
    private var _lastBackKeyDown = false
    // state [end] -----
    val billingDelegate: BillingDelegate by inject()
    private val mainUseCaseProvider by inject<MainUseCaseProvider>()
    /**
     * Created on first use. This can happen in onCreate, in the settings-return callback or in the
     * ad and finish methods, whichever comes first.
     */
    val afterComposeBannerAdDelegate by lazy {
        AfterComposedBannerAdDelegate(activity, logger)
    }

    /**
     * Whether the attached-media preview strip may show. Long-pressing the picture button flips
     * it, and updateAttachedImageAreaVisibility also requires at least one attached file before
     * showing the strip.
     */
    var mShowAttachedImageArea = true
    /**
     * Whether the reply list is currently visible. It picks the fold or unfold icon and decides
     * whether a long press may hide the toggle button.
     */
    var mShowReplyArea = true

    /**
     * One watcher instance is shared by every field passed to addTextWatcherForTextCounter. Only
     * onTextChanged acts, asking the view model to recompute the title on each edit.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // テキスト変化によるViewModel通知
            activity.composeViewModel.updateTitle()
        }

        override fun afterTextChanged(s: Editable) {}
    }

    /**
     * Receives the POST_NOTIFICATIONS request result. A grant needs nothing further. On a denial,
     * the rationale flag chooses between a short toast and a dialog that leads to the app settings
     * screen.
     */
    private val requestPermissionLauncher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (!isGranted) {
            // Rationale true after a denial means the system can still show its prompt later, so a
            // toast is enough here.
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                logger.dd { "通知権限: 以前に「許可をしない」を選択済み(B)" }
                Toast.makeText(activity, "通知を受け取るには許可が必要です", Toast.LENGTH_SHORT).show()
            } else {
                // Rationale false right after a denial means the system prompt will no longer
                // appear, so only the settings screen can grant the permission.
                logger.dd { "通知権限: 権限を永続的に許可しない状態" }
                NotificationPermissionUtil.showNotificationPermissionRationaleDialog(
                    activity,
                    logger,
                    {
                        // アプリの詳細設定画面を開く
                        detailSettingsLauncher.launch(SharedUtil.createApplicationDetailsSettingsOpenIntent(activity))
                    },
                    {
                        // No result is set before finishing, so the caller receives the default
                        // canceled result.
                        activity.finish()
                    }
                )
            }
        }
    }

    /**
     * On return from app settings, the full permission check runs again, which can prompt again if
     * the permission is still missing. Ad visibility is then refreshed from the current
     * subscription state.
     */
    private val detailSettingsLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // 権限許可のチェック
        ensureNotificationPermission()
        // 広告表示可否の更新
        afterComposeBannerAdDelegate.onSubscribedChanged(billingDelegate.subscribedMonthlyPack)
    }

    /**
     * Used on back when the input has changed. Save writes a draft and then finishes, discard
     * finishes without saving, and cancel has a null listener so it only dismisses the dialog and
     * leaves the screen open.
     */
    private fun confirmFinish() {
        MyAlertDialog.Builder(activity)
            .setTitle(PublicResourceIds.string.write_view_finish_confirm_title)
            .setMessage(PublicResourceIds.string.write_view_finish_save_confirm_message)
            .setPositiveButton(PublicResourceIds.string.write_view_finish_save) { _, _ ->
                activity.draftPresenter.saveToDraft()
                activity.finish()
            }
            .setNeutralButton(PublicResourceIds.string.write_view_finish_save_discard) { _, _ ->
                activity.finish()
            }
            .setNegativeButton(PublicResourceIds.string.write_view_finish_save_cancel, null)
            .show()
    }

    /**
     * The only finish path that sets RESULT_OK, reached after a post has been handed off. The back
     * and permission paths finish without setting a result.
     */
    private fun doFinish() {
        // 送信完了
        val intent = Intent()
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }

    /**
     * Scans only the toolbar's direct children, in child order, and returns the first one that is
     * an ImageView, including subclasses. Returns null when there is none.
     */
    private fun getImageView(toolbar: Toolbar): ImageView? {
        for (i in 0 until toolbar.childCount) {
            val toolbarChild = toolbar.getChildAt(i)
            if (toolbarChild is ImageView) {
                return toolbarChild
            }
        }
        return null
    }

    /**
     * The logo is located purely by the ImageView scan above.
     */
    private fun getLogoImageView(toolbar: Toolbar): ImageView? {
        return getImageView(toolbar)
    }

    /**
     * Opens a chooser for the intercept action through the activity's mush launcher, and the reply
     * arrives in onMushLauncherResult. When no activity handles the action, the error is logged
     * and a long toast is shown. A NullPointerException is logged only.
     */
    private fun openEmojiPicker() {
        try {
            val intent = Intent("com.adamrocker.android.simeji.ACTION_INTERCEPT")
            intent.putExtra("replace_key", "")
            activity.mushLauncher.launch(Intent.createChooser(intent, null))
        } catch (ignore: ActivityNotFoundException) {
            logger.e(ignore)
            Toast.makeText(activity, PublicResourceIds.string.write_view_no_mushroom_app, Toast.LENGTH_LONG).show()
        } catch (ignore: NullPointerException) {
            logger.e(ignore)
        }
    }

    /**
     * Appends the saved live-tweet tag with a leading space, but not when " tag" already appears
     * in the body, and does nothing when no tag is saved. Example: body "hello" with tag "#live"
     * becomes "hello #live". Selecting all and then calling setSelection(0) leaves the cursor at
     * the very start, ahead of the appended tag.
     */
    @SuppressLint("SetTextI18n")
    private fun prepareLiveTweetMode(text: EditText) {
        val tag = LiveTweetDelegate().loadHashtags()

        val bodyText = text.text.toString()
        if (!tag.isNullOrEmpty() && !bodyText.contains(" $tag")) {
            text.append(" $tag")
            text.setSelection(0, text.text.length)
            text.setSelection(0)
        }
    }

    /**
     * Fills the body from the BODY extra and places the cursor at its end. Returns true only when
     * a non-empty body was applied, and setupBodyEdit uses that to skip tag insertion. Null
     * extras, a missing key or an empty string all return false.
     */
    private fun setDefaultBodyFromExtras(text: EditText, extras: Bundle?): Boolean {
        extras ?: return false
        val bodyText = extras.getString("BODY")
        if (bodyText != null && bodyText.isNotEmpty()) {
            text.setText(bodyText)
            try {
                // setupBodyEdit installs a 10000-character limit before this runs, so a longer
                // BODY is cut on setText and this index falls past the end. That case is logged as
                // a warning rather than thrown.
                text.setSelection(bodyText.length)
            } catch (e: IndexOutOfBoundsException) {
                logger.w(e)
            }
            return true
        }
        return false
    }

    /**
     * Calls onCompletion when an insertion leaves a plain cursor directly after '@', at most once
     * every three seconds. Example: typing "hi @" leaves the cursor at 4 with text[3] == '@', so
     * it fires. A second '@' typed within 3000 ms is ignored.
     */
    fun addTextWatcherForAtCompletion(bodyEdit: EditText, onCompletion: () -> Unit) {
        bodyEdit.addTextChangedListener(object : TextWatcher {

            // Text from the previous callback. Insertions and deletions are told apart by length
            // alone, so a replacement of equal or greater length counts as an insertion.
            var mLastText = ""
            // Time of the last trigger. It starts at zero, so the first '@' is never blocked by
            // the three-second window.
            var mLastKickTime = 0L

            override fun afterTextChanged(s: Editable) {
                // 前回比較
                val text = s.toString()
                if (mLastText == text) {
                    return
                }

                val start = bodyEdit.selectionStart
                val end = bodyEdit.selectionEnd
                logger.d("TextWatcher: afterTextChanged[" + text + "], start[" + start + "], end[" + end + "]")

                // 削除では起動しない
                if (text.length < mLastText.length) {
                    logger.d("TextWatcher: afterTextChanged: 文字削除なので処理不要")
                    mLastText = text
                    return
                }
                // Stored before the time check, so a suppressed insertion still becomes the
                // baseline for the next length comparison.
                mLastText = text // 起動しないパスでも変化後テキストを更新

                // チェック : 直前に起動してからN秒以内なら処理しない
                val nowTime = System.currentTimeMillis()
                // Example: last trigger at 10000 ms and now at 12500 ms gives 2500 < 3000, so
                // nothing happens. mLastKickTime only moves when onCompletion actually runs.
                if (nowTime - mLastKickTime < 3000L) { // ３秒以内なら起動しない
                    logger.d("TextWatcher: afterTextChanged: 前回起動時から" + "N秒以内なので起動しない[" + (nowTime - mLastKickTime) + "ms" + "]")
                    return
                }

                // チェック : 直前の文字列を判定
                if (start == end && start >= 1 && text.isNotEmpty()) {
                    // start == end rules out a selected range, and start >= 1 keeps the index
                    // valid. Only the character immediately left of the cursor counts, so an '@'
                    // elsewhere in the text never fires.
                    if (text[start - 1] == '@') {
                        onCompletion()
                        mLastKickTime = nowTime
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // 何もしない
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // 何もしない
            }
        })
    }

    fun addTextWatcherForTextCounter(bodyEdit: EditText) {
        // テキストが変化したときに呼び出されるようにする
        bodyEdit.addTextChangedListener(textWatcher)
    }

    /**
     * Only the release of the MENU key is consumed. It opens the overflow options item through the
     * activity's main menu, and the key is consumed even when that menu is null. The press half
     * and every other key return false, so normal dispatch continues.
     */
    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        when (event.action) {
            KeyEvent.ACTION_UP -> if (keyCode == KeyEvent.KEYCODE_MENU) { // メニュー操作
                // オプションメニューの表示
                activity.mMainMenu?.performIdentifierAction(R.id.overflow_options, 0)
                return true
            }
        }
        return false
    }

    /**
     * 通知権限がない時に通知許可を促す
     */
    fun ensureNotificationPermission() {
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            logger.dd { "通知権限: Android 12 以前は通知の確認不要(自動で確認される)" }
            return
        }

        // 通知の許可が得られているかどうか
        val notificationPermissionGranted = if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            true
        } else {
            false
        }

        if (notificationPermissionGranted) {
            logger.dd { "通知権限: 許可済み" }
            return
        }

        // 拒否の場合もダイアログを出して説明を行うようにする

        // 権限拒否の履歴
        val rationaleRequired = activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)

        // A true rationale flag means the user denied once before, so the explanation dialog comes
        // first: confirm requests again and cancel closes the screen. The flag is false both
        // before the first request and after a permanent denial. In the permanent case, the system
        // answers the launch with an immediate denial, and the launcher callback then offers the
        // settings screen.
        when {
            rationaleRequired -> {
                logger.dd { "通知権限: 以前に「許可をしない」を選択済み(A)" }
                // この権限が必要な理由を説明してから、ユーザーに新たにこの許可をリクエストします。
                NotificationPermissionUtil.showNotificationPermissionRationaleDialog(
                    activity,
                    logger,
                    {
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    },
                    {
                        activity.finish()
                    }
                )
            }

            else -> {
                logger.dd { "通知権限: 未許可" }
                // 通知許可ダイアログを表示
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Stores hashtags only while live-tweet mode is on. The saved value is what
     * prepareLiveTweetMode and switchLiveTweetMode later load and append.
     */
    fun extractHashtagsForLiveTweetMode(commentText: String) {
        if (TPConfig.liveTweetMode.value) {
            // まとめタグを格納
            val liveTweetDelegate = LiveTweetDelegate()
            liveTweetDelegate.saveHashtags(liveTweetDelegate.extractHashtagText(commentText))
        }
    }

    fun fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(root: View) {
        // SharedUtil returns how many views it adjusted, and that count is only logged.
        val fixedCount = SharedUtil.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(root)
        logger.dd { "fixed fallbackLineSpacing: $fixedCount" }
    }

    /**
     * Enabled buttons get blue on light themes and sky blue on dark themes. Disabled buttons get
     * the default icon colour on any theme.
     */
    fun getTextButtonColor(isValid: Boolean): TPColor {
        return if (isValid) {
            if (Theme.currentTheme.isLightTheme) {
                TPColor.COLOR_BLUE
            } else {
                TPColor.COLOR_SKYBLUE
            }
        } else TPColor.ICON_DEFAULT_COLOR
    }

    /**
     * The edition is resolved from the monthly subscription state and converted with the enum's
     * valueOf, which throws IllegalArgumentException for a name with no matching constant.
     * replaceSubsVersion then rewrites the version-and-model text for that edition.
     */
    fun getReplacedVersionWithModelText(): String {
        val versionWithModel = SharedUtil.makeVersionWithModelText(activity)
        return SharedUtil.replaceSubsVersion(
            FennoRiaEdition.valueOf(activity.editionDetector.getFennoRiaEdition(billingDelegate.subscribedMonthlyPack)),
            versionWithModel
        )
    }

    /**
     * A tap opens the media quick action, or shows a toast once no more files can be attached. A
     * long press toggles the preview strip only when at least one file is attached. Otherwise it
     * returns false, so the default long-press handling still runs.
     */
    fun initPictureSelectButtons(pictureSelectButton: MaterialButton, linearLayoutForPicture: View) {
        // 画像添付ボタンのリスナーを設定する
        pictureSelectButton.icon = TPIcons.attach.toDrawable(activity, IconSize(28))

        pictureSelectButton.setOnClickListener {
            if (!mFileAttachDelegate.canAttachMoreFile()) {
                Toast.makeText(activity, PublicResourceIds.string.write_view_cannot_attach_anymore, Toast.LENGTH_SHORT).show()
            } else {
                // メニュー表示
                showMediaQuickAction()
            }
        }
        pictureSelectButton.setOnLongClickListener {
            if (mFileAttachDelegate.attachedFileCount >= 1) {
                // 画像領域の表示・非表示切り替え
                toggleAttachedImageAreaVisibility(linearLayoutForPicture)
                return@setOnLongClickListener true // 処理済み
            }
            return@setOnLongClickListener false
        }

        // 添付画像のプレビューにクリックリスナーを設定する
        run {
            // Each preview slot and each video mark, up to mPhotoAttachCountMax, gets a listener
            // that opens the per-item menu for its own index. The nullable cast makes a slot
            // missing from the layout get skipped.
            for (index in 0 until mFileAttachDelegate.mPhotoAttachCountMax) {
                val imageView = activity.findViewById<View>(mFileAttachDelegate.getPicturePreviewImageViewIdByIndex(index)) as ImageView?
                imageView?.setOnClickListener { mFileAttachDelegate.showMediaClickMenu(it, index) }
            }
        }
        // 動画マークにもクリックリスナーを設定する
        run {
            for (index in 0 until mFileAttachDelegate.mPhotoAttachCountMax) {
                val imageView = activity.findViewById<View>(mFileAttachDelegate.getPicturePreviewVideoMarkImageViewId(index)) as ImageView?
                imageView?.setOnClickListener { mFileAttachDelegate.showMediaClickMenu(it, index) }
            }
        }
    }

    /**
     * URI is checked first, so when both keys are present URI_LIST is never read. Loading runs in
     * a coroutine bound to the activity lifecycle, so it stops if the activity is destroyed.
     */
    fun loadAttachFilesFromExtras(extras: Bundle) {
        if (extras.containsKey("URI")) {
            val uri = extras.getParcelable<Uri>("URI")
            if (uri != null) {
                logger.dd { "写真共有=>IntentAccepterForPhoto 経由" }
                // 共有された画像を添付済みにする
                activity.lifecycleScope.launch {
                    mFileAttachDelegate.loadMediaFromUri(arrayOf(uri))
                }
            }
        } else if (extras.containsKey("URI_LIST")) {
            logger.dd { "複数写真の共有=>IntentAccepterForPhoto 経由" }
            // 複数写真を添付済みにする
            val uriList = extras.getParcelableArrayList<Uri>("URI_LIST")

            // 最大４つを取り出す
            if (uriList != null && uriList.size >= 1) {
                // Caps the list at four. A list of 6 gives an array of 4, filled from indices 0–3,
                // and the index check below skips entries 4 and 5. Uri.EMPTY is only a filler:
                // uriCount never exceeds the list size, so every slot is overwritten.
                val uriCount = if (uriList.size <= 4) uriList.size else 4
                val loadUriList: Array<Uri> = Array(uriCount) { Uri.EMPTY }
                for (index in uriList.indices) {
                    if (index < 4) {
                        loadUriList[index] = uriList[index]
                    }
                }

                // Uri から画像を読み込む
                activity.lifecycleScope.launch {
                    mFileAttachDelegate.loadMediaFromUri(loadUriList)
                }
            }
        }
    }

    /**
     * Starts subscription monitoring. Its callback pushes each reported state into the ad
     * delegate, possibly after onCreate has returned, and then the ad delegate is initialised.
     */
    fun onCreate() {
        // 広告非表示のサブスク監視開始
        billingDelegate.prepareBillingClient(activity) {
            logger.dd { "subscribed: $it" }
            afterComposeBannerAdDelegate.onSubscribedChanged(it)
        }
        afterComposeBannerAdDelegate.onCreate()
    }

    /**
     * The back press is consumed and only remembered here, and the decision is made on release in
     * onKeyUp. Because onKeyUp requires this flag, a back release without a matching press
     * delivered here does nothing.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // BACKキー側では処理せず、BACKキー押上時に処理する
                _lastBackKeyDown = true
                return true
            }
        }
        return false
    }

    fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (_lastBackKeyDown) { // BACK:DOWNを処理したのに今こっちにきている場合だけ
                    // Unchanged input finishes at once. Changed input goes through the save,
                    // discard or cancel dialog.
                    if (activity.isInitialInputState()) {
                        activity.finish()
                    } else {
                        confirmFinish()
                    }
                }
                // Cleared on every back release, so each release needs its own fresh press.
                _lastBackKeyDown = false
                return true
            }
        }

        // Ctrl + Enter => 送信
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.isCtrlPressed) {
            logger.dd { "投稿実行[$event]" }
            // FLAG_CANCELED marks a release that should not act, such as one whose press was
            // interrupted. Ctrl+Enter is consumed either way, and onCtrlEnter runs only when the
            // flag is absent.
            if ((event.flags and KeyEvent.FLAG_CANCELED) == KeyEvent.FLAG_CANCELED) {
                logger.dd { "キャンセル" }
            } else {
                activity.composeViewModel.onCtrlEnter()
            }
            return true
        }
        return false
    }

    /**
     * Anything other than RESULT_OK, or a reply without extras, is ignored. Otherwise replace_key
     * replaces the current selection, or is inserted at the cursor when start equals end. min and
     * max cover a selection made backwards, so 5..2 becomes replace(2, 5, …). The keyboard is
     * reopened after 200 ms. When call_emoji_picker is true the picker is launched again at once,
     * which repeats until a reply comes back without that flag or is canceled.
     */
    fun onMushLauncherResult(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) {
            return
        }

        result.data?.extras?.let { extras ->
            val outText = extras.getString("replace_key")!!

            // 受け取った文字列でカーソル位置の選択範囲を置き換える
            val bodyEdit = activity.findViewById<View>(R.id.body_edit) as EditText

            val start = bodyEdit.selectionStart
            val end = bodyEdit.selectionEnd
            bodyEdit.text.replace(min(start, end), max(start, end), outText, 0, outText.length)

            activity.lifecycleScope.launch {
                // 少し待ってからソフトキーボードを表示する
                delay(200)
                logger.dd { "showSoftInput" }
                SoftKeyboardUtil.showSoftKeyboard(activity, bodyEdit)
            }
            val callEmojiPicker = extras.getBoolean("call_emoji_picker", false)
            logger.dd { "callEmojiPicker[$callEmojiPicker]" }
            if (callEmojiPicker) {
                openEmojiPickerOrAppConfirm()
            }
        }
    }

    /**
     * Hands finishing to the ad delegate. The callback it receives goes through doFinish, so that
     * path reports RESULT_OK.
     */
    fun onPostWorkerStarted(postedTweetId: Long) {
        // 広告表示処理 + 終了処理
        afterComposeBannerAdDelegate.showBannerAdDialogOrFinish(postedTweetId) {
            doFinish()
        }
    }

    /**
     * The companion flag is set before the check, so the install prompt is offered at most once
     * per process. Later calls launch the picker directly, and openEmojiPicker's toast covers a
     * missing app. When the helper reports that it showed its dialog, the launch is skipped.
     */
    fun openEmojiPickerOrAppConfirm() {
        if (!sEmojiMushroomConfirmed) {
            sEmojiMushroomConfirmed = true
            if (SharedUtil.showEmojiPickerInstallConfirmDialogIfNotInstalled(activity)) {
                return
            }
        }
        openEmojiPicker()
    }

    /**
     * Lists activities that handle the edit action, matching default-category filters only. The
     * deprecation suppression covers the int-flags overload of queryIntentActivities, and results
     * follow the platform's package visibility rules from API 30.
     */
    @SuppressLint("QueryPermissionsNeeded")
    fun queryEditTweetTwiccaPlugins(packageManager: PackageManager): List<ResolveInfo> {
        @Suppress("DEPRECATION")
        return packageManager.queryIntentActivities(
            Intent("jp.r246.twicca.ACTION_EDIT_TWEET"),
            PackageManager.MATCH_DEFAULT_ONLY
        )
    }

    /**
     * A null account passes a null colour, so the choice of fallback is left to
     * makeAccountBackgroundDrawable.
     */
    fun setActionBarColor(account: TPAccount?, actionBar: ActionBar) {
        actionBar.setBackgroundDrawable(
            SharedResourceUtil.makeAccountBackgroundDrawable(
                account?.accountColor
            )
        )
    }

    /**
     * Does nothing when the layout has no body_edit view.
     */
    fun setBodyEditFontSize() {
        val bodyEdit = activity.findViewById<EditText>(R.id.body_edit) ?: return
        setEditFontSize(bodyEdit)
    }

    /**
     * The setting is a percentage of 18 sp, applied through the sp-based textSize setter. Example:
     * 120 gives 120 × 18 / 100 = 21.6 sp, and 100 gives 18 sp.
     */
    fun setEditFontSize(bodyEdit: EditText) {
        // 本文のフォントサイズを設定する (設定値は 18sp に対する百分率)
        bodyEdit.textSize = TPConfig.tweetFontSize.value.toFloat() * 18f / 100f
    }

    /**
     * No listener is attached when the toolbar has no ImageView child.
     */
    fun setLogoImageViewClickListener(toolbar: MaterialToolbar, onClickAction: () -> Unit) {
        val logoImageView = getLogoImageView(toolbar)
        logoImageView?.setOnClickListener {
            logger.dd { "logoImageView clicked!" }
            onClickAction()
        }
    }

    /**
     * The length limit and watcher go on before the text is filled, so an initial BODY is
     * truncated to the limit and already refreshes the title. The live-tweet tag is added only
     * when no BODY was applied. Cursor extras apply after the text is in place and need 0 <= start
     * <= end, e.g. 3 and 7 select 3–7, while the -1 defaults skip it. The font size is applied to
     * the view found by R.id.body_edit, not necessarily to the field passed in.
     */
    fun setupBodyEdit(extras: Bundle?, bodyEdit: EditText) {
        // 入力可能文字数を設定する
        EditTextUtil.setEditMaxLength(bodyEdit, 10000)
        addTextWatcherForTextCounter(bodyEdit)
        // アプリのフォントを設定する
        FontUtil.setAppTypeface(bodyEdit)

        if (!setDefaultBodyFromExtras(bodyEdit, extras) && TPConfig.liveTweetMode.value) {
            // ライブツイートモードのときにハッシュタグを挿入する
            prepareLiveTweetMode(bodyEdit)
        }
        // 本文欄にフォーカスする
        bodyEdit.requestFocus()

        // カーソル位置を復元する
        extras?.let {
            val start = it.getInt("INIT_CURSOR_START", -1)
            val end = it.getInt("INIT_CURSOR_END", -1)
            if (start >= 0 && end >= 0 && end >= start) {
                bodyEdit.setSelection(start, end)
            }
        }

        setBodyEditFontSize()
    }

    /**
     * Requires the mush button to exist in the layout. It stays visible unless the
     * ShowMushroomButton preference is false.
     */
    fun setMushroomButtonVisibility() {
        val mushroomButtonTop = activity.findViewById<View>(R.id.mush_button_top)!!

        if (PrefUtil.sharedPreferences.getBoolean("ShowMushroomButton", true)) {
            mushroomButtonTop.visibility = View.VISIBLE
        } else {
            mushroomButtonTop.visibility = View.GONE
        }
    }

    /**
     * A true ShowActionbarTweetButton hides this top button. The options menu is then invalidated
     * so it is rebuilt.
     */
    fun setSubmitButtonVisibility() {
        val submitButtonTop = activity.findViewById<View>(R.id.submit_button_top) as Button

        // 送信ボタンの表示切替え
        if (PrefUtil.sharedPreferences.getBoolean("ShowActionbarTweetButton", false)) {
            submitButtonTop.visibility = View.GONE
        } else {
            submitButtonTop.visibility = View.VISIBLE
        }
        activity.supportInvalidateOptionsMenu()
    }

    /**
     * When isTwitterAccount is true, the title is always red. Otherwise an account colour picks a
     * readable text colour through getTextColorOfBackgroundColor. With neither, the builder is
     * left unchanged.
     */
    fun setTitleTextColor(ssb: SpannableStringBuilder, isTwitterAccount: Boolean, accountInfo: TPAccount?) {
        // タイトルの文字色を設定する
        val accountColor = accountInfo?.accountColor
        if (isTwitterAccount) {
            ssb.setForegroundColorSpan(TPColor.COLOR_RED1, 0)
        } else if (accountColor != null) {
            val textColor = SharedResourceUtil.getTextColorOfBackgroundColor(activity, accountColor)
            ssb.setForegroundColorSpan(TPColor(textColor), 0)
        }
    }

    /**
     * attachedFileCount is captured here, so later taps pass this setup-time count, not the
     * current one, to the visibility update. A long press hides the button itself only while the
     * reply list is hidden, and otherwise returns false.
     */
    fun setupReplyAreaToggleButton(replyAreaToggleButton: ImageButton, list: View, attachedFileCount: Int) {
        replyAreaToggleButton.setOnClickListener { v ->
            toggleReplayAreaVisibility(list, replyAreaToggleButton, attachedFileCount)
        }

        replyAreaToggleButton.setOnLongClickListener {
            if (!mShowReplyArea) {
                // 強制的にボタンを消す
                replyAreaToggleButton.visibility = View.GONE
                return@setOnLongClickListener true // 処理済み
            }

            return@setOnLongClickListener false
        }
    }

    fun showAdConfirmDialog(submitLogic: () -> Unit) {
        afterComposeBannerAdDelegate.showBannerAdConfirmDialogIfPrepared(submitLogic)
    }

    /**
     * Inserts at the cursor position read when the selection callback runs, not at the time the
     * dialog opened. The full acct is followed by a space and gets a leading '@' when withAt is
     * true.
     */
    fun showFediverseScreenNameSelectDialog(bodyEdit: EditText, accountIdWIN: AccountIdWIN, withAt: Boolean) {
        mainUseCaseProvider.showFediverseUserSelectDialog(activity, activity.lifecycleScope, accountIdWIN) { fullAcct, _ ->
            val start = bodyEdit.selectionStart
            logger.dd { "onSelected: insert[$start][$fullAcct]" }
            val insertString = if (withAt) {
                "@$fullAcct "
            } else {
                "$fullAcct "
            }
            bodyEdit.text.insert(start, insertString)
        }
    }

    /**
     * Builds "#tag " and prefixes a space unless the cursor is at position 0 or right after a
     * space. Example: body "hi", cursor at 2 and tag "news" inserts " #news ", giving "hi #news ".
     * A newline before the cursor is not a space, so it also gets the extra space.
     */
    fun showHashtagListMenu(bodyEdit: EditText) {
        ShowHashtagListMenuPresenter(activity).show { tag ->
            val start = bodyEdit.selectionStart
            logger.dd { "showHashtagsMenu: insert[$start][$tag]" }
            val insertString = "".let {
                // 直前が空白以外ならスペース付加
                if (start == 0 || bodyEdit.text[start - 1] == ' ') {
                    it
                } else {
                    "$it "
                }
            }.let {
                "$it#$tag "
            }
            bodyEdit.text.insert(start, insertString)
        }
    }

    fun showMediaQuickAction() {
        mFileAttachDelegate.showMediaQuickAction()
    }

    /**
     * Turning the mode off strips the last " tag" from the body, and turning it on appends the tag
     * through prepareLiveTweetMode. Either way the flag flips, the config is saved and the button
     * icon updates.
     */
    fun switchLiveTweetMode(bodyEdit: EditText, hashtagButton: MaterialButton) {
        val tag = LiveTweetDelegate().loadHashtags()

        val bodyText = bodyEdit.text.toString()
        if (TPConfig.liveTweetMode.value) {
            // 既に追加されていれば削除することでキャンセルとする
            if (!tag.isNullOrEmpty() && bodyText.contains(" $tag")) {
                // Strips the last " $tag" occurrence, tag.length + 1 characters. "hello #live" with
                // "#live" removes 6 characters, leaving "hello".
                val index = bodyText.lastIndexOf(" $tag")
                val removed = bodyText.removeRange(index, index + tag.length + 1)
                bodyEdit.setText(removed)
            }
        } else {
            prepareLiveTweetMode(bodyEdit)
        }
        // Flipped only after the body has been edited, so the branch above chooses its action by
        // the mode as it was before the switch.
        TPConfig.liveTweetMode.value = !TPConfig.liveTweetMode.value
        TPConfig(logger).save()
        updateHashtagButtonState(hashtagButton)
    }

    /**
     * The flag flips even with no files attached. The strip still stays hidden until a file
     * exists, because the update also requires a count of at least one.
     */
    fun toggleAttachedImageAreaVisibility(linearLayoutForPicture: View) {
        // 画像領域表示フラグをトグル
        mShowAttachedImageArea = !mShowAttachedImageArea

        // 画像領域の表示・非表示を切り替える
        updateAttachedImageAreaVisibility(linearLayoutForPicture)

        activity.supportInvalidateOptionsMenu()
    }

    fun toggleReplayAreaVisibility(list: View, button: ImageButton?, attachedFileCount: Int) {
        // Visibility is taken from the flag before it flips, so the list and the flag stay in
        // step: a shown list becomes GONE and the flag becomes false.
        list.visibility = if (mShowReplyArea) View.GONE else View.VISIBLE
        mShowReplyArea = !mShowReplyArea
        // オプションメニューの表示切替えを行う
        activity.supportInvalidateOptionsMenu()
        // ボタンの表示非表示を切り替える
        updateReplyAreaToggleButtonVisibility(button, attachedFileCount)
    }

    fun updateAttachedImageAreaVisibility(linearLayoutForPicture: View) {
        linearLayoutForPicture.visibility = if (mShowAttachedImageArea && mFileAttachDelegate.attachedFileCount >= 1) View.VISIBLE else View.GONE
    }

    /**
     * Shows the live-tweet icon while the mode flag is on and the plain hashtag icon otherwise.
     * Call it after any change to that flag.
     */
    fun updateHashtagButtonState(hashtagButton: MaterialButton) {
        hashtagButton.icon = (if (TPConfig.liveTweetMode.value) {
            TPIcons.hashtagLiveTweet
        } else {
            TPIcons.hashtag
        }).toDrawable(activity, IconSize(28))
    }

    /**
     * With no attached files the button is hidden, whatever the reply flag says. Otherwise the
     * "less" icon shows while the list is shown and the "more" icon while it is hidden, in black
     * on light themes and white on dark ones.
     */
    fun updateReplyAreaToggleButtonVisibility(button: ImageButton?, attachedFileCount: Int) {
        button ?: return

        if (attachedFileCount >= 1) {
            button.visibility = View.VISIBLE
            if (Theme.currentTheme.isLightTheme) {
                button.setImageResource(if (mShowReplyArea) R.drawable.ic_unfold_less_black_24dp else R.drawable.ic_unfold_more_black_24dp)
            } else {
                button.setImageResource(if (mShowReplyArea) R.drawable.ic_unfold_less_white_24dp else R.drawable.ic_unfold_more_white_24dp)
            }
        } else {
            button.visibility = View.GONE
        }
    }

    companion object {

        /**
         * Shared by all delegate instances and never reset, so the install prompt in
         * openEmojiPickerOrAppConfirm is offered at most once per process.
         */
        private var sEmojiMushroomConfirmed = false
    }
}
