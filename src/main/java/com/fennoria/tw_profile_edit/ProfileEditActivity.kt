/*
 * Loads the default account's profile over the network and lets the user edit its name, URL,
 * location and description, replace the icon, and change or remove the banner. Every network
 * action is a coroutine on the activity's own scope, shown under a progress dialog, and its
 * results are written into view-model live data whose observers push them into the views. A picked
 * image is first shrunk and saved as a JPEG to one private temp file, and that file's path is then
 * passed to the icon or banner upload. The profile is fetched only on a fresh start, so after
 * recreation the screen relies on the view model's values.
 */
package com.fennoria.tw_profile_edit

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.SavedStateViewModelFactory

import coil.Coil
import coil.load
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

import com.fennoria.domain.AccountId
import com.fennoria.domain.ProfileImage
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.EditTextUtil
import com.fennoria.shared_core.util.ProfileUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.TwitterTextUtil
import com.fennoria.tw_profile_edit.databinding.ActivityProfileEditBinding

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.ImageUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import jp.quasatro.util.StorageUtil

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.android.ext.android.inject

class ProfileEditActivity : AppCompatActivity(), CoroutineScope {
    /**
     * Parent of every coroutine launched here; onDestroy cancels it, which stops pending network
     * work and the UI updates that follow it.
     */
    private val job = Job()
    /**
     * Main dispatcher, so code after each network block resumes on the UI thread and can touch
     * views and live data.
     */
    override val coroutineContext: CoroutineContext = job + Dispatchers.Main
    private lateinit var binding: ActivityProfileEditBinding
    private val sharedUtilProvider: SharedUtilProvider by inject()
    /**
     * The factory is given the application and this activity as the saved-state owner.
     */
    private val viewModel: ProfileEditActivityViewModel by viewModels {
        SavedStateViewModelFactory(application, this)
    }
    private val logger = MyLogger("[ProfileEdit]: ")
    /**
     * Registered as a property initializer, since result launchers must be registered before the
     * activity starts. Only an OK result that carries data is used, and the upload runs only if
     * the image was written to the temp file.
     */
    private val userIconPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK && result.data != null) {
                if (saveImageFromUri(result.data!!.data)) {
                    saveProfileImage(StorageUtil.makeInternalDataFileFullPath(TEMP_IMAGE_FILENAME))
                }
            }
        }

    /**
     * Same flow as the icon picker, but it uploads a banner. Both pickers share one temp file, so
     * each pick overwrites the last one.
     */
    private val bannerPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK && result.data != null) {
                if (saveImageFromUri(result.data!!.data)) {
                    saveOrRemoveBannerImage(StorageUtil.makeInternalDataFileFullPath(TEMP_IMAGE_FILENAME))
                }
            }
        }

    @SuppressLint("SetTextI18n")
    private fun doUpdateDescriptionText() {
        val description = binding.descriptionEdit.text?.toString() ?: ""
        // Counts down from 160 using the weighted tweet length. For example, a length of 150 shows
        // [10] and a length of 170 shows [-10].
        val count = 160 - TwitterTextUtil.getTweetLength(description)
        binding.descriptionText.text =
            getString(R.string.profile_edit_description_text) + " [$count]"
    }

    private fun loadProfile() {
        launch(coroutineContext) {
            try {
                logger.dd("ロード開始")
                // verifyCredentials returns the signed-in user, and the block's result becomes
                // user.
                val user = CoroutineUtil.progressDialog(
                    this@ProfileEditActivity,
                    "Loading..."
                ) {
                    CoroutineUtil.withNetworkContext {
                        Twitter4JUtil.getTwitterInstance(AccountId.DEFAULT).verifyCredentials()
                    }
                }
                // These assignments run on Main and set off the observers that fill the header and
                // the edit fields.
                viewModel.screenName.value = user.screenName
                viewModel.name.value = user.name
                viewModel.description.value = ProfileUtil.getDescriptionWithExpandedUrls(user)
                viewModel.location.value = user.location
                viewModel.url.value = user.urlEntity.expandedURL
                viewModel.userIconUrl.value = ProfileImage.getUrl(user, ProfileImage.ThumbnailQuality.ORIGINAL)
                viewModel.bannerUrl.value = TPConfig.getProfileBannerURL(user)
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(
                    this@ProfileEditActivity,
                    e
                )
            }
        }
    }

    /**
     * Returns true only when a bitmap was decoded and written out. The image is scaled to fit the
     * configured size in both dimensions. An OutOfMemoryError shows a dialog, while a null bitmap
     * or a file error is only logged; all three return false.
     */
    private fun saveImageFromUri(uri: Uri?): Boolean {
        val config = TPConfig(logger)
        val maxImageSize = config.uploadImageSize
        val maxImageQuality = config.uploadImageQuality

        // 画像を読み込んで縮小する
        val bitmap: Bitmap?
        try {
            bitmap = ImageUtil.loadAndResizeImage(uri!!, maxImageSize, maxImageSize, this, null)
        } catch (e: OutOfMemoryError) {
            logger.w(e)
            MyAlertDialog.Builder(this@ProfileEditActivity)
                .setTitle(R.string.image_size_errror)
                .setMessage(R.string.too_large_image_size_to_attach)
                .setPositiveButton("OK") { _, _ ->
                }
                .show()
            return false
        }

        // 保存
        if (bitmap != null) {
            try {
                // MODE_PRIVATE replaces any earlier temp file, and use closes the stream even when
                // compress or flush throws.
                openFileOutput(TEMP_IMAGE_FILENAME, MODE_PRIVATE).use { os ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, maxImageQuality, os)
                    os.flush()
                }
                return true
            } catch (e: FileNotFoundException) {
                logger.e(e)
            } catch (e: IOException) {
                logger.e(e)
            }
        } else {
            logger.e("bitmap is null")
        }
        return false
    }

    /**
     * A null path removes the banner and any other path uploads that file. The horizontal dialog
     * runs from 0 to 100.
     */
    private fun saveOrRemoveBannerImage(imageFilePath: String?) {
        launch(coroutineContext) {
            try {
                logger.dd("Save開始[$imageFilePath]")

                val progressSupport = ProgressDialogSupport()
                // The inner finally closes the dialog whether the calls succeed or fail. A failure
                // then reaches the outer catch, which reports it.
                val user = try {
                    progressSupport.showHorizontal(
                        this@ProfileEditActivity,
                        if (imageFilePath == null) "Removing..." else "Uploading...",
                        100
                    )

                    // The Twitter4J calls block, so they run on IO. Each progress update hops back
                    // to Main because the dialog is a view.
                    withContext(Dispatchers.IO) {
                        val twitter =
                            Twitter4JUtil.getTwitterInstance(AccountId.DEFAULT)
                        try {
                            if (imageFilePath != null) {
                                twitter.updateProfileBanner(File(imageFilePath))
                            } else {
                                twitter.removeProfileBanner()
                            }

                            // 進捗状況
                            withContext(Dispatchers.Main) { progressSupport.setProgress(50) }
                            // After the request the bar goes to 50, then to 80 after two seconds,
                            // and to 100 in the finally block, even on failure.
                            delay(2000)
                            // 進捗状況
                            withContext(Dispatchers.Main) { progressSupport.setProgress(80) }

                            // Re-reads the user after the change; its value is returned from
                            // withContext and becomes user, which supplies the new banner URL.
                            twitter.verifyCredentials()
                        } finally {
                            // 進捗状況
                            withContext(Dispatchers.Main) { progressSupport.setProgress(100) }
                        }
                    }
                } finally {
                    progressSupport.close()
                }

                Toast.makeText(
                    this@ProfileEditActivity,
                    if (imageFilePath != null) R.string.profile_banner_saved else R.string.profile_banner_removed,
                    Toast.LENGTH_LONG
                ).show()
                // Setting this reruns the banner observer, which shows the banner view or sets it
                // to GONE depending on whether the URL is null.
                viewModel.bannerUrl.value = TPConfig.getProfileBannerURL(user)
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(
                    this@ProfileEditActivity,
                    e
                )
            }
        }
    }

    /**
     * Sends the current text of all four fields at once. On success the caller gets RESULT_OK and
     * the activity closes; on failure the error is shown and the screen stays open for another
     * try.
     */
    private fun saveProfile() {
        launch(coroutineContext) {
            try {
                logger.dd("Save開始")

                val updated = CoroutineUtil.progressDialog(
                    this@ProfileEditActivity,
                    "Sending..."
                ) {
                    CoroutineUtil.withNetworkContext {
                        val twitter =
                            Twitter4JUtil.getTwitterInstance(AccountId.DEFAULT)
                        twitter.updateProfile(
                            binding.nameEdit.text.toString(),
                            binding.urlEdit.text.toString(),
                            binding.locationEdit.text.toString(),
                            binding.descriptionEdit.text.toString()
                        )
                    }
                }
                logger.dd("updated user, name[" + updated.name + "], url[" + updated.url + "], location[" + updated.location + "], description[" + updated.description + "]")
                Toast.makeText(
                    this@ProfileEditActivity,
                    R.string.profile_edit_saved,
                    Toast.LENGTH_SHORT
                ).show()

                // The intent is empty, so the caller receives only the result code.
                val intent = Intent()
                setResult(RESULT_OK, intent)
                finish()
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(
                    this@ProfileEditActivity,
                    e
                )
            }
        }
    }

    /**
     * Uploads the temp JPEG as the profile icon. updateProfileImage returns the updated user.
     */
    private fun saveProfileImage(tempImagePath: String) {
        launch(coroutineContext) {
            try {
                logger.dd("Save開始")

                val updated = CoroutineUtil.progressDialog(
                    this@ProfileEditActivity,
                    "Uploading..."
                ) {
                    CoroutineUtil.withNetworkContext {
                        val twitter =
                            Twitter4JUtil.getTwitterInstance(AccountId.DEFAULT)
                        twitter.updateProfileImage(File(tempImagePath))
                    }
                }

                Toast.makeText(
                    this@ProfileEditActivity,
                    R.string.profile_edit_saved,
                    Toast.LENGTH_SHORT
                ).show()

                // 1 秒待ってからアイコン URL を反映する
                delay(1000)

                // The new icon URL is read at original quality from the user returned by the
                // upload.
                viewModel.userIconUrl.value = ProfileImage.getUrl(updated, ProfileImage.ThumbnailQuality.ORIGINAL)
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(
                    this@ProfileEditActivity,
                    e
                )
            }
        }
    }

    /**
     * Observers are bound to this activity's lifecycle and receive the current value again after
     * recreation.
     */
    private fun setViewModelEvents() {
        // A missing icon hides the view with INVISIBLE, which keeps its layout space.
        viewModel.userIconUrl.observe(this) { userIconUrl ->
            binding.usericonImageView.visibility = if (userIconUrl != null) View.VISIBLE else View.INVISIBLE

            userIconUrl ?: return@observe
            logger.d("set user image[${userIconUrl}]")
            binding.usericonImageView.load(userIconUrl) {
                // The rounded-thumbnail setting is read each time an icon loads.
                if (TPConfig.useRoundedThumbnail.value) {
                    transformations(CircleCropTransformation())
                }
            }
        }

        // A missing banner uses GONE, which collapses the view. showBannerImageMenu reads that
        // state to decide whether a banner exists.
        viewModel.bannerUrl.observe(this) { bannerUrl ->
            binding.bannerImageView.visibility = if (bannerUrl != null) View.VISIBLE else View.GONE

            bannerUrl ?: return@observe
            logger.d("set banner image[${bannerUrl}]")
            // Uses a custom target instead of load() so the drawable's intrinsic size can be
            // logged before it is set on the view.
            val request = ImageRequest.Builder(this)
                .data(bannerUrl)
                .target { result ->
                    val width = result.intrinsicWidth
                    val height = result.intrinsicHeight
                    logger.d("loaded banner image: url[$bannerUrl], actual-size[$width, $height]")
                    binding.bannerImageView.setImageDrawable(result)
                }
                .build()
            Coil.imageLoader(request.context).enqueue(request)
        }

        viewModel.screenName.observe(this) { screenName ->
            binding.screenNameText.text = if (screenName == null) {
                getString(R.string.profile_edit_screen_name_text_dummy)
            } else {
                "@$screenName"
            }
        }

        viewModel.name.observe(this) { name ->
            binding.nameEdit.setText(name)
        }

        // setText fires the description TextWatcher, so the remaining-count label also updates
        // when the profile loads.
        viewModel.description.observe(this) { description ->
            binding.descriptionEdit.setText(description)
        }

        viewModel.location.observe(this) { location ->
            binding.locationEdit.setText(location)
        }

        viewModel.url.observe(this) { url ->
            binding.urlEdit.setText(url)
        }
    }

    private fun showBannerImageMenu() {
        // GONE means the observer found no banner URL, so there is nothing to remove and the
        // picker opens directly.
        if (binding.bannerImageView.visibility == View.GONE) {
            startPickBanner()
        } else {
            showBannerMenu()
        }
    }

    /**
     * Change opens the picker, Remove passes null to drop the banner, and Cancel does nothing.
     */
    private fun showBannerMenu() {
        MyAlertDialog.Builder(this)
            .setTitle(R.string.banner_menu)
            .setPositiveButton(R.string.banner_change) { _, _ ->
                startPickBanner()
            }
            .setNeutralButton(R.string.banner_remove) { _, _ ->
                saveOrRemoveBannerImage(null)
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun startPickBanner() {
        // Asks for any image type through a system chooser. The result arrives in
        // bannerPickerLauncher.
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.type = "image/*"
        bannerPickerLauncher.launch(Intent.createChooser(i, "get picture"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Config and theme are applied before super.onCreate and inflation, so the inflated views
        // use the theme.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setTheme(this, ThemeType.Default)
        super.onCreate(savedInstanceState)

        binding = ActivityProfileEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 自己紹介は上限だけ設定しておき、160文字以内でなければ保存しないようにしておく
        EditTextUtil.setEditMaxLength(binding.descriptionEdit, 2000)
        // The description field gets focus when the screen opens.
        binding.descriptionEdit.requestFocus()

        val fixedLineSpacing =
            SharedUtil.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(binding.root)
        logger.dd("fixed fallbackLineSpacing: $fixedLineSpacing")

        // Opens the image chooser, and the result goes to userIconPickerLauncher for upload.
        binding.usericonImageView.setOnClickListener {
            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.type = "image/*"
            userIconPickerLauncher.launch(Intent.createChooser(i, "get picture"))
        }

        binding.bannerImageView.setOnClickListener { showBannerImageMenu() }
        // The button and the banner image lead to the same menu.
        binding.bannerImageButton.setOnClickListener { showBannerImageMenu() }

        // The 2000-character cap only limits typing; this check blocks a save above 160 weighted
        // characters. For example, 161 shows the toast and 160 saves.
        binding.saveButton.setOnClickListener {
            val description = "${binding.descriptionEdit.text}"
            val count = TwitterTextUtil.getTweetLength(description)
            if (count > 160) {
                Toast.makeText(this, "自己紹介は160文字以内で入力してください", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            saveProfile()
        }

        // Only onTextChanged has work to do, and it refreshes the remaining-count label.
        binding.descriptionEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                logger.dd("description changed")
                doUpdateDescriptionText()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // Observers are set after the TextWatcher, so descriptions filled in from the view model
        // also update the counter.
        setViewModelEvents()

        // savedInstanceState is null only on a fresh start, so the profile is not fetched again
        // after recreation.
        if (savedInstanceState == null) {
            loadProfile()
        }
    }

    override fun onDestroy() {
        // Cancelling the parent job stops all coroutines launched from this activity.
        job.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * One fixed name is shared by the icon and banner flows, and each new pick overwrites the
         * file.
         */
        private const val TEMP_IMAGE_FILENAME = "upload_temp_image.jpg"
    }
}
