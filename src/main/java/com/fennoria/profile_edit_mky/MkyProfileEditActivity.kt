/*
 * Edits a user profile on a Misskey-type service: the view model loads the profile and exposes it
 * as LiveData, and the observers registered in setViewModelEvents copy that data into the views.
 * Picked avatar or banner images are resized, written as a JPEG to app-private storage, and then
 * passed to the view model by file path for upload. The save button hands the whole binding to the
 * view model and closes the activity with RESULT_OK on success. Emoji picker results are inserted
 * into the focused EditText. onCreate must get a successful loadIntent before it wires any
 * listener, because the emoji picker reads the account held by the view model.
 */
package com.fennoria.profile_edit_mky

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.lifecycleScope
import coil.imageLoader
import coil.request.ImageRequest
import coil.target.Target
import coil.transform.CircleCropTransformation
import com.fennoria.core_fediverse.util.MkyTextCounter
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.getDisplayName
import com.fennoria.icon_api.toDrawable
import com.fennoria.profile_edit_mky.R as ProfileEditMkyResources
import com.fennoria.profile_edit_mky.databinding.ActivityMkyProfileEditBinding
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.EditTextUtil
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.ImageUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import jp.quasatro.util.SoftKeyboardUtil
import jp.quasatro.util.StorageUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import java.io.FileNotFoundException
import java.io.IOException

class MkyProfileEditActivity : AppCompatActivity() {
    private val activityProvider: ActivityProvider by inject()
    private val sharedUtilProvider: SharedUtilProvider by inject()

    /**
     * Assigned in onCreate before any listener or observer can touch it. Internal, so other code
     * in the module can use it as well.
     */
    internal lateinit var binding: ActivityMkyProfileEditBinding

    /**
     * SavedStateViewModelFactory lets the view model take a SavedStateHandle and outlive
     * configuration changes, so loaded data does not need to be fetched again.
     */
    private val viewModel: MkyProfileEditActivityViewModel by viewModels {
        SavedStateViewModelFactory(application, this)
    }
    internal val logger = MyLogger("[MstProfileEdit]: ")
    /**
     * Opened and closed only through the progressDialogMessage observer.
     */
    private val progressDialogSupport = ProgressDialogSupport()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The configuration and theme are applied before super.onCreate so the window is created
        // with the chosen theme.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setThemeWithStatusBar(this, ThemeType.Default)
        super.onCreate(savedInstanceState)

        // binding 初期化
        binding = ActivityMkyProfileEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A false result means the intent lacked required data. The early return skips all view
        // setup, so no listener can run against an empty view model.
        if (!viewModel.loadIntent(intent)) {
            Toast.makeText(this, "need intent", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // EditText - 最大長設定
        EditTextUtil.setEditMaxLength(binding.descriptionEdit, 2000)
        // Giving the description focus first also makes it the usual target for emoji insertion,
        // because mushLauncher writes into whichever EditText has focus.
        binding.descriptionEdit.requestFocus()

        // TextView の fallbackLineSpacing を修正
        val fixedCount = SharedUtil.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(binding.root)
        logger.dd { "fixed fallbackLineSpacing: $fixedCount" }

        // イベントを登録
        // - イメージをタップ時の処理を登録
        binding.usericonImageView.setOnClickListener {
            // A GET_CONTENT request for any image type, wrapped in a chooser. The picked image
            // comes back in userIconPickerLauncher.
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            val chooserIntent = Intent.createChooser(intent, "get picture")
            userIconPickerLauncher.launch(chooserIntent)
        }
        binding.bannerImageView.setOnClickListener {
            startPickBanner()
        }
        binding.bannerImageButton.setOnClickListener {
            startPickBanner()
        }
        // - 保存ボタンの処理を登録
        binding.saveButton.setOnClickListener {
            saveProfile()
        }
        val checkIcon = TPIcons.checkIconWithDefaultColor.toDrawable(this)
        binding.saveButton.setCompoundDrawablesWithIntrinsicBounds(checkIcon, null, null, null)

        // - 絵文字ボタンの処理を登録
        binding.emojiPickerButton.setOnClickListener {
            openCustomEmojiPicker()
        }

        // Only onTextChanged does any work: each edit recounts the description and refreshes the
        // counter label.
        binding.descriptionEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                logger.dd { "description changed" }
                doUpdateDescriptionText()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // ViewModelのデータが変化した時のイベントを登録
        setViewModelEvents()

        // Runs on the main thread after setup. On a recreated activity the profile is not fetched
        // again, because the retained view model's LiveData sends its current values to the new
        // observers.
        lifecycleScope.launch {
            // fields を固定数作成する
            recreateFieldTable()

            // プロフィールを取得して表示
            if (savedInstanceState == null) {
                loadProfileAsync()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun doUpdateDescriptionText() {
        val descriptionText = binding.descriptionEdit.text ?: ""
        // Length is counted with MkyTextCounter rather than String.length and appended in
        // brackets, so a 12-unit note shows the label followed by " [12]".
        val length = MkyTextCounter().countNoteLength(descriptionText.toString(), "")
        binding.descriptionText.text =
            getString(PublicResourceIds.string.profile_edit_description_text) + " [$length]"
    }

    /**
     * Only exceptions thrown synchronously by the view model call are caught here; they are shown
     * through the shared error toast or dialog.
     */
    private fun loadProfileAsync() {
        try {
            viewModel.loadProfileAsync()
        } catch (e: Throwable) {
            CoroutineUtil.showCommonErrorMessageToastOrDialog(this, e)
        }
    }

    // 画像選択時のイベントを登録する
    private val userIconPickerLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        val intent = result.data
        // A cancelled picker or one that returns no Intent changes nothing.
        if (result.resultCode != Activity.RESULT_OK || intent == null) {
            // キャンセル
            return@registerForActivityResult
        }

        // 選択したイメージファイルを保存
        val uri = intent.data ?: return@registerForActivityResult
        // The current time in milliseconds makes each temp file name unique, so repeated picks do
        // not overwrite an upload in progress.
        val localFileName = "upload_temp_image_${System.currentTimeMillis()}.jpg"
        val saved = saveImageFromUri(uri, localFileName)
        if (saved) {
            val fullPath = StorageUtil.makeInternalDataFileFullPath(localFileName)
            // true selects the avatar; bannerPickerLauncher passes false for the same flow.
            saveAvatarOrBannerImage(fullPath, true)
        } else {
            Toast.makeText(this, "画像の保存に失敗しました", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the custom emoji picker for the current account's instance. Its result goes to
     * mushLauncher, and only a NullPointerException is caught and logged.
     */
    private fun openCustomEmojiPicker() {
        try {
            val intent = activityProvider.createCustomEmojiPickerActivityIntent(
                this,
                viewModel.accountIdWIN.instanceName,
                ServiceType.Misskey
            )
            mushLauncher.launch(intent)
        } catch (e: NullPointerException) {
            logger.e(e)
        }
    }

    /**
     * Launches any app that handles this intercept action, with an empty replace_key. It is
     * reached only when a picker result asks to chain, and a missing handler app produces a long
     * toast instead of a crash.
     */
    private fun openEmojiPicker() {
        try {
            val intent = Intent("com.adamrocker.android.simeji.ACTION_INTERCEPT")
            intent.putExtra("replace_key", "")
            mushLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            logger.e(e)
            Toast.makeText(
                this,
                PublicResourceIds.string.write_view_no_mushroom_app,
                Toast.LENGTH_LONG
            ).show()
        } catch (e: NullPointerException) {
            logger.e(e)
        }
    }

    // 絵文字ピッカーのイベントを登録
    private val mushLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) {
            // キャンセル
            return@registerForActivityResult
        }
        val intent = result.data
        // A result without extras is ignored, so the later non-null assertion on replace_key only
        // applies to results that carry extras.
        val extras = intent?.extras ?: return@registerForActivityResult

        // 選択した絵文字をEditTextに書き込む
        val key = extras.getString("replace_key")!!
        // Falls back to the description field when focus is on a non-EditText view or on nothing.
        val editText = currentFocus as? EditText ?: binding.descriptionEdit
        val start = editText.selectionStart
        val end = editText.selectionEnd
        val editable = editText.text
        // Using min and max handles selections made backwards: start 5 and end 2 replace the range
        // 2..5. With no selection, start equals end and the key is inserted at the cursor.
        editable.replace(
            start.coerceAtMost(end),
            start.coerceAtLeast(end),
            key,
            0,
            key.length
        )

        // 少し待ってからソフトキーボードを表示する
        lifecycleScope.launch {
            // Waits 200 ms after returning from the picker before requesting the soft keyboard for
            // the edited field.
            delay(200)
            logger.dd { "onActivityResult: showSoftInput" }
            SoftKeyboardUtil.showSoftKeyboard(this@MkyProfileEditActivity, editText)
        }

        // 続けてピッカーを開くか ?
        val callEmojiPicker = extras.getBoolean("call_emoji_picker", false)
        logger.dd { "callEmojiPicker[$callEmojiPicker]" }
        // Lets the custom picker request that the external emoji picker open next, so one
        // interaction can insert several emoji.
        if (callEmojiPicker) {
            openEmojiPicker()
        }
    }

    // fields の数を増減しつつTableを再作成
    private fun recreateFieldTable() {
        // Clears the table and inflates exactly fieldMax rows with blank name and value. Each
        // inflate attaches the row to the table, so getChildAt(i) relies on the table holding only
        // these rows.
        binding.fieldsTable.removeAllViewsInLayout()
        for (i in 0 until viewModel.fieldMax) {
            layoutInflater.inflate(
                ProfileEditMkyResources.layout.activity_mky_profile_edit_profile_fields_table_row,
                binding.fieldsTable,
                true
            )
            val row = binding.fieldsTable.getChildAt(i) as TableRow
            row.findViewById<TextView>(ProfileEditMkyResources.id.nameEditText)!!.text = ""
            row.findViewById<TextView>(ProfileEditMkyResources.id.valueEditText)!!.text = ""
        }
    }

    // fields Tableの内容を反映
    private fun renderFieldsTable() {
        // Both lists must be present; if either is still null, nothing is rendered.
        val fieldNames = viewModel.fieldNames.value ?: return
        val fieldValues = viewModel.fieldValues.value ?: return

        // fieldMax only grows here, up to the longer list. For example, fieldMax 4 with 6 names
        // gives 6 rows, and a later shorter list does not remove rows.
        if (viewModel.fieldMax < fieldNames.size) {
            viewModel.fieldMax = fieldNames.size
        }
        if (viewModel.fieldMax < fieldValues.size) {
            viewModel.fieldMax = fieldValues.size
        }
        logger.dd { "fieldMax[${viewModel.fieldMax}]" }

        recreateFieldTable()
        // Rows beyond the end of either list are left blank.
        for (i in 0 until viewModel.fieldMax) {
            val row = binding.fieldsTable.getChildAt(i) as TableRow
            row.findViewById<TextView>(ProfileEditMkyResources.id.nameEditText)!!.text =
                if (i < fieldNames.size) fieldNames[i] else ""
            row.findViewById<TextView>(ProfileEditMkyResources.id.valueEditText)!!.text =
                if (i < fieldValues.size) fieldValues[i] else ""
        }
    }

    // イメージの保存
    private fun saveAvatarOrBannerImage(localFileFullPath: String, isSaveAvatarImage: Boolean) {
        // Upload runs in a main-thread coroutine so the toast and error UI can be shown directly.
        // Any failure, including cancellation, goes to the shared error handler.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                viewModel.saveAvatarOrBannerImageAsync(localFileFullPath, isSaveAvatarImage)
                Toast.makeText(this@MkyProfileEditActivity, PublicResourceIds.string.profile_edit_saved, Toast.LENGTH_SHORT).show()
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@MkyProfileEditActivity, e)
            }
        }
    }

    /**
     * 画像の保存
     *
     * @return true..成功、false..失敗
     */
    private fun saveImageFromUri(uri: Uri, localFileName: String): Boolean {
        // Upload size and JPEG quality come from TPConfig at call time, so configuration changes
        // apply to the next pick.
        val config = TPConfig(logger)
        val maxImageSize = config.uploadImageSize
        val quality = config.uploadImageQuality
        // イメージの読み込み
        var bitmap: Bitmap? = null
        try {
            // The image is scaled to fit a square box of maxImageSize on each side. Running out of
            // memory shows an alert and reports failure instead of crashing.
            bitmap = ImageUtil.loadAndResizeImage(uri, maxImageSize, maxImageSize, this, null, logger)
        } catch (e: OutOfMemoryError) {
            logger.w(e)
            MyAlertDialog.Builder(this).setTitle(PublicResourceIds.string.image_size_errror)
                .setMessage(PublicResourceIds.string.too_large_image_size_to_attach)
                .setPositiveButton("OK") { _, _ -> }
                .show()
            return false
        }

        // A load that fails without an exception is also reported as failure.
        if (bitmap == null) {
            logger.e("bitmap is null")
            return false
        }
        // ファイルに保存
        try {
            // The file is written into this app's private files area. use closes the stream even
            // when compress or flush throws, and a write error returns false so callers show the
            // failure toast.
            openFileOutput(localFileName, MODE_PRIVATE).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)
                fos.flush()
            }
            logger.dd { "saved: $localFileName" }
        } catch (e: FileNotFoundException) {
            logger.e(e)
            return false
        } catch (e: IOException) {
            logger.e(e)
            return false
        }
        return true
    }

    // プロフィールの保存
    private fun saveProfile() {
        // saveProfileAsync reads the inputs straight from the binding. On success an empty result
        // Intent with RESULT_OK tells the caller the profile changed. The validation catch must
        // stay above Throwable, or its message would go to the generic handler instead of a simple
        // toast.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val userInfo = viewModel.saveProfileAsync(binding)
                logger.dd { "updated user, displayName[${userInfo.getDisplayName()}], description[${userInfo.description}]" }

                Toast.makeText(this@MkyProfileEditActivity, PublicResourceIds.string.profile_edit_saved, Toast.LENGTH_SHORT).show()

                // 保存に成功したので結果コードを設定して戻る
                val intent = Intent()
                setResult(RESULT_OK, intent)
                finish()
            } catch (e: ProfileEditValidationException) {
                Toast.makeText(this@MkyProfileEditActivity, e.message, Toast.LENGTH_SHORT).show()
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@MkyProfileEditActivity, e)
            }
        }
    }

    /**
     * 各データ変更時のイベントを登録
     */
    private fun setViewModelEvents() {
        viewModel.userIconUrl.observe(this) {
            // INVISIBLE rather than GONE keeps the icon's space in the layout while no URL is
            // known.
            binding.usericonImageView.visibility = if (it != null) View.VISIBLE else View.INVISIBLE
            if (it == null) {
                return@observe
            }
            logger.dd { "set user image[$it]" }
            val imageLoader = binding.usericonImageView.context.imageLoader
            val request = ImageRequest.Builder(binding.usericonImageView.context)
                .data(it)
                .apply {
                    // The circle crop is applied only when rounded thumbnails are enabled in the
                    // configuration at the moment the request is built.
                    if (TPConfig.useRoundedThumbnail.value) {
                        // 画像を円形切り抜きして表示
                        transformations(CircleCropTransformation())
                    }
                }
                .target(binding.usericonImageView)
                .build()
            imageLoader.enqueue(request)
        }
        viewModel.bannerUrl.observe(this) {
            logger.dd { "set banner image[$it]" }
            // A null or empty URL only hides the button; any banner already drawn in
            // bannerImageView stays.
            if (it == null || it.isEmpty()) {
                binding.bannerImageButton.isVisible = false
            } else {
                binding.bannerImageButton.isVisible = true
                val imageLoader = this@MkyProfileEditActivity.imageLoader
                val request = ImageRequest.Builder(this)
                    .data(it)
                    .target(object : Target {
                        override fun onStart(placeholder: Drawable?) {
                        }

                        override fun onError(error: Drawable?) {
                        }

                        override fun onSuccess(result: Drawable) {
                            val width = result.intrinsicWidth
                            val height = result.intrinsicHeight
                            logger.dd { "loaded banner image: url[$it], actual-size[$width, $height]" }

                            binding.bannerImageView.setImageDrawable(result)
                        }
                    })
                    .build()
                imageLoader.enqueue(request)
            }
        }
        viewModel.screenName.observe(this) {
            binding.screenNameText.text = if (it == null) {
                getString(PublicResourceIds.string.profile_edit_screen_name_text_dummy)
            } else {
                "@$it"
            }
            // Saving becomes possible once a screen name value arrives, even a null one, which
            // acts as the sign that loading produced a result.
            binding.saveButton.isEnabled = true
        }
        viewModel.name.observe(this) {
            // name
            binding.nameEdit.setText(it)
        }
        viewModel.description.observe(this) {
            // description
            binding.descriptionEdit.setText(it)
        }
        // This observer only logs. The table is rebuilt from the fieldValues observer, which reads
        // both lists, so names are shown only once values are emitted after them.
        viewModel.fieldNames.observe(this) {
            // fields.name
            logger.dd { "fields.name: " + it!!.joinToString(transform = { name -> name }) }
        }
        viewModel.fieldValues.observe(this) {
            // fields.value
            logger.dd { "fields.value: " + it!!.joinToString(transform = { value -> value }) }
            renderFieldsTable()
        }
        // A null message closes the dialog; any other value opens it or replaces its text.
        viewModel.progressDialogMessage.observe(this) {
            if (it == null) {
                progressDialogSupport.close()
            } else {
                progressDialogSupport.showOrSetMessage(this, it)
            }
        }
    }

    /**
     * Same flow as userIconPickerLauncher, but the saved file is sent as the banner.
     */
    private val bannerPickerLauncher = registerForActivityResult(StartActivityForResult())  { result ->
        val intent = result.data
        if (result.resultCode == Activity.RESULT_OK && intent != null) {
            // 選択したイメージファイルを保存
            val uri = intent.data ?: return@registerForActivityResult
            val localFileName = "upload_temp_image_${System.currentTimeMillis()}.jpg"
            val saved = saveImageFromUri(uri, localFileName)
            if (saved) {
                val fullPath = StorageUtil.makeInternalDataFileFullPath(localFileName)
                saveAvatarOrBannerImage(fullPath, false)
            } else {
                Toast.makeText(this, "画像の保存に失敗しました", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds the same image chooser as the avatar tap. The banner image and its button both start
     * it, and the result goes to bannerPickerLauncher.
     */
    private fun startPickBanner() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        val chooserIntent = Intent.createChooser(intent, "get picture")
        bannerPickerLauncher.launch(chooserIntent)
    }
}
