/*
 * Runs the direct message compose screen on ComposeActivityBase. The base's view model emits
 * effects, collected here to refresh the title or to send. PublishDelegate handles the body, the
 * buttons and the media menu, while FileAttachDelegate holds the single picture. Attaching a
 * picture goes through the generated PermissionsDispatcher, whose rationale, denied and never-ask
 * callbacks are the public methods here. The settings launcher reopens the picture menu once the
 * permission has been granted there. The inner draft presenter packs and restores the same fields
 * for the back key's save: body, picture and recipient.
 */
package com.fennoria.compose

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.IconSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawable
import com.fennoria.publish_common.ComposeActivityBase
import com.fennoria.publish_common.ComposeActivityViewModel.Effect
import com.fennoria.publish_common.draft.Draft
import com.fennoria.publish_common.draft.DraftPresenter
import com.fennoria.publish_common.draft.DraftRepository
import com.fennoria.publish_common.draft.DraftType
import com.fennoria.publish_common.draft.DraftsDelegate
import com.fennoria.publish_common.model.MessageReplyData
import com.fennoria.publish_common.presenter.PublishDelegate
import com.fennoria.publish_common.usecase.FileAttachDelegate
import com.fennoria.publish_tw.databinding.ActivityMessageComposeBinding
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.CS
import com.fennoria.shared_core.theme.load
import com.fennoria.shared_core.util.AccountLoader
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.ui.MyAlertDialog
import kotlinx.coroutines.launch
import permissions.dispatcher.PermissionRequest
import java.util.Date

/**
 * ダイレクトメッセージのコンポーズ画面Activity
 *
 * Opened by ActivityProvider.createMessageComposeActivityIntent with the account (ACCOUNT_ID) and
 * the recipient (RECIPIENT_SCREEN_NAME, RECIPIENT_ID, REPLY_TO_MESSAGE_ID); the typed text, with at
 * most one picture, is sent by MessagePostTask, which closes the screen once sent.
 */
class MessageComposeActivity : ComposeActivityBase() {

    /**
     * The sending account, read by MessagePostTask.
     */
    lateinit var mAccountId: AccountId

    /**
     * Filled from the intent extras in onCreate and copied into and out of drafts by the draft
     * presenter, so it carries the recipient through both paths.
     */
    private val mReplyData = MessageReplyData()

    /**
     * Looked up on every access. It is valid only after setContentView in onCreate; before that
     * the !! throws.
     */
    private val bodyEdit: EditText
        get() = findViewById(R.id.body_edit)!!

    /**
     * One attachment only, as MessagePostTask sends one. Lazy for the same reason as the tweet
     * screen's: the launcher below must be assigned first.
     */
    internal val mFileAttachDelegate: FileAttachDelegate by lazy {
        FileAttachDelegate(this, 1, 0, logger, applicationDetailsSettingsLauncher, null, 1)
    }

    /**
     * Lazy like the attach delegate it receives, so it is first built at publishDelegate.onCreate,
     * after both fields exist.
     */
    override val publishDelegate: PublishDelegate by lazy { PublishDelegate(this, logger, mFileAttachDelegate) }

    override val draftPresenter: DraftPresenter by lazy { MessageDraftPresenter() }

    // 設定画面から戻ったときに権限があればメディア選択を続行する
    private val applicationDetailsSettingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Checked again because the user may return from the settings screen without granting
            // the permission.
            if (ContextCompat.checkSelfPermission(this, CS.PERMISSION_READ_MEDIA_IMAGES_OR_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                showPictureQuickAction()
            } else {
                logger.ww("設定画面から戻るも権限がないので続行不可")
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedUtilProvider.setupApplicationConfig(this, logger)
        // The theme is loaded and applied before setContentView, so the inflated views use it.
        Theme.currentTheme.load()
        sharedUtilProvider.setThemeWithStatusBar(this, ThemeType.WithToolbar)
        SharedUtil.setRequestedOrientation(this)
        setContentView(ActivityMessageComposeBinding.inflate(layoutInflater).root)
        logger.ii("start")
        publishDelegate.onCreate()
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar1))
        // Brings back the attachments saved by onSaveInstanceState before the attachment count is
        // read for the picture area below.
        mFileAttachDelegate.onRestoreInstanceState(savedInstanceState)

        // 送信元アカウントと宛先
        val extras = intent.extras ?: Bundle()
        // A missing ACCOUNT_ID becomes the account id -1 rather than null, so mAccountId is always
        // assigned before any use.
        mAccountId = AccountId(extras.getString("ACCOUNT_ID") ?: "-1")
        mReplyData.loadFromExtras(extras)

        collectFlows()
        publishDelegate.setupBodyEdit(extras, bodyEdit)

        // タイトルは宛先
        composeViewModel.mBaseTitle = "@" + mReplyData.recipientScreenName
        supportActionBar?.title = composeViewModel.mBaseTitle

        // 送信ボタン
        publishDelegate.setSubmitButtonVisibility()
        findViewById<MaterialButton>(R.id.submit_button_top)!!.also {
            it.icon = TPIcons.sendButton.toDrawable(this)
            it.setOnClickListener { composeViewModel.submit() }
        }

        // 画像添付ボタン (権限の確認を経てメニューを出す)
        val pictureSelectButton = findViewById<MaterialButton>(R.id.picture_select_button)!!
        val linearLayoutForPicture = findViewById<View>(R.id.LinearLayoutForPicture)!!
        publishDelegate.initPictureSelectButtons(pictureSelectButton, linearLayoutForPicture)
        pictureSelectButton.setOnClickListener {
            // Calls the generated wrapper rather than showPictureQuickAction directly, so the
            // media permission is requested first and the callbacks below handle any refusal.
            MessageComposeActivityPermissionsDispatcher.showPictureQuickActionWithPermissionCheck(this)
        }
        publishDelegate.updateAttachedImageAreaVisibility(linearLayoutForPicture)

        // マッシュルームボタン
        findViewById<MaterialButton>(R.id.mush_button_top)!!.setOnClickListener {
            publishDelegate.openEmojiPickerOrAppConfirm()
        }
        publishDelegate.setMushroomButtonVisibility()
    }

    private fun collectFlows() {
        lifecycleScope.launch {
            // Collecting in CREATED keeps the collector active from creation until destruction,
            // including while the screen is stopped.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                composeViewModel.effect.collect { effect ->
                    when (effect) {
                        is Effect.UpdateTitle -> supportActionBar?.title = composeViewModel.mBaseTitle
                        is Effect.Submit -> startMessage()
                    }
                }
            }
        }
    }

    /**
     * Sends the typed text (and the attached picture, if any); an empty message is refused.
     */
    private fun startMessage() {
        val text = bodyEdit.text.toString()
        // Either text or a picture is enough; only a message with neither is refused. For example,
        // empty text with one picture is still sent.
        if (text.isEmpty() && mFileAttachDelegate.attachedFileCount == 0) {
            Toast.makeText(this, R.string.write_view_input_body, Toast.LENGTH_SHORT).show()
            return
        }
        // A missing screen name is passed as an empty string.
        val task = MessagePostTask(this, mReplyData.recipientId, mReplyData.recipientScreenName ?: "", text)
        // Only the first attached file is uploaded, in line with the one-file limit set on the
        // delegate.
        mFileAttachDelegate.mAttachedFiles.firstOrNull()?.let { task.setUploadMediaFile(it) }
        task.parallelExecute()
    }

    override fun isInitialInputState(): Boolean {
        // Uses the same test as the refusal in startMessage: an empty body with no picture counts
        // as untouched input.
        return bodyEdit.text.toString().isEmpty() && mFileAttachDelegate.attachedFileCount == 0
    }

    override fun onChangedSelectedPicture() {
        publishDelegate.updateAttachedImageAreaVisibility(findViewById(R.id.LinearLayoutForPicture)!!)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_tweet) {
            // 送信ボタンをアクションバーに配置した場合
            composeViewModel.submit()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The toolbar send item is shown only when the ShowActionbarTweetButton setting is on,
        // which is off by default. The item gets the send icon at size 28.
        menu.findItem(R.id.menu_tweet)
            .setVisible(PrefUtil.getSharedPreferences().getBoolean("ShowActionbarTweetButton", false))
            .icon = TPIcons.sendButton.toDrawable(this, IconSize(28))
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved after super, and read back in onCreate through onRestoreInstanceState.
        mFileAttachDelegate.onSaveInstanceState(outState)
    }

    /**
     * Public so the generated PermissionsDispatcher class can call it once the permission is
     * granted; the settings launcher also calls it directly.
     */
    fun showPictureQuickAction() {
        if (!mFileAttachDelegate.canAttachMoreFile()) {
            Toast.makeText(this, R.string.write_view_cannot_attach_anymore, Toast.LENGTH_SHORT).show()
        } else {
            publishDelegate.showMediaQuickAction()
        }
    }

    fun showRationaleForExternalStorage(request: PermissionRequest) {
        logger.ii("rationale storage permission")
        // Proceeding issues the system permission request again; cancelling leads to the denied
        // callback.
        MyAlertDialog.Builder(this)
            .setMessage(R.string.require_storage_permission)
            .setPositiveButton(R.string.common_ok) { _, _ -> request.proceed() }
            .setNegativeButton(R.string.common_cancel) { _, _ -> request.cancel() }
            .show()
    }

    fun showDeniedForExternalStorage() {
        logger.ww("External storage permission denied")
        Toast.makeText(this, "permission denied", Toast.LENGTH_SHORT).show()
    }

    /**
     * Reached when the user chose never to be asked again. The only way forward is the app's
     * settings page, and applicationDetailsSettingsLauncher handles the return from it.
     */
    fun showNeverAskForExternalStorage() {
        logger.ww("External storage permission denied (never ask)")
        // 設定画面から権限を付与してもらう
        MyAlertDialog.Builder(this)
            .setMessage(R.string.request_to_grant_storage_permission_on_settings)
            .setCancelable(false)
            .setPositiveButton(R.string.common_ok) { _, _ ->
                applicationDetailsSettingsLauncher.launch(SharedUtil.createApplicationDetailsSettingsOpenIntent(this))
            }
            .show()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to the generated dispatcher, which calls showPictureQuickAction or
        // one of the refusal callbacks depending on grantResults.
        MessageComposeActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    /**
     * The back key's "save" keeps the message (text, picture, recipient) in the messages' own
     * draft list.
     */
    private inner class MessageDraftPresenter : DraftPresenter(this@MessageComposeActivity) {

        /**
         * Messages are drafted only for Twitter, so the service type here and the instance name in
         * packFormToDraftAndSavePhoto are fixed.
         */
        override val serviceType = ServiceType.Twitter

        override val delegate by lazy {
            // Built lazily on first draft use. The anonymous DraftRepository subclass only selects
            // the Message draft type.
            DraftsDelegate(this@MessageComposeActivity, logger, object : DraftRepository(DraftType.Message) {})
        }

        override fun saveToDraft(): Long {
            return delegate.saveToDraft(packFormToDraftAndSavePhoto())
        }

        override fun packFormToDraftAndSavePhoto(): Draft {
            // One timestamp serves both as the image save time and as savedAt, so the images and
            // the draft record share it.
            val now = Date()
            return Draft().also {
                it.accountId = mAccountId.rawValue
                it.accountInstanceName = InstanceName.twitter.rawValue
                it.body = bodyEdit.text.toString()
                mFileAttachDelegate.saveImagesToDraft(it, now)
                mReplyData.saveToDraft(it)
                it.savedAt = now.time
            }
        }

        override fun restoreToForm(draft: Draft) {
            bodyEdit.setText(draft.body)
            mReplyData.restoreFromDraft(draft)
            // Cleared first, so the draft's picture replaces any picture already attached instead
            // of joining it.
            mFileAttachDelegate.mAttachedFiles.clear()
            delegate.restoreDraftImage(mFileAttachDelegate, draft, "attached_filename1", 0)
            // Runs after the restore, so the count passed reflects the restored attachments.
            mFileAttachDelegate.restoreImageViewInBackground(mFileAttachDelegate.attachedFileCount, null)
            mFileAttachDelegate.updateMediaSelectPreviewButtonState()
        }

        override fun resolveImageUrl(accountId: String, accountKey: String, loadedAccounts: AccountLoader.Result): String? {
            // Null when the account id is not in the loaded user map.
            return loadedAccounts.userWrapMap[accountId]?.avatarUrl
        }
    }
}
