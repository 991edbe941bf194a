/*
 * Lets the user edit their Twitter profile: on first creation it fetches the current user, puts
 * each field into a view model, and LiveData observers fill the screen from there. Icon and banner
 * images follow one path: the picked image is resized and written as JPEG to a single private temp
 * file, and that file's path is then uploaded. The banner can also be removed by passing a null
 * path. Each network step runs in a coroutine on this activity's Job, shows a progress dialog, and
 * sends any Throwable to a common error display. A successful profile save finishes the screen
 * with RESULT_OK.
 */
package com.fennoria.profile_edit_tw

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.SavedStateViewModelFactory
import coil.load
import coil.transform.CircleCropTransformation
import com.fennoria.core_tw.getUrl
import com.fennoria.core_tw.util.TwProfileUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.TwitterTextUtil
import com.fennoria.domain.ProfileImage
import com.fennoria.profile_edit_tw.databinding.ActivityProfileEditBinding
import com.fennoria.public_resource.R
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
import jp.quasatro.util.StorageUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import java.io.FileNotFoundException
import java.io.IOException
import twitter4j.User

/**
 * Implements CoroutineScope, so every bare launch here inherits job + Main and is cancelled
 * together in onDestroy.
 */
class ProfileEditActivity : AppCompatActivity(), CoroutineScope {
    internal lateinit var binding: ActivityProfileEditBinding
    private val job = Job()
    /**
     * The Main dispatcher lets coroutine bodies touch views and LiveData directly. Blocking work
     * is moved off it explicitly, as in saveOrRemoveBannerImage.
     */
    override val coroutineContext = job + Dispatchers.Main
    private val sharedUtilProvider: SharedUtilProvider by inject()

    /**
     * The view model outlives configuration changes, which is why onCreate loads the profile only
     * when savedInstanceState is null.
     */
    private val viewModel by viewModels<ProfileEditActivityViewModel> {
        SavedStateViewModelFactory(application, this)
    }
    val logger = MyLogger("[ProfileEdit]: ")

    override fun onDestroy() {
        // Cancelling the Job stops pending loads and uploads, so they can't touch views after the
        // activity is gone.
        job.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Config and theme are applied before super.onCreate and before inflation, so the inflated
        // views use the chosen theme.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setThemeWithStatusBar(this, themeType = ThemeType.Default)

        super.onCreate(savedInstanceState)

        binding = ActivityProfileEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // This 2000 cap only limits raw typing. The real limit is 160, counted with
        // TwitterTextUtil and enforced when Save is pressed.
        EditTextUtil.setEditMaxLength(binding.descriptionEdit, 2000)
        binding.descriptionEdit.requestFocus()
        SharedUtil.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(binding.root).also {
            logger.dd { "fixed fallbackLineSpacing: $it" }
        }

        // UserIcon
        binding.usericonImageView.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }
            userIconPickerLauncher.launch(Intent.createChooser(intent, "get picture"))
        }

        // Banner
        binding.bannerImageView.setOnClickListener { showBannerImageMenu() }
        binding.bannerImageButton.setOnClickListener { showBannerImageMenu() }

        // Save
        binding.saveButton.setOnClickListener {
            val description = binding.descriptionEdit.text?.toString() ?: ""
            // Length is measured by TwitterTextUtil.getTweetLength, not String.length. Over 160, a
            // toast is shown and nothing is sent.
            if (TwitterTextUtil.getTweetLength(description) > 160) {
                Toast.makeText(this, "自己紹介は160文字以内で入力してください", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            saveProfile()
        }

        // 自己紹介
        binding.descriptionEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Every edit, including setText from the description observer, refreshes the
            // remaining-length counter.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                logger.dd { "description changed" }
                doUpdateDescriptionText()
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })

        setViewModelEvents()

        // After recreation the view model still holds the fields and its observers refill them, so
        // a second network load is skipped.
        if (savedInstanceState == null) {
            loadProfile()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun doUpdateDescriptionText() {
        val description = binding.descriptionEdit.text?.toString() ?: ""
        // Remaining count is 160 minus the weighted length. For example, a length of 150 shows
        // "[10]" and a length of 170 shows "[-10]".
        val length = 160 - TwitterTextUtil.getTweetLength(description)
        binding.descriptionText.text =
            getString(R.string.profile_edit_description_text) + " [" + length + "]"
    }

    private fun loadProfile() {
        launch(coroutineContext) {
            try {
                logger.dd { "ロード開始" }
                // The !! turns a null result into an exception, which the catch below reports like
                // any other failure.
                val user = CoroutineUtil.progressDialog(this@ProfileEditActivity, "Loading...") {
                    loadProfileUser(activity = this@ProfileEditActivity)
                }!!
                viewModel.screenName.value = user.screenName
                viewModel.name.value = user.name
                viewModel.description.value = TwProfileUtil.getDescriptionWithExpandedUrls(user)
                viewModel.location.value = user.location
                viewModel.url.value = user.urlEntity.expandedURL
                // Each assignment fires its observer in setViewModelEvents, which fills a text
                // field or loads an image.
                viewModel.userIconUrl.value =
                    ProfileImage.getUrl(user, ProfileImage.ThumbnailQuality.ORIGINAL)
                viewModel.bannerUrl.value = Twitter4JUtil.getProfileBannerURL(user)

            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@ProfileEditActivity, e)
            }
        }
    }

    /**
     * Registered as a property initializer, so it is set up during construction, before the
     * activity starts, as the Activity Result API requires.
     */
    private val userIconPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                // The upload starts only if the picked image was written to the temp file. A
                // cancelled pick or a failed write does nothing more.
                if (saveImageFromUri(result.data!!.data)) {
                    saveProfileImage(StorageUtil.makeInternalDataFileFullPath(TEMP_IMAGE_FILENAME))
                }
            }
        }

    private val bannerPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                if (saveImageFromUri(result.data!!.data)) {
                    saveOrRemoveBannerImage(StorageUtil.makeInternalDataFileFullPath(TEMP_IMAGE_FILENAME))
                }
            }
        }

    /**
     * Resizes the picked image to fit within uploadImageSize on both sides, then writes it as JPEG
     * at uploadImageQuality. Returns false on OutOfMemoryError (after showing a dialog), on a null
     * bitmap, or on a write error (logged only).
     */
    private fun saveImageFromUri(uri: Uri?): Boolean {
        val config = TPConfig(logger)
        val imageSize = config.uploadImageSize
        val imageQuality = config.uploadImageQuality

        val bitmap = try {
            ImageUtil.loadAndResizeImage(uri!!, imageSize, imageSize, this, null, logger)
        } catch (e: OutOfMemoryError) {
            logger.w(e)
            MyAlertDialog.Builder(this)
                .setTitle(R.string.image_size_errror)
                .setMessage(R.string.too_large_image_size_to_attach)
                .setPositiveButton("OK") { _, _ ->
                }
                .show()
            return false
        }

        if (bitmap == null) {
            logger.e("bitmap is null")
            return false
        }

        try {
            // MODE_PRIVATE replaces any earlier contents of the temp file. use closes the stream
            // even if compress throws.
            openFileOutput(TEMP_IMAGE_FILENAME, MODE_PRIVATE).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, out)

                // Cleanup
                out.flush()
            }
            return true
        } catch (e: FileNotFoundException) {
            logger.e(e)
        } catch (e: IOException) {
            logger.e(e)
        }
        return false
    }

    /**
     * The path comes from StorageUtil.makeInternalDataFileFullPath(TEMP_IMAGE_FILENAME). The
     * returned user supplies the new icon URL.
     */
    private fun saveProfileImage(tempImageFilePath: String?) {
        launch(coroutineContext) {
            try {
                logger.dd { "Save開始" }
                val user = CoroutineUtil.progressDialog(this@ProfileEditActivity, "Uploading...") {
                    updateProfileImageAndFetchUser(tempImageFilePath!!)
                }!!
                Toast.makeText(this@ProfileEditActivity, R.string.profile_edit_saved, Toast.LENGTH_SHORT)
                    .show()

                // Waits one second after the toast before switching the icon to the new URL.
                delay(1000)
                viewModel.userIconUrl.value = ProfileImage.getUrl(user, ProfileImage.ThumbnailQuality.ORIGINAL)
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@ProfileEditActivity, e)
            }
        }
    }

    private fun saveOrRemoveBannerImage(tempImageFilePath: String?) {
        launch(coroutineContext) {
            try {
                logger.dd { "Save開始[$tempImageFilePath]" }

                // A horizontal dialog with max 100 is passed into updateOrRemoveBanner so the
                // dialog can show progress. The finally block closes it on success, failure or
                // cancellation.
                val progressDialogSupport = ProgressDialogSupport()
                val user = try {
                    progressDialogSupport.showHorizontal(
                        this@ProfileEditActivity,
                        if (tempImageFilePath == null) "Removing..." else "Uploading...",
                        progressMax = 100
                    )

                    // The banner call runs on the IO dispatcher, and the resumed coroutine returns
                    // to Main for the toast and view model update.
                    withContext(Dispatchers.IO) {
                        updateOrRemoveBanner(tempImageFilePath, progressDialogSupport)
                    }!!
                } finally {
                    progressDialogSupport.close()
                }

                Toast.makeText(
                    this@ProfileEditActivity,
                    if (tempImageFilePath != null)
                        R.string.profile_banner_saved
                    else
                        R.string.profile_banner_removed,
                    Toast.LENGTH_LONG
                ).show()

                // If this URL is null, the observer sets the banner view to GONE, and
                // showBannerImageMenu then goes straight to the picker.
                viewModel.bannerUrl.value = Twitter4JUtil.getProfileBannerURL(user)

            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@ProfileEditActivity, e)
            }
        }
    }

    /**
     * updateProfileAndFetchUser takes no arguments and returns the updated user. On success the
     * screen finishes with RESULT_OK and an empty Intent. On error it stays open with the user's
     * edits intact.
     */
    private fun saveProfile() {
        launch(coroutineContext) {
            try {
                logger.dd { "Save開始" }
                val user: User = CoroutineUtil.progressDialog(this@ProfileEditActivity, "Sending...") {
                    updateProfileAndFetchUser()
                }!!
                logger.dd {
                    "updated user, " +
                            "name[${user.name}], url[${user.url}], location[${user.location}], description[${user.description}]"
                }
                Toast.makeText(this@ProfileEditActivity, R.string.profile_edit_saved, Toast.LENGTH_SHORT)
                    .show()

                // Return Result
                val intent = Intent()
                setResult(Activity.RESULT_OK, intent)
                finish()
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@ProfileEditActivity, e)
            }
        }
    }

    /**
     * All observers are bound to this activity's lifecycle, so they stop when it is destroyed.
     */
    private fun setViewModelEvents() {
        viewModel.userIconUrl.observe(this) {
            // The icon uses INVISIBLE, which keeps its layout space. The banner uses GONE, whose
            // visibility showBannerImageMenu reads as "no banner".
            binding.usericonImageView.visibility = if (it == null) View.INVISIBLE else View.VISIBLE
            if (it != null) {
                logger.d("set user image[$it]")
                binding.usericonImageView.load(it) {
                    // The rounded-thumbnail setting is read each time an icon URL arrives.
                    if (TPConfig.useRoundedThumbnail.value) {
                        transformations(CircleCropTransformation())
                    }
                }
            }
        }

        viewModel.bannerUrl.observe(this) {
            binding.bannerImageView.visibility = if (it == null) View.GONE else View.VISIBLE
            if (it != null) {
                logger.d("set banner image[$it]")
                // Loading uses a custom target that sets the drawable directly on the banner view.
                val imageRequest = coil.request.ImageRequest.Builder(this)
                    .data(it)
                    .target { drawable ->
                        binding.bannerImageView.setImageDrawable(drawable)
                    }
                    .build()
                coil.Coil.imageLoader(this).enqueue(imageRequest)
            }
        }

        viewModel.screenName.observe(this) {
            // A null screen name shows a placeholder string. Otherwise the name is shown prefixed
            // with "@".
            binding.screenNameText.text = if (it == null) {
                getString(R.string.profile_edit_screen_name_text_dummy)
            } else {
                "@$it"
            }
        }
        viewModel.name.observe(this) {
            binding.nameEdit.setText(it)
        }
        viewModel.description.observe(this) {
            // setText here also triggers the TextWatcher, so the counter is correct right after
            // loading.
            binding.descriptionEdit.setText(it)
        }
        viewModel.location.observe(this) {
            binding.locationEdit.setText(it)
        }
        viewModel.url.observe(this) {
            binding.urlEdit.setText(it)
        }
    }

    private fun showBannerImageMenu() {
        // Banner visibility is the only record of whether a banner exists. With none, the menu is
        // skipped and the picker opens directly.
        if (binding.bannerImageView.visibility == View.GONE) {
            // バナーが存在しない場合はそのまま設定に飛ばす
            startPickBanner()
        } else {
            // メニュー表示
            showBannerMenu()
        }
    }

    private fun showBannerMenu() {
        MyAlertDialog.Builder(this)
            .setTitle(R.string.banner_menu)
            .setPositiveButton(R.string.banner_change) { _, _ ->
                startPickBanner()
            }
            .setNeutralButton(R.string.banner_remove) { _, _ ->
                // Twitterからバナー消去
                saveOrRemoveBannerImage(null)
            }
            .setNegativeButton(com.fennoria.common.R.string.common_cancel, null)
            .show()
    }

    private fun startPickBanner() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }
        bannerPickerLauncher.launch(Intent.createChooser(intent, "get picture"))
    }

    companion object {
        /**
         * Both pickers share this one file, so a later pick overwrites the image from an earlier
         * one.
         */
        private const val TEMP_IMAGE_FILENAME: String = "upload_temp_image.jpg"
    }
}
