/*
 * Lets the user edit a Mastodon profile: display name, description, profile fields, avatar and
 * banner. onCreate hands the launching intent to the ViewModel, wires click and text listeners,
 * and observes the ViewModel's LiveData so that loaded values flow into the views. A coroutine
 * then reads the instance's maximum number of profile fields, builds that many table rows, and
 * loads the profile on first creation only. Picked images are resized and written as JPEG to
 * app-private storage before the ViewModel gets their path, while saving passes the whole binding
 * to the ViewModel and finishes with RESULT_OK on success.
 */
package com.fennoria.profile_edit_mst

import android.annotation.SuppressLint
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
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import coil.imageLoader
import coil.request.ImageRequest
import coil.target.Target
import coil.transform.CircleCropTransformation
import com.fennoria.core_fediverse.MstInstanceCompatChecker
import com.fennoria.core_fediverse.loadMstInstanceInfoAsyncOrNull
import com.fennoria.core_fediverse.util.MstTextCounter
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.profile_edit_mst.databinding.ActivityMstProfileEditBinding
import com.fennoria.profile_edit_mst.R as ProfileEditMstResources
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

/**
 * State shared across recreation (loaded values, fieldMax, account) lives in the ViewModel; the
 * activity itself keeps only views, launchers and helpers.
 */
class MstProfileEditActivity : AppCompatActivity() {
    private val activityProvider: ActivityProvider by inject()
    private val sharedUtilProvider: SharedUtilProvider by inject()

    private val viewModel: MstProfileEditActivityViewModel by viewModels()

    /**
     * Assigned in onCreate before any listener or observer is registered, so every callback below
     * can read it without a check.
     */
    internal lateinit var binding: ActivityMstProfileEditBinding

    internal val logger = MyLogger("[MstProfileEdit]: ")

    /**
     * Shown, updated and closed only from the progressDialogMessage observer.
     */
    private val progressDialogSupport = ProgressDialogSupport()

    /**
     * Launchers are registered as property initializers, so registration happens during
     * construction, before the activity is started, which the Activity Result API requires. A
     * cancelled pick, or a result without a data URI, does nothing.
     */
    private val userIconPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK && result.data != null) {
                val uri = result.data?.data ?: return@registerForActivityResult

                // The millisecond timestamp gives each pick its own file name; the bare name goes
                // to openFileOutput inside saveImageFromUri, and StorageUtil builds the full path
                // passed on.
                val tempImagePath = "upload_temp_image_" + System.currentTimeMillis() + ".jpg"

                // 一時ファイルを作成
                val ret = saveImageFromUri(uri, tempImagePath)
                if (ret) {
                    // true selects the avatar; the banner launcher below passes false.
                    saveAvatarOrBannerImage(StorageUtil.makeInternalDataFileFullPath(tempImagePath), true)
                } else {
                    Toast.makeText(this, "画像の保存に失敗しました", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }

    /**
     * Same flow as the avatar launcher, differing only in the isAvatar flag.
     */
    private val bannerPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK && result.data != null) {
                val uri = result.data?.data ?: return@registerForActivityResult

                val tempImagePath = "upload_temp_image_" + System.currentTimeMillis() + ".jpg"

                // 一時ファイルを作成
                val ret = saveImageFromUri(uri, tempImagePath)
                if (ret) {
                    saveAvatarOrBannerImage(StorageUtil.makeInternalDataFileFullPath(tempImagePath), false)
                } else {
                    Toast.makeText(this, "画像の保存に失敗しました", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }

    /**
     * Rebuilds the label as the string resource followed by the counted length, e.g. "... [42]". A
     * null text counts as an empty string. It runs from the TextWatcher, so it also runs when the
     * note observer fills the field.
     */
    @SuppressLint("SetTextI18n")
    private fun doUpdateDescriptionText() {
        val count = MstTextCounter().countTootLength(binding.descriptionEdit.text?.toString() ?: "", "")
        binding.descriptionText.text =
            "${getString(PublicResourceIds.string.profile_edit_description_text)} [$count]"
    }

    /**
     * The catch only sees exceptions thrown synchronously by the call; failures are shown through
     * the shared toast-or-dialog helper.
     */
    private fun loadProfileAsync() {
        try {
            viewModel.loadProfileAsync()
        } catch (e: Throwable) {
            CoroutineUtil.showCommonErrorMessageToastOrDialog(this, e)
        }
    }

    /**
     * Shared by the custom emoji picker and the external intercept intent. A successful result
     * must carry a "replace_key" string, or the !! below throws.
     */
    private val mushLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val bundle = result.data?.extras ?: return@registerForActivityResult

                // 入力中のテキストフィールドにタグ文字列を追加する
                val tagString = bundle.getString("replace_key")!!

                // Text goes into whichever EditText has focus, falling back to the description
                // when focus is elsewhere or missing.
                val view =
                    (this@MstProfileEditActivity.currentFocus as? EditText) ?: binding.descriptionEdit
                val selectionStart = view.selectionStart
                val selectionEnd = view.selectionEnd
                // min and max are needed because selectionStart can exceed selectionEnd after a
                // backward selection; a selection of 5..2 replaces characters 2 to 5. With no
                // selection both are equal and the tag is inserted at the cursor.
                view.text.replace(
                    minOf(selectionStart, selectionEnd),
                    maxOf(selectionStart, selectionEnd),
                    tagString,
                    0,
                    tagString.length
                )

                // フォーカスを戻す
                lifecycleScope.launch {
                    // Waits 200 ms after the result arrives before asking for the keyboard on the
                    // edited view.
                    delay(200)
                    logger.dd { "onActivityResult: showSoftInput" }
                    SoftKeyboardUtil.showSoftKeyboard(this@MstProfileEditActivity, view)
                }

                // When the returned flag is set, the external picker is opened next; its result
                // comes back to this same launcher.
                val callEmojiPicker = bundle.getBoolean("call_emoji_picker", false)
                logger.dd { "callEmojiPicker[$callEmojiPicker]" }
                if (callEmojiPicker) {
                    openEmojiPicker()
                }
            }
        }

    /**
     * Passes the account's instance name so the picker can list that server's emoji; a
     * NullPointerException is only logged.
     */
    private fun openCustomEmojiPicker() {
        try {
            val intent = activityProvider.createCustomEmojiPickerActivityIntent(
                this@MstProfileEditActivity,
                viewModel.accountIdWIN.instanceName,
                ServiceType.Mastodon
            )
            mushLauncher.launch(intent)
        } catch (e: NullPointerException) {
            logger.e(e)
        }
    }

    private fun openEmojiPicker() {
        try {
            // Implicit intent with an action string; with no matching app installed, launch throws
            // ActivityNotFoundException and the user sees a toast.
            val intent = Intent("com.adamrocker.android.simeji.ACTION_INTERCEPT")
            intent.putExtra("replace_key", "")
            mushLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            logger.e(e)
            Toast.makeText(this, PublicResourceIds.string.write_view_no_mushroom_app, Toast.LENGTH_LONG)
                .show()
        } catch (e: NullPointerException) {
            logger.e(e)
        }
    }

    /**
     * Clears the table and inflates fieldMax blank rows, each attached to the table, so child i is
     * always row i. With a fieldMax of 0 the table stays empty.
     */
    private fun recreateFieldTable() {
        binding.fieldsTable.removeAllViewsInLayout()

        for (i in 0 until viewModel.fieldMax) {
            layoutInflater.inflate(
                ProfileEditMstResources.layout.activity_mst_profile_edit_profile_fields_table_row,
                binding.fieldsTable,
                true
            )
            val row = binding.fieldsTable.getChildAt(i) as TableRow
            val nameEdit = row.findViewById<TextView>(ProfileEditMstResources.id.nameEditText)!!
            val valueEdit = row.findViewById<TextView>(ProfileEditMstResources.id.valueEditText)!!
            nameEdit.text = ""
            valueEdit.text = ""
        }
    }

    /**
     * Grows fieldMax to fit the longer list and never shrinks it. Example: fieldMax 4, 5 names, 3
     * values gives fieldMax 5; rows 0 to 4 get names, and rows 3 and 4 get empty values.
     */
    private fun renderFieldsTable() {
        // Rendering is triggered from the fieldValues observer and after recreation, so it is
        // skipped if fieldNames has no value yet at that point.
        val names = viewModel.fieldNames.value ?: return
        // A missing value list also skips rendering, so both lists must be loaded first.
        val values = viewModel.fieldValues.value ?: return

        if (viewModel.fieldMax < names.size) {
            viewModel.fieldMax = names.size
        }
        if (viewModel.fieldMax < values.size) {
            viewModel.fieldMax = values.size
        }
        logger.dd { "fieldMax[${viewModel.fieldMax}]" }
        // Rebuilding after fieldMax may have grown keeps getChildAt(i) valid for every i below it.
        recreateFieldTable()

        for (i in 0 until viewModel.fieldMax) {
            val row = binding.fieldsTable.getChildAt(i) as TableRow
            val nameEdit = row.findViewById<TextView>(ProfileEditMstResources.id.nameEditText)!!
            nameEdit.text = if (i < names.size) names[i] else ""
            val valueEdit = row.findViewById<TextView>(ProfileEditMstResources.id.valueEditText)!!
            valueEdit.text = if (i < values.size) values[i] else ""
        }
    }

    /**
     * Runs on the main dispatcher while the ViewModel call suspends; the toast appears only after
     * it returns. Any Throwable, cancellation included, goes to the shared error display.
     */
    private fun saveAvatarOrBannerImage(path: String, isAvatar: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                viewModel.saveAvatarOrBannerImageAsync(path, isAvatar)

                Toast.makeText(
                    this@MstProfileEditActivity,
                    PublicResourceIds.string.profile_edit_saved,
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@MstProfileEditActivity, e)
            }
        }
    }

    /**
     * Returns true only after the bitmap is resized within a square of uploadImageSize, compressed
     * as JPEG at uploadImageQuality, and flushed to the private file. It returns false on
     * OutOfMemoryError (after showing a dialog), a null bitmap, or a file error.
     */
    private fun saveImageFromUri(uriOriginal: Uri, posFilename: String): Boolean {
        val tpConfig = TPConfig(logger)
        val imageSize = tpConfig.uploadImageSize
        val imageQuality = tpConfig.uploadImageQuality

        // 画像リサイズ(コンテントプロバイダのURIを与える)
        val bitmap: Bitmap? = try {
            ImageUtil.loadAndResizeImage(
                uriOriginal, imageSize, imageSize, this@MstProfileEditActivity,
                null, logger
            )
        } catch (e: OutOfMemoryError) {
            logger.w(e)
            MyAlertDialog.Builder(this@MstProfileEditActivity)
                .setTitle(PublicResourceIds.string.image_size_errror)
                .setMessage(PublicResourceIds.string.too_large_image_size_to_attach)
                .setPositiveButton("OK") { _, _ -> }
                .show()
            return false
        }
        if (bitmap == null) {
            logger.e("bitmap is null")
            return false
        }
        try {
            // use closes the stream even if compress or flush throws; MODE_PRIVATE replaces any
            // existing file of the same name.
            openFileOutput(posFilename, MODE_PRIVATE).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, stream)
                stream.flush()
            }
            logger.dd { "saved: $posFilename" }
        } catch (e: FileNotFoundException) {
            logger.e(e)
            return false
        } catch (e: IOException) {
            logger.e(e)
            return false
        }
        return true
    }

    /**
     * The ViewModel reads the edited values from the binding. On success the activity returns
     * RESULT_OK with an empty intent and finishes. A validation failure shows its own message, and
     * other errors use the shared helper; in both cases the activity stays open for correction.
     */
    private fun saveProfile() {
        lifecycleScope.launch(Dispatchers.Main) {

            try {
                // 保存
                val user = viewModel.saveProfileAsync(binding)

                logger.dd { "updated user, displayName[${user.displayName}], description[${user.note}]" }

                Toast.makeText(
                    this@MstProfileEditActivity,
                    PublicResourceIds.string.profile_edit_saved,
                    Toast.LENGTH_SHORT
                ).show()

                // 設定を書き戻し
                val intent = Intent()
                setResult(RESULT_OK, intent)
                finish()
            } catch (e: ProfileEditValidationException) {
                Toast.makeText(this@MstProfileEditActivity, e.message, Toast.LENGTH_SHORT).show()
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@MstProfileEditActivity, e)
            }
        }
    }

    private fun setViewModelEvents() {
        viewModel.userIconUrl.observe(this) { userImageUrl ->
            binding.usericonImageView.visibility = if (userImageUrl != null) View.VISIBLE else View.INVISIBLE
            if (userImageUrl == null) return@observe

            logger.dd { "set user image[$userImageUrl]" }
            with(binding.usericonImageView) {
                val imageLoader = context.imageLoader
                val request = ImageRequest.Builder(context).data(userImageUrl)
                    .target(this)
                    .apply {
                        // Circle cropping follows the rounded-thumbnail setting read at the time
                        // the URL arrives.
                        if (TPConfig.useRoundedThumbnail.value) {
                            transformations(CircleCropTransformation())
                        }
                    }.build()
                imageLoader.enqueue(request)
            }
        }
        viewModel.bannerUrl.observe(this) { bannerUrl ->
            logger.dd { "set banner image[$bannerUrl]" }
            // A null or empty URL hides only the button. The custom target sets the drawable only
            // on success, so on start or error the view keeps its previous image.
            if (!bannerUrl.isNullOrEmpty()) {
                binding.bannerImageButton.isVisible = true

                val request = ImageRequest.Builder(this)
                    .data(bannerUrl)
                    .target(object : Target {
                        override fun onStart(placeholder: Drawable?) {
                        }

                        override fun onSuccess(result: Drawable) {
                            val width = result.intrinsicWidth
                            val height = result.intrinsicHeight
                            logger.dd { "loaded banner image: url[$bannerUrl], actual-size[$width, $height]" }
                            binding.bannerImageView.setImageDrawable(result)
                        }

                        override fun onError(error: Drawable?) {
                        }
                    })
                    .build()

                val imageLoader = this.imageLoader
                imageLoader.enqueue(request)
            } else {
                binding.bannerImageButton.isVisible = false
            }
        }
        viewModel.screenName.observe(this) { screenName ->
            binding.screenNameText.text = if (screenName == null) {
                getString(PublicResourceIds.string.profile_edit_screen_name_text_dummy)
            } else {
                "@$screenName"
            }
        }
        viewModel.name.observe(this) { name ->
            binding.nameEdit.setText(name)
        }
        // setText fires the description TextWatcher, so the count label updates with the loaded
        // note.
        viewModel.note.observe(this) { note ->
            binding.descriptionEdit.setText(note)
        }
        // Only logs; rendering waits for fieldValues, because renderFieldsTable needs both lists.
        viewModel.fieldNames.observe(this) { names ->
            logger.dd { "fields.name: ${names.joinToString { it.orEmpty() }}" }
        }
        viewModel.fieldValues.observe(this) { values ->
            logger.dd { "fields.value: ${values.joinToString { it.orEmpty() }}" }
            renderFieldsTable()
        }
        // A null message closes the dialog; any other message opens it or replaces its text.
        viewModel.progressDialogMessage.observe(this) { message ->
            if (message == null) {
                progressDialogSupport.close()
            } else {
                progressDialogSupport.showOrSetMessage(this, message)
            }
        }
    }

    private fun startPickBanner() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        bannerPickerLauncher.launch(Intent.createChooser(intent, "get picture"))
    }

    /**
     * App config and theme are applied before super.onCreate and before the layout is inflated, so
     * the inflated views use the chosen theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        sharedUtilProvider.setupApplicationConfig(this, logger)

        // テーマを更新する
        sharedUtilProvider.setThemeWithStatusBar(this, ThemeType.Default)

        super.onCreate(savedInstanceState)

        val binding = ActivityMstProfileEditBinding.inflate(layoutInflater)
        this.binding = binding
        setContentView(binding.root)

        // オプションオブジェクトを加工
        if (!viewModel.loadIntent(intent)) {
            Toast.makeText(this, "need intent", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // 自己紹介は2000文字まで
        EditTextUtil.setEditMaxLength(binding.descriptionEdit, 2000)

        // 自己紹介にフォーカス
        binding.descriptionEdit.requestFocus()

        // 全てのテキストView要素（編集不可の部分）にfixLineSpacing()を実行する
        val fixCount =
            SharedUtil.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(binding.root)
        logger.dd { "fixed fallbackLineSpacing: $fixCount" }

        // get avatar
        binding.usericonImageView.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            userIconPickerLauncher.launch(Intent.createChooser(intent, "get picture"))
        }

        // banner
        binding.bannerImageView.setOnClickListener { startPickBanner() }
        binding.bannerImageButton.setOnClickListener { startPickBanner() }

        // update button
        binding.saveButton.setOnClickListener {
            // save
            // 自己紹介文字数チェック
            if (MstTextCounter().countTootLength(binding.descriptionEdit.text.toString(), "") > 160) {
                Toast.makeText(this, "自己紹介は160文字以内で入力してください", Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }

            saveProfile()
        }
        val iconDrawable = TPIcons.checkIconWithDefaultColor.toDrawable(this)
        binding.saveButton.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null)

        // mushroom button
        binding.emojiPickerButton.setOnClickListener { openCustomEmojiPicker() }

        // add TextChangedListener
        binding.descriptionEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // 自己紹介文字数表示
                logger.dd { "description changed" }
                doUpdateDescriptionText()
            }
        })

        // observe view model
        setViewModelEvents()

        // load mst instance info
        lifecycleScope.launch {
            // Instance info may be null; the checker is still built with it and still supplies a
            // field count.
            val instanceName = viewModel.accountIdWIN.instanceName
            val mstInstanceInfoOrNull = loadMstInstanceInfoAsyncOrNull(instanceName, logger, false)
            val mstCompatCheckoutInfo = MstInstanceCompatChecker(logger, mstInstanceInfoOrNull)
            // fieldMax is set before the table is built and before the profile loads, so
            // renderFieldsTable later grows from this count.
            viewModel.fieldMax = mstCompatCheckoutInfo.getAccountMaxProfileFields()
            logger.dd { "fieldMax[${viewModel.fieldMax}]" }

            // 表を用意
            recreateFieldTable()

            // Load the profile only on first creation. On recreation the ViewModel held by
            // viewModels() still has its values, and reloading would overwrite them; the field
            // rows are refilled from them here.
            if (savedInstanceState == null) {
                // 保存値をロード
                loadProfileAsync()
            } else {
                // On recreation the retained ViewModel still holds its lists, so the newly built
                // blank rows are filled from them.
                renderFieldsTable()
            }
        }
    }
}
