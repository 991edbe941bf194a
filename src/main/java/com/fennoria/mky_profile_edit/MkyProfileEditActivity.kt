/*
 * Screen for editing a user profile: display name, description, avatar, banner and a table of
 * name/value field rows. onCreate applies config and theme, asks the view model to accept the
 * launching intent, wires click listeners and LiveData observers, then builds empty field rows
 * and, on a fresh start only, asks the view model to load the profile. Loaded values flow back
 * through the observers into the views, and a fieldValues change rebuilds the field table. A
 * picked image is resized and written as a private JPEG before the view model uploads it. Saving
 * hands the whole binding to the view model and finishes with RESULT_OK.
 */
package com.fennoria.mky_profile_edit

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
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
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.load
import coil.request.ImageRequest
import coil.target.Target
import coil.transform.CircleCropTransformation
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.displayName
import com.fennoria.icon_api.toDrawable
import com.fennoria.mky_profile_edit.databinding.ActivityMkyProfileEditBinding
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.EditTextUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.TwitterTextUtil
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
import kotlin.math.max
import kotlin.math.min

class MkyProfileEditActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate right after super.onCreate; every listener, observer and helper below
     * reads it, so none of them may run before that point.
     */
    lateinit var binding: ActivityMkyProfileEditBinding

    private val activityProvider: ActivityProvider by inject()
    private val sharedUtilProvider: SharedUtilProvider by inject()
    /**
     * The view model outlives configuration changes, which is why onCreate can skip reloading the
     * profile when savedInstanceState is non-null: the observers re-deliver the values it already
     * holds.
     */
    private val viewModel: MkyProfileEditActivityViewModel by viewModels {
        SavedStateViewModelFactory(application, this)
    }

    internal val logger = MyLogger("[MstProfileEdit]: ")

    @SuppressLint("SetTextI18n")
    private fun doUpdateDescriptionText() {
        // A null editable is treated as an empty description, so the label still shows a count of
        // 0.
        val descriptionStr = binding.descriptionEdit.text?.toString() ?: ""
        // The count uses TwitterTextUtil's weighted length, not the raw char count that the 2000
        // limit in onCreate enforces, so the number shown may differ from the number of characters
        // typed.
        val textLength = TwitterTextUtil.getTweetLength(descriptionStr)
        binding.descriptionText.text = getString(R.string.profile_edit_description_text) + " [$textLength]"
    }

    private fun loadProfileAsync() {
        // Only exceptions thrown out of this call are caught here; they go to the shared
        // toast-or-dialog helper.
        try {
            viewModel.loadProfileAsync()
        } catch (t: Throwable) {
            showCommonErrorMessageToastOrDialog(t)
        }
    }

    private fun showCommonErrorMessageToastOrDialog(t: Throwable) {
        CoroutineUtil.showCommonErrorMessageToastOrDialog(this, t)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Config and theme are applied before super.onCreate so the theme is in place when the
        // window and layout are created.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setTheme(this, ThemeType.Default)

        super.onCreate(savedInstanceState)

        binding = ActivityMkyProfileEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // If the view model rejects the intent, the activity ends before any listener or observer
        // is attached.
        if (!viewModel.loadIntent(intent)) {
            Toast.makeText(this, "need intent", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The edit field is capped at 2000 characters.
        EditTextUtil.setEditMaxLength(binding.descriptionEdit, 2000)
        binding.descriptionEdit.requestFocus()

        // fallbackLineSpacing 対応
        val fixedFallbackLineSpacing = SharedUtil.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(binding.root)
        logger.dd("fixed fallbackLineSpacing: $fixedFallbackLineSpacing")

        // Opens a system chooser for any image; the result arrives in userIconPickerLauncher,
        // which uploads it as the avatar.
        binding.usericonImageView.setOnClickListener {
            // user icon picker
            val intentImage = Intent(Intent.ACTION_GET_CONTENT)
            intentImage.type = "image/*"
            val intentActivity = Intent.createChooser(intentImage, "get picture")
            userIconPickerLauncher.launch(intentActivity)
        }
        binding.bannerImageView.setOnClickListener {
            startPickBanner()
        }
        binding.bannerImageButton.setOnClickListener {
            startPickBanner()
        }
        binding.saveButton.setOnClickListener {
            saveProfile()
        }

        val checkIcon = TPIcons.checkIconWithDefaultColor.toDrawable(this)
        binding.saveButton.setCompoundDrawablesWithIntrinsicBounds(checkIcon, null, null, null)

        binding.emojiPickerButton.setOnClickListener {
            openCustomEmojiPicker()
        }

        binding.descriptionEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                logger.dd("description changed")
                doUpdateDescriptionText()
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })

        setViewModelEvents()

        // Runs once the lifecycle reaches CREATED. Empty rows are built first so the table can be
        // edited before the profile arrives. A later fieldValues emission rebuilds the rows with
        // data.
        lifecycleScope.launchWhenCreated {
            // フィールドテーブルを編集できる状態にする
            recreateFieldTable()

            if (savedInstanceState == null) {
                loadProfileAsync()
            }
        }
    }

    private fun openCustomEmojiPicker() {
        try {
            // A null pointer anywhere in building the intent is only logged, so the user gets no
            // message and nothing opens.
            val instance = viewModel.accountIdWIN.instanceName
            val intent = activityProvider.createCustomEmojiPickerActivityIntent(this, instance, ServiceType.Misskey)
            mushLauncher.launch(intent)
        } catch (ex: NullPointerException) {
            logger.e(ex)
        }
    }

    /**
     * Launches an external text-input app through a custom intent action, with an empty
     * replace_key. If no app handles the action, a toast explains it. The result comes back
     * through mushLauncher, the same launcher the custom emoji picker uses.
     */
    private fun openEmojiPicker() {
        try {
            val intent = Intent("com.adamrocker.android.simeji.ACTION_INTERCEPT")
            intent.putExtra("replace_key", "")
            mushLauncher.launch(intent)
        } catch (ex: ActivityNotFoundException) {
            logger.e(ex)
            Toast.makeText(this, R.string.write_view_no_mushroom_app, Toast.LENGTH_LONG).show()
        } catch (ex: NullPointerException) {
            logger.e(ex)
        }
    }

    private fun recreateFieldTable() {
        // フィールドテーブルを1件ずつクリアして、編集できる状態にする
        binding.fieldsTable.removeAllViewsInLayout()
        for (i in 0 until viewModel.fieldMax) {
            // 行レイアウトを追加
            layoutInflater.inflate(
                R.layout.activity_mky_profile_edit_profile_fields_table_row,
                binding.fieldsTable,
                true
            )
            // 追加した行レイアウトの各ビューをクリア
            val row = binding.fieldsTable.getChildAt(i)
            row as TableRow
            row.findViewById<TextView>(R.id.nameEditText).text = ""
            row.findViewById<TextView>(R.id.valueEditText).text = ""
        }
    }

    private fun renderFieldsTable() {
        // Nothing is rendered until both lists have a value; whichever arrives second triggers the
        // real render.
        val fieldNames = viewModel.fieldNames.value ?: return
        val fieldValues = viewModel.fieldValues.value ?: return

        // 項目数決定(大きいほうにあわせる)
        if (viewModel.fieldMax < fieldNames.size) {
            viewModel.fieldMax = fieldNames.size
        }
        if (viewModel.fieldMax < fieldValues.size) {
            viewModel.fieldMax = fieldValues.size
        }
        logger.dd("fieldMax[${viewModel.fieldMax}]")

        // フィールドテーブルを編集できる状態にする
        recreateFieldTable()

        for (i in 0 until viewModel.fieldMax) {
            // 追加した行レイアウトに改めて各項目の値を設定
            val row = binding.fieldsTable.getChildAt(i)
            row as TableRow
            row.findViewById<TextView>(R.id.nameEditText)
                .text = if (i < fieldNames.size) fieldNames[i] else ""
            row.findViewById<TextView>(R.id.valueEditText)
                .text = if (i < fieldValues.size) fieldValues[i] else ""
        }
    }

    /**
     * Registered as a property initializer, so registration happens during construction, before
     * the activity is started, as the Activity Result API requires.
     */
    private val userIconPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            if (activityResult.resultCode == RESULT_OK && activityResult.data != null) {
                val data = activityResult.data

                data ?: return@registerForActivityResult
                val uri = data.data ?: return@registerForActivityResult

                // 画像保存
                val tempImageFilename = "upload_temp_image_${System.currentTimeMillis()}.jpg"
                val saved = saveImageFromUri(uri, tempImageFilename)
                if (saved) {
                    val tempImagePath = StorageUtil.makeInternalDataFileFullPath(tempImageFilename)

                    // アップロード
                    saveAvatarOrBannerImage(tempImagePath, isAvatar = true)
                } else {
                    Toast.makeText(this, "画像の保存に失敗しました", Toast.LENGTH_SHORT).show()
                }
            }
        }

    private fun saveAvatarOrBannerImage(tempImagePath: String, isAvatar: Boolean) {
        // Runs on the main thread. The success toast appears only after the view model's suspend
        // call returns without throwing.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                viewModel.saveAvatarOrBannerImageAsync(tempImagePath, isAvatar)
                Toast.makeText(this@MkyProfileEditActivity, R.string.profile_edit_saved, Toast.LENGTH_SHORT).show()
            } catch (t: Throwable) {
                showCommonErrorMessageToastOrDialog(t)
            }
        }
    }

    private fun saveImageFromUri(uri: Uri, tempImageFilename: String): Boolean {
        // Width and height share the same uploadImageSize bound, so the image is fit within a
        // square. uploadImageQuality is passed to Bitmap.compress as the JPEG quality.
        val tpConfig = TPConfig(logger)
        val maxHeight = tpConfig.uploadImageSize
        val maxWidth = tpConfig.uploadImageSize
        val targetSize = tpConfig.uploadImageQuality

        val bitmap = try {
            ImageUtil.loadAndResizeImage(uri, maxWidth, maxHeight, this, null)
        } catch (e: OutOfMemoryError) {
            logger.w(e)
            MyAlertDialog.Builder(this)
                .setTitle(R.string.image_size_errror)
                .setMessage(R.string.too_large_image_size_to_attach)
                .setPositiveButton("OK") { p0, p1 -> }
                .show()
            return false
        }

        if (bitmap == null) {
            logger.e("bitmap is null")
            return false
        }

        try {
            // ファイル保存
            this.openFileOutput(tempImageFilename, Context.MODE_PRIVATE).use { tempImageFOS ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, targetSize, tempImageFOS)
                tempImageFOS.flush()
            }
            logger.dd("saved: $tempImageFilename")

            // ファイルを保存した
            return true
        } catch (e: FileNotFoundException) {
            logger.e(e)
            return false
        } catch (e: IOException) {
            logger.e(e)
            return false
        }
    }

    private fun saveProfile() {
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                // The view model reads the field values straight from the binding's views, so
                // whatever is on screen at tap time is what gets saved.
                val user = viewModel.saveProfileAsync(binding)
                logger.dd("updated user, displayName[${user.displayName}], description[${user.description}]")

                Toast.makeText(this@MkyProfileEditActivity, R.string.profile_edit_saved, Toast.LENGTH_SHORT).show()

                // finish activity for callback
                val resultIntent = Intent()
                // The result intent carries no extras; the caller learns only that the save
                // succeeded.
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            } catch (e: ProfileEditValidationException) {
                Toast.makeText(this@MkyProfileEditActivity, e.message, Toast.LENGTH_SHORT).show()
            } catch (t: Throwable) {
                showCommonErrorMessageToastOrDialog(t)
            }
        }
    }

    private val bannerPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            if (activityResult.resultCode == RESULT_OK && activityResult.data != null) {
                val data = activityResult.data

                data ?: return@registerForActivityResult
                val uri = data.data ?: return@registerForActivityResult

                // 画像保存
                val tempImageFilename = "upload_temp_image_${System.currentTimeMillis()}.jpg"
                val saved = saveImageFromUri(uri, tempImageFilename)
                if (saved) {
                    val tempImagePath = StorageUtil.makeInternalDataFileFullPath(tempImageFilename)

                    // アップロード
                    saveAvatarOrBannerImage(tempImagePath, isAvatar = false)
                } else {
                    Toast.makeText(this, "画像の保存に失敗しました", Toast.LENGTH_SHORT).show()
                }
            }
        }

    /**
     * Inserts the returned string into whichever EditText has focus, falling back to the
     * description field when the focus is not an EditText.
     */
    private val mushLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            if (activityResult.resultCode == RESULT_OK) {
                val data = activityResult.data
                val extras = data?.extras
                if (extras != null) {
                    val str = extras.getString("replace_key")
                    val editText = currentFocus as? EditText ?: binding.descriptionEdit
                    val selectionStart = editText.selectionStart
                    val selectionEnd = editText.selectionEnd
                    val editable = editText.text
                    // min and max normalise a backward selection: start 5, end 2 replaces range
                    // 2..5. With no selection, start equals end, so the text is inserted at the
                    // cursor.
                    editable.replace(
                        min(selectionStart, selectionEnd),
                        max(selectionStart, selectionEnd),
                        str!!, 0, str.length
                    )
                    lifecycleScope.launch {
                        // 少し待ってからキーボードを再表示する
                        delay(200L)
                        logger.dd("onActivityResult: showSoftInput")
                        SoftKeyboardUtil.showSoftKeyboard(this@MkyProfileEditActivity, editText)
                    }
                    val callEmojiPicker = extras.getBoolean("call_emoji_picker", false)
                    logger.dd("callEmojiPicker[$callEmojiPicker]")
                    // When the returned extras ask for it, the external input picker is chained
                    // immediately.
                    if (callEmojiPicker) {
                        openEmojiPicker()
                    }
                }
            }
        }

    /**
     * All observers are bound to this activity's lifecycle, so they stop when it is destroyed and
     * re-deliver the latest values after recreation.
     */
    private fun setViewModelEvents() {
        viewModel.userIconUrl.observe(this) { userIconUrl ->
            binding.usericonImageView.visibility = if (userIconUrl == null) View.INVISIBLE else View.VISIBLE
            if (userIconUrl == null) return@observe
            val url = userIconUrl
            logger.dd("set user image[$url]")
            val imageView = binding.usericonImageView
            imageView.load(url) {
                if (TPConfig.useRoundedThumbnail.value) {
                    transformations(CircleCropTransformation())
                }
            }
        }
        viewModel.bannerUrl.observe(this) { url ->
            logger.dd("set banner image[$url]")
            // An empty or null URL hides the button, but any banner already shown stays on screen.
            if (url.isNullOrEmpty()) {
                binding.bannerImageButton.visibility = View.GONE
            } else {
                binding.bannerImageButton.visibility = View.VISIBLE
                val request = ImageRequest.Builder(this)
                    .data(url)
                    .target(object : Target {
                        override fun onError(error: Drawable?) { }

                        override fun onStart(placeholder: Drawable?) { }

                        override fun onSuccess(result: Drawable) {
                            val dw = result.intrinsicWidth
                            val dh = result.intrinsicHeight
                            logger.dd("loaded banner image: url[$url], actual-size[$dw, $dh]")
                            binding.bannerImageView.setImageDrawable(result)
                        }
                    })
                    .build()
                Coil.imageLoader(request.context).enqueue(request)
            }
        }
        viewModel.screenName.observe(this) { screenName ->
            binding.screenNameText.text = if (screenName == null) {
                getString(R.string.profile_edit_screen_name_text_dummy)
            } else {
                "@$screenName"
            }
            // This is the only place in this class that enables the save button, and it runs on
            // any screenName emission, even a null one.
            binding.saveButton.isEnabled = true
        }
        viewModel.name.observe(this) { name ->
            binding.nameEdit.setText(name)
        }
        viewModel.description.observe(this) { description ->
            binding.descriptionEdit.setText(description)
        }

        // Names are only logged here; the table is rebuilt when values change, so names that
        // change after values are not rendered until the next values emission.
        viewModel.fieldNames.observe(this) { fieldNames ->
            logger.dd("fields.name: ${fieldNames.joinToString {it} }")
            // 最終的にはvalueの値を変更したときにまとめて行う
        }
        viewModel.fieldValues.observe(this) { fieldValues ->
            logger.dd("fields.value: ${fieldValues.joinToString {it} }")
            // テーブルを再構築する
            renderFieldsTable()
        }

        // ProgressDialog
        viewModel.progressDialogMessage.observe(this) { message ->
            if (message == null) {
                progressDialogSupport.close()
            } else {
                progressDialogSupport.showOrSetMessage(this, message)
            }
        }
    }

    /**
     * The banner button and the banner image both start the same chooser; the result is uploaded
     * as the banner, not the avatar.
     */
    private fun startPickBanner() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        val intentActivity = Intent.createChooser(intent, "get picture")
        bannerPickerLauncher.launch(intentActivity)
    }

    /**
     * Initialized during construction, so it exists before any progress observer fires, even
     * though it is declared last.
     */
    private val progressDialogSupport = ProgressDialogSupport()
}
