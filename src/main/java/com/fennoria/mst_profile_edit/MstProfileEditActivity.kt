/*
 * Lets the user edit their profile on a Mastodon instance: avatar, banner, display name,
 * description and a table of custom name/value fields. onCreate binds the views and has the
 * ViewModel read the launch intent, closing at once if it cannot. After the screen starts, the
 * instance info sets how many field rows to build; then the profile is fetched, or on recreation
 * the retained data is drawn again. The ViewModel holds the data in LiveData, and the observers in
 * setViewModelEvents copy it into the views. Picked images are resized and written as JPEG to
 * private storage before the ViewModel uploads them. Saving hands the binding to the ViewModel and
 * closes the screen with RESULT_OK on success.
 */
package com.fennoria.mst_profile_edit

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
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
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.mst_profile_edit.R
import com.fennoria.mst_profile_edit.databinding.ActivityMstProfileEditBinding
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.loadMstInstanceInfoAsyncOrNull
import com.fennoria.shared_core.MstInstanceCompatChecker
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

/**
 * Keeps only view-side state here; profile data, the field count and the progress message live in
 * the ViewModel, so they outlive a configuration change.
 */
class MstProfileEditActivity : AppCompatActivity() {

    private val logger = MyLogger("[MstProfileEdit]: ")
    private val progressDialogSupport = ProgressDialogSupport()

    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * Activity Result API requires; the avatar and banner launchers differ only in the isAvatar
     * flag they pass on.
     */
    private val userIconPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK && result.data != null) {
            // A RESULT_OK result can still carry no URI; in that case nothing is saved and no
            // message is shown.
            val uri = result.data?.data ?: return@registerForActivityResult

            // [upload_temp_image_%ld]という一時ファイル名を作る
            val tempImagePath = "upload_temp_image_" + System.currentTimeMillis() + ".jpg"

            // saveImageFromUri writes under the bare name through openFileOutput, and the full
            // path from StorageUtil is what the upload receives; a clock value of 12345 gives
            // upload_temp_image_12345.jpg.
            when (saveImageFromUri(uri, tempImagePath)) {
                true -> {
                    val tempImageFullPath = StorageUtil.makeInternalDataFileFullPath(tempImagePath)
                    saveAvatarOrBannerImage(tempImageFullPath, true)
                }
                false -> {
                    Toast.makeText(this, "画像の保存に失敗しました", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Same flow as the avatar launcher, but passes false so the ViewModel treats the file as the
     * banner.
     */
    private val bannerPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK && result.data != null) {
            val uri = result.data?.data ?: return@registerForActivityResult

            // [upload_temp_image_%ld]という一時ファイル名を作る
            val tempImagePath = "upload_temp_image_" + System.currentTimeMillis() + ".jpg"

            when (saveImageFromUri(uri, tempImagePath)) {
                true -> {
                    val tempImageFullPath = StorageUtil.makeInternalDataFileFullPath(tempImagePath)
                    saveAvatarOrBannerImage(tempImageFullPath, false)
                }
                false -> {
                    Toast.makeText(this, "画像の保存に失敗しました", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Waits for the ViewModel's upload inside a main-thread coroutine, so the "saved" toast
     * appears only after it returns; any thrown error goes to the shared error toast or dialog
     * instead.
     */
    private fun saveAvatarOrBannerImage(tempImagePath: String, isAvatar: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                viewModel.saveAvatarOrBannerImageAsync(tempImagePath, isAvatar)
                Toast.makeText(this@MstProfileEditActivity, com.fennoria.mst_profile_edit.R.string.profile_edit_saved, Toast.LENGTH_SHORT).show()
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@MstProfileEditActivity, e)
            }
        }
    }

    /**
     * Counts with TwitterTextUtil's weighted length rather than String.length, so the number shown
     * matches the 160 check on save; a count of 42 displays as the label followed by " [42]".
     */
    @SuppressLint("SetTextI18n")
    private fun doUpdateDescriptionText() {
        val text = binding.descriptionEdit.text?.toString() ?: ""
        val length = TwitterTextUtil.getTweetLength(text)

        // 文字数を表示
        val descriptionText =
           getString(R.string.profile_edit_description_text) + " [$length]"
        binding.descriptionText.text = descriptionText
    }

    /**
     * Returns true only when the resized bitmap has been written to the file; an out-of-memory
     * error (after a dialog), a null bitmap or a file error all return false, and the caller then
     * shows a toast.
     */
    private fun saveImageFromUri(uri: Uri, tmpImageFileName: String): Boolean {

        val config = TPConfig(logger)
        // The same configured size is passed for width and height, so the image is bounded by a
        // square of that side.
        val uploadImageSize = config.getUploadImageSize()
        val uploadImageQuality = config.getUploadImageQuality()

        // The try yields the bitmap; the out-of-memory branch returns from the whole function, so
        // the null check after it handles only a loader that returned null.
        val bmp = try {
            ImageUtil.loadAndResizeImage(
                uri, uploadImageSize, uploadImageSize, this, null
            )
        } catch (e: OutOfMemoryError) {
            logger.w(e)
            MyAlertDialog.Builder(this)
                .setTitle(R.string.image_size_errror)
                .setMessage(R.string.too_large_image_size_to_attach)
                .setPositiveButton("OK") { _, _ -> }
                .show()
            return false
        } ?: run {
            logger.e("bitmap is null")
            return false
        }

        try {
            // use closes the stream even when compress or flush throws; MODE_PRIVATE replaces any
            // existing file with this name.
            openFileOutput(tmpImageFileName, MODE_PRIVATE).use { fos ->
                bmp.compress(Bitmap.CompressFormat.JPEG, uploadImageQuality, fos)
                fos.flush()
            }
            logger.dd("saved: $tmpImageFileName")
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
     * The ViewModel reads the values straight from the views; if that throws, the screen stays
     * open.
     */
    private fun saveProfile() {
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val user = viewModel.saveProfileAsync(binding)
                logger.dd("updated user, displayName[${user.displayName}], description[${user.note}]")

                Toast.makeText(this@MstProfileEditActivity, com.fennoria.mst_profile_edit.R.string.profile_edit_saved, Toast.LENGTH_SHORT).show()

                // 画面を閉じる
                val intent = Intent()
                // The result intent is empty; RESULT_OK alone tells the caller that the profile
                // changed.
                setResult(RESULT_OK, intent)
                finish()
            } catch (e: ProfileEditValidationException) {
                // Validation failures show only the exception's own message, with no error dialog.
                Toast.makeText(this@MstProfileEditActivity, e.message, Toast.LENGTH_SHORT).show()
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@MstProfileEditActivity, e)
            }
        }
    }

    /**
     * Assigned in onCreate before any listener or observer is set, all of which use it.
     */
    private lateinit var binding: ActivityMstProfileEditBinding

    /**
     * SavedStateViewModelFactory lets the ViewModel take a SavedStateHandle, so its data outlives
     * a configuration change.
     */
    private val viewModel: MstProfileEditActivityViewModel by viewModels {
        SavedStateViewModelFactory(application, this)
    }

    /**
     * The config and theme are set before super.onCreate so the theme is in force before any view
     * is inflated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setTheme(this, ThemeType.Default)
        super.onCreate(savedInstanceState)

        binding = ActivityMstProfileEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // When the intent lacks what the ViewModel needs, the activity ends before any listener,
        // observer or load is set up.
        if (!viewModel.loadIntent(intent)) {
            Toast.makeText(this, "need intent", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // 入力文字数制限
        EditTextUtil.setEditMaxLength(binding.descriptionEdit, 2000)

        binding.descriptionEdit.requestFocus()

        // Returns the number of text views it adjusted, which is only logged.
        val fixCount = SharedUtil.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(binding.root)
        logger.dd("fixed fallbackLineSpacing: $fixCount")

        // プロフィール画像をタップしたら選択
        binding.usericonImageView.setOnClickListener {
            // 画像を取得
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            // The chooser lets the user pick which app supplies the image; the result goes to
            // userIconPickerLauncher.
            userIconPickerLauncher.launch(Intent.createChooser(intent, "get picture"))
        }

        // バナーをタップしたら選択
        binding.bannerImageView.setOnClickListener {
            startPickBanner()
        }

        binding.bannerImageButton.setOnClickListener {
            startPickBanner()
        }

        // 保存ボタン
        binding.saveButton.setOnClickListener {
            val description = binding.descriptionEdit.text.toString()
            // The editor accepts up to 2000 characters, but saving is refused above a weighted
            // length of 160; a description of length 161 shows this toast and sends nothing.
            if (TwitterTextUtil.getTweetLength(description) > 160) {
                Toast.makeText(this, "自己紹介は160文字以内で入力してください", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            saveProfile()
        }
        // Puts the default-coloured check icon at the start of the save button.
        binding.saveButton.setCompoundDrawablesWithIntrinsicBounds(
            TPIcons.checkIconWithDefaultColor.toDrawable(this), null, null, null)

        // 絵文字ボタンタップ
        binding.emojiPickerButton.setOnClickListener {
            // Opens the instance's custom emoji picker; what it returns is inserted by
            // mushLauncher.
            openCustomEmojiPicker()
        }

        // 文字数表示の更新用イベントリスナ
        binding.descriptionEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}

            // Fires for every change, including setText from the note observer, so the counter
            // label also updates once the profile has loaded.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                logger.dd("description changed")

                doUpdateDescriptionText()
            }
        })

        // set ViewModel events
        setViewModelEvents()

        // load
        lifecycleScope.launchWhenStarted {
            // Runs only once the activity has started; the instance info load suspends there
            // before any field row exists.
            val accountIdWIN = viewModel.accountIdWIN
            // The OrNull loader can yield null, and the checker is built from it either way to get
            // the field count.
            val instance = accountIdWIN.instanceName.loadMstInstanceInfoAsyncOrNull(logger, false)
            val compatChecker = MstInstanceCompatChecker(logger, instance)
            viewModel.fieldMax = compatChecker.accountMaxProfileFields
            logger.dd("fieldMax[${viewModel.fieldMax}]")
            // The table is first rebuilt as fieldMax empty rows, so the rows exist before any
            // names or values are filled in.
            recreateFieldTable()
            // The profile is fetched only on first creation. After recreation the ViewModel still
            // holds the data; its observers refill the views, and the field rows are refilled here.
            if (savedInstanceState == null) {
                // A first start asks the ViewModel to fetch the profile; after recreation the
                // retained lists are drawn into the new rows instead.
                loadProfileAsync()
            } else {
                renderFieldsTable()
            }
        }
    }

    /**
     * Shared by the banner image and its button so both open the same picker.
     */
    private fun startPickBanner() {
        // 画像を取得
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        bannerPickerLauncher.launch(Intent.createChooser(intent, "get picture"))
    }

    /**
     * Koin resolves these lazily on first access; sharedUtilProvider is first used at the top of
     * onCreate.
     */
    private val activityProvider: ActivityProvider by inject()
    private val sharedUtilProvider: SharedUtilProvider by inject()
    /**
     * Only a NullPointerException is caught, and it is logged with no message to the user.
     */
    private fun openCustomEmojiPicker() {
        try {
            val instanceName = viewModel.accountIdWIN.instanceName
            val intent = activityProvider.createCustomEmojiPickerActivityIntent(
                this, instanceName, ServiceType.Mastodon
            )
            mushLauncher.launch(intent)
        } catch (e: NullPointerException) {
            logger.e(e)
        }
    }

    /**
     * Sends an empty replace_key, so the returned text is inserted without replacing anything; a
     * missing handler app shows a toast. It is only called when a picker result asks for it.
     */
    private fun openEmojiPicker() {
        try {
            val intent = Intent("com.adamrocker.android.simeji.ACTION_INTERCEPT")
            intent.putExtra("replace_key", "")
            mushLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            logger.e(e)
            Toast.makeText(this, R.string.write_view_no_mushroom_app, Toast.LENGTH_LONG).show()
        } catch (e: NullPointerException) {
            logger.e(e)
        }
    }

    // 絵文字ピッカーから選択されたテキストを受け取るランチャ
    private val mushLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // A result with no data or no extras is dropped without any message.
            val intent = result.data
            if (intent != null) {
                val bundle = intent.extras
                if (bundle != null) {
                    // リプレースするテキストが取れる
                    val text = bundle.getString("replace_key")!!

                    // EditText に反映
                    val focusView = currentFocus
                    // The text goes into whichever EditText has focus (name, description or a
                    // field row), falling back to the description.
                    val editText = if (focusView is EditText) {
                        focusView
                    } else {
                        binding.descriptionEdit
                    }
                    // The selection ends may be reversed, and min/max puts them in order; start 5
                    // and end 2 replaces range 2..5, while a bare cursor at 3 gives an empty range
                    // and just inserts.
                    val start = editText.selectionStart
                    val end = editText.selectionEnd
                    editText.text.replace(
                        Math.min(start, end),
                        Math.max(start, end),
                        text, 0, text.length
                    )

                    // 再度フォーカスして表示
                    lifecycleScope.launch {
                        // Runs in lifecycleScope, so the delayed keyboard request is dropped if
                        // the activity is destroyed during the 200 ms wait.
                        delay(200)
                        logger.dd("onActivityResult: showSoftInput")
                        SoftKeyboardUtil.showSoftKeyboard(this@MstProfileEditActivity, editText)
                    }

                    // 【絵文字】ボタンから絵文字一覧を開かれていたら、選択後に再度開く
                    val callEmojiPicker = bundle.getBoolean("call_emoji_picker", false)
                    logger.dd("callEmojiPicker[$callEmojiPicker]")
                    // Set by a picker that wants to be reopened after each choice, so the user can
                    // insert several emoji in turn.
                    if (callEmojiPicker) {
                        openEmojiPicker()
                    }
                }
            }
        }
    }

    /**
     * Clears the table and then inflates rows with attachToRoot true, so row i is always child i
     * and getChildAt(i) finds it; a fieldMax of 0 leaves the table empty.
     */
    private fun recreateFieldTable() {
        binding.fieldsTable.removeAllViewsInLayout()
        for (i in 0 until viewModel.fieldMax) {
            layoutInflater.inflate(R.layout.activity_mst_profile_edit_profile_fields_table_row, binding.fieldsTable, true)
            val row = binding.fieldsTable.getChildAt(i) as TableRow
            row.findViewById<TextView>(R.id.nameEditText).let { nameView ->
                nameView.text = ""
            }
            row.findViewById<TextView>(R.id.valueEditText).let { valueView ->
                valueView.text = ""
            }
        }
    }

    /**
     * Returns without drawing if either list is still null; fieldMax only grows here, never
     * shrinks.
     */
    private fun renderFieldsTable() {
        val names = viewModel.fieldNames.value ?: return
        val values = viewModel.fieldValues.value ?: return
        // Grows the row count to fit the longer list: with fieldMax 4 and two names and two
        // values, rows 2 and 3 stay blank; with five names, five rows are built.
        if (viewModel.fieldMax < names.size) {
            viewModel.fieldMax = names.size
        }
        if (viewModel.fieldMax < values.size) {
            viewModel.fieldMax = values.size
        }
        logger.dd("fieldMax[${viewModel.fieldMax}]")
        recreateFieldTable()
        for (i in 0 until viewModel.fieldMax) {
            val row = binding.fieldsTable.getChildAt(i) as TableRow
            row.findViewById<TextView>(R.id.nameEditText).let { nameView ->
                nameView.text = if (i < names.size) names[i] else ""
            }
            row.findViewById<TextView>(R.id.valueEditText).let { valueView ->
                valueView.text = if (i < values.size) values[i] else ""
            }
        }
    }

    /**
     * The observers are tied to this activity's lifecycle and are set before the load in onCreate,
     * so loaded values reach the views.
     */
    private fun setViewModelEvents() {
        // set user image
        viewModel.userIconUrl.observe(this) { url ->
            with(binding.usericonImageView) {
                // INVISIBLE rather than GONE keeps the avatar's space in the layout while no URL
                // is known.
                visibility = if (url != null) View.VISIBLE else View.INVISIBLE
                if (url != null) {
                    // show user image
                    logger.dd("set user image[$url]")
                    context.let { ctx ->
                        val loader = coil.Coil.imageLoader(ctx)
                        val request = ImageRequest.Builder(ctx)
                            .data(url)
                            .target(this)
                        // The circle crop is applied only when rounded thumbnails are turned on in
                        // the config.
                        if (TPConfig.useRoundedThumbnail.value) {
                            request.transformations(CircleCropTransformation())
                        }
                        loader.enqueue(request.build())
                    }
                }
            }
        }

        // set banner image
        viewModel.bannerUrl.observe(this) { url ->
            logger.dd("set banner image[$url]")
            // A null or empty URL hides the button, but it does not clear a banner already drawn.
            if (!url.isNullOrEmpty()) {
                binding.bannerImageButton.visibility = View.VISIBLE

                // A custom target is used so the loaded size can be logged before the drawable is
                // set.
                val request = ImageRequest.Builder(this)
                    .data(url)
                    .target(
                        onStart = {},
                        onError = {},
                        onSuccess = { drawable ->
                            val w = drawable.intrinsicWidth
                            val h = drawable.intrinsicHeight
                            logger.dd("loaded banner image: url[$url], actual-size[$w, $h]")
                            binding.bannerImageView.setImageDrawable(drawable)
                        }
                    ).build()
                // request.context is this activity, so the app-wide Coil loader for it runs the
                // request.
                Coil.imageLoader(request.context).enqueue(request)
            } else {
                binding.bannerImageButton.visibility = View.GONE
            }
        }

        // set screen name
        viewModel.screenName.observe(this) { screenName ->
            binding.screenNameText.text = if (screenName != null) {
                "@$screenName"
            } else {
                // With no screen name, a placeholder string is shown instead of an "@" handle.
                com.fennoria.mst_profile_edit.R.string.profile_edit_screen_name_text_dummy.let { getString(it) }
            }
        }

        // set name
        viewModel.name.observe(this) { name ->
            binding.nameEdit.setText(name)
        }

        // set note
        viewModel.note.observe(this) { note ->
            binding.descriptionEdit.setText(note)
        }

        // set profile-fields
        viewModel.fieldNames.observe(this) { fields ->
            logger.dd("fields.name: " + fields.joinToString { it })
        }
        // Only a values update redraws the table; renderFieldsTable reads the names list as it
        // stands at that moment.
        viewModel.fieldValues.observe(this) { fields ->
            logger.dd("fields.value: " + fields.joinToString { it })
            renderFieldsTable()
        }

        // progress modal
        viewModel.progressDialogMessage.observe(this) { message ->
            if (message != null) {
                // A non-null message opens the progress dialog or updates its text; null closes
                // it.
                progressDialogSupport.showOrSetMessage(this, message)
            } else {
                progressDialogSupport.close()
            }
        }
    }

    /**
     * Only errors thrown while starting the ViewModel's load are caught here; its results arrive
     * through the LiveData observers.
     */
    private fun loadProfileAsync() {
        try {
            viewModel.loadProfileAsync()
        } catch (e: Throwable) {
            CoroutineUtil.showCommonErrorMessageToastOrDialog(this, e)
        }
    }
}
