/*
 * Lets the signed-in Twitter user view and edit their profile. On first creation it loads the user
 * under a progress dialog and puts each field into LiveData on the view model, and observers copy
 * those values into the edit boxes and load the icon and banner images. Picking an icon or banner
 * goes through the system content chooser: the image is resized, written as a JPEG to one private
 * temp file, and that file's full path is handed to the upload. Saving first checks the
 * description length, then sends the profile and finishes with RESULT_OK. All work runs in
 * coroutines on the main dispatcher under one job, which onDestroy cancels.
 */
package com.fennoria.profile_edit_tw

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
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
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateViewModelFactory
import coil.imageLoader
import coil.load
import coil.request.ImageRequest
import com.fennoria.common.R as CommonResourceR
import com.fennoria.core_tw.getUrl
import com.fennoria.core_tw.util.TwProfileUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.TwitterTextUtil
import com.fennoria.domain.ProfileImage
import com.fennoria.profile_edit_tw.databinding.ActivityProfileEditBinding
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.EditTextUtil
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.ImageUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StorageUtil
import org.koin.android.ext.android.inject
import twitter4j.User
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("SameParameterValue")
class TwProfileEditActivity : AppCompatActivity(), CoroutineScope {
    companion object {
        /**
         * The icon and banner pickers share this one name: saveImageFromUri writes the file with
         * it, and the upload path is built from the same name through StorageUtil.
         */
        private const val TEMP_IMAGE_FILENAME = "upload_temp_image.jpg"
    }

    private val job = Job()
    /**
     * Every launch in this activity starts on the main thread under job. Calls that must stay off
     * the main thread have to switch dispatcher themselves, as the banner upload does with
     * Dispatchers.IO.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    private val sharedUtilProvider: SharedUtilProvider by inject()
    /**
     * The view model outlives configuration changes, so its LiveData still holds the loaded fields
     * when onCreate runs again with a saved state and skips loadProfile.
     */
    private val viewModel: ProfileEditActivityViewModel by viewModels {
        SavedStateViewModelFactory(application, this)
    }
    private lateinit var binding: ActivityProfileEditBinding
    private val logger = MyLogger("[ProfileEdit]: ")
    /**
     * Result launchers are registered as field initializers so they exist before the activity
     * starts. This one reacts only to RESULT_OK with a non-null intent, so a cancelled pick does
     * nothing, and it starts the icon upload only if the temp file was written.
     */
    private val userIconPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            it.data?.also { intent ->
                // 選択された写真のURIを取得
                val uri = intent.data
                val isSuccess = saveImageFromUri(uri)
                if (isSuccess) {
                    saveProfileImage(StorageUtil.makeInternalDataFileFullPath(TEMP_IMAGE_FILENAME))
                }
            }
        }
    }
    /**
     * Follows the same flow as the icon launcher, but it passes the temp file to the banner
     * upload. Because that path is never null here, the banner is always uploaded rather than
     * removed.
     */
    private val bannerPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            it.data?.also { intent ->
                // 選択された写真のURIを取得
                val uri = intent.data
                val isSuccess = saveImageFromUri(uri)
                if (isSuccess) {
                    saveOrRemoveBannerImage(StorageUtil.makeInternalDataFileFullPath(TEMP_IMAGE_FILENAME))
                }
            }
        }
    }

    /**
     * Runs on every change to the description box. For example, a description that getTweetLength
     * measures as 150 gives the label "[10]", and an over-long description shows a negative count.
     */
    @SuppressLint("SetTextI18n")
    private fun doUpdateDescriptionText() {
        val description = binding.descriptionEdit.text?.toString() ?: ""

        // 全角半角の文字数をカウントし、160文字から引いた数を表示する
        val restCount = 160 - TwitterTextUtil.getTweetLength(description)
        binding.descriptionText.text = "${getString(PublicResourceR.string.profile_edit_description_text)} [$restCount]"
    }

    private fun loadProfile() {
        launch {
            try {
                logger.dd { "ロード開始" }
                // The non-null assertion turns a null result from the dialog block into an
                // exception, which the catch below reports like any other load failure.
                val user = CoroutineUtil.progressDialog(
                    this@TwProfileEditActivity,
                    "Loading..."
                ) {
                    // ログインユーザー情報更新
                    loadUserInfo(this@TwProfileEditActivity)
                }!!

                viewModel.screenName.value = user.screenName
                viewModel.name.value = user.name
                // The description comes through TwProfileUtil with its URLs expanded, so the edit
                // box shows full links rather than shortened ones.
                viewModel.description.value = TwProfileUtil.getDescriptionWithExpandedUrls(user)
                viewModel.location.value = user.location
                viewModel.url.value = user.urlEntity.expandedURL
                viewModel.userIconUrl.value = ProfileImage.getUrl(user, ProfileImage.ThumbnailQuality.ORIGINAL)
                viewModel.bannerUrl.value = Twitter4JUtil.getProfileBannerURL(user)
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@TwProfileEditActivity, e, null)
            }
        }
    }

    private fun saveImageFromUri(uri: Uri?): Boolean {
        // アップロード画像サイズ
        val config = TPConfig(logger)
        // The same size is passed as both maximum width and maximum height, so the image is scaled
        // to fit a square of that side. The quality value is used below as the JPEG compression
        // quality.
        val size = config.getUploadImageSize()
        val quality = config.getUploadImageQuality()

        // ビットマップとしてロード + 指定した最大サイズ以下にリサイズ
        val bitmap = try {
            ImageUtil.loadAndResizeImage(
                uri!!,
                size,
                size,
                this,
                null,
                logger
            )
        } catch (e: OutOfMemoryError) {
            // Running out of memory while decoding shows the user a dialog and returns false, so
            // no upload starts.
            logger.w(e)
            MyAlertDialog.Builder(this)
                .setTitle(PublicResourceR.string.image_size_errror)
                .setMessage(PublicResourceR.string.too_large_image_size_to_attach)
                .setPositiveButton("OK") { _, _ -> }
                .show()
            return false
        } ?: run {
            // A null bitmap is only logged, with no message to the user, and the caller skips the
            // upload.
            logger.e("bitmap is null")
            return false
        }

        // Bitmapを一時ファイルに書き込み
        var isSuccess = false
        try {
            // MODE_PRIVATE replaces any earlier temp image, so each pick starts from an empty
            // file.
            openFileOutput(TEMP_IMAGE_FILENAME, Context.MODE_PRIVATE).use { outFis ->
                bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    quality,
                    outFis
                )
                outFis.flush()
            }
            // This is reached only after compress, flush and close have all returned. An
            // IOException from any of them leaves the result false.
            isSuccess = true
        } catch (e: FileNotFoundException) {
            logger.e(e)
        } catch (e: IOException) {
            logger.e(e)
        }
        return isSuccess
    }

    /**
     * A null path removes the banner and any other path uploads that file. The dialog text and the
     * toast both depend on that null check.
     */
    private fun saveOrRemoveBannerImage(imageFilePath: String?) {
        launch {
            var progressDialogSupport: jp.quasatro.util.ProgressDialogSupport? = null
            try {
                logger.dd { "Save開始[$imageFilePath]" }

                // 処理中ダイアログ
                progressDialogSupport = jp.quasatro.util.ProgressDialogSupport()
                // The horizontal dialog has a maximum of 100, and the same dialog object is passed
                // into updateBannerImage.
                progressDialogSupport.showHorizontal(
                    this@TwProfileEditActivity,
                    if (imageFilePath == null)
                        "Removing..."
                    else
                        "Uploading...",
                    100
                )

                // ログインユーザー情報更新
                val user = withContext(Dispatchers.IO) {
                    // Running on Dispatchers.IO keeps this call off the main thread while the
                    // coroutine waits for the user object.
                    updateBannerImage(imageFilePath, this@TwProfileEditActivity, progressDialogSupport)
                }!!

                progressDialogSupport.close()

                // 更新完了
                Toast.makeText(
                    this@TwProfileEditActivity,
                    if (imageFilePath != null) {
                        PublicResourceR.string.profile_banner_saved
                    } else {
                        PublicResourceR.string.profile_banner_removed
                    },
                    Toast.LENGTH_LONG
                ).show()

                // If the returned URL is null, the observer sets the banner view to GONE, and the
                // next tap on the banner goes straight to the picker instead of the menu.
                viewModel.bannerUrl.value = Twitter4JUtil.getProfileBannerURL(user)
            } catch (e: Throwable) {
                // The null check covers a failure that happens before the dialog was created.
                progressDialogSupport?.close()
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@TwProfileEditActivity, e, null)
            }
        }
    }

    /**
     * On success the activity returns RESULT_OK with an empty intent and closes. On failure it
     * shows the error and stays open with the typed values still in place.
     */
    private fun saveProfile() {
        launch {
            try {
                logger.dd { "Save開始" }
                // ログインユーザー情報更新
                val user = CoroutineUtil.progressDialog(
                    this@TwProfileEditActivity,
                    "Sending..."
                ) {
                    updateUserProfile(this@TwProfileEditActivity)
                }!!

                logger.dd {
                    "updated user, name[${user.name}], url[${user.url}]," +
                        " location[${user.location}], description[${user.description}]"
                }

                // 更新完了
                Toast.makeText(
                    this@TwProfileEditActivity,
                    PublicResourceR.string.profile_edit_saved,
                    Toast.LENGTH_SHORT
                ).show()

                // 保存完了。
                val data = Intent()
                setResult(Activity.RESULT_OK, data)
                finish()
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@TwProfileEditActivity, e, null)
            }
        }
    }

    private fun saveProfileImage(tempImagePath: String) {
        launch {
            try {
                logger.dd { "Save開始" }
                // ログインユーザー情報更新
                val user = CoroutineUtil.progressDialog(
                    this@TwProfileEditActivity,
                    "Uploading..."
                ) {
                    uploadProfileImage(tempImagePath, this@TwProfileEditActivity)
                }!!

                // 更新完了
                Toast.makeText(
                    this@TwProfileEditActivity,
                    PublicResourceR.string.profile_edit_saved,
                    Toast.LENGTH_SHORT
                ).show()

                // Waits one second after the toast before setting the new icon URL, which makes
                // the observer reload the icon.
                delay(1000)

                viewModel.userIconUrl.value = ProfileImage.getUrl(user, ProfileImage.ThumbnailQuality.ORIGINAL)
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@TwProfileEditActivity, e, null)
            }
        }
    }

    private fun setViewModelEvents() {
        // A null icon URL makes the view INVISIBLE, so it keeps its layout space. The banner
        // instead uses GONE, and showBannerImageMenu depends on that state.
        viewModel.userIconUrl.observe(this, Observer { imageUrl ->
            binding.usericonImageView.visibility = (if (imageUrl != null) View.VISIBLE else View.INVISIBLE)
            if (imageUrl == null) return@Observer

            logger.d { "set user image[$imageUrl]" }
            binding.usericonImageView.load(imageUrl) {
                // The rounded-thumbnail setting is read each time an icon URL arrives, so a change
                // to the setting takes effect on the next load.
                if (TPConfig.useRoundedThumbnail.value) {
                    transformations(y4.b_2())
                }
            }
        })

        viewModel.bannerUrl.observe(this, Observer { imageUrl ->
            binding.bannerImageView.visibility = if (imageUrl != null) View.VISIBLE else View.GONE
            if (imageUrl == null) return@Observer

            logger.d { "set banner image[$imageUrl]" }
            // The request has only an onSuccess target, so a failed load leaves whatever drawable
            // the banner view already shows.
            val request = ImageRequest.Builder(this)
                .data(imageUrl)
                .target(
                    onSuccess = { drawable ->
                        binding.bannerImageView.setImageDrawable(drawable)
                    }
                )
                .build()
            imageLoader.enqueue(request)
        })

        viewModel.screenName.observe(this, Observer {
            // A null screen name shows a placeholder string. Otherwise the name is prefixed with
            // "@", so "example" is shown as "@example".
            binding.screenNameText.text = if (it == null) {
                getString(PublicResourceR.string.profile_edit_screen_name_text_dummy)
            } else {
                "@$it"
            }
        })
        // These observers only push view model values into the edit boxes. The shown code never
        // writes typed text back into these LiveData values.
        viewModel.name.observe(this, Observer { binding.nameEdit.setText(it) })
        viewModel.description.observe(this, Observer { binding.descriptionEdit.setText(it) })
        viewModel.location.observe(this, Observer { binding.locationEdit.setText(it) })
        viewModel.url.observe(this, Observer { binding.urlEdit.setText(it) })
    }

    private fun showBannerImageMenu() {
        // The banner view's visibility stands for whether a banner exists. The bannerUrl observer
        // sets it to GONE only when the URL is null.
        if (binding.bannerImageView.visibility == View.GONE) {
            // 画像なし → バナー追加画面へ遷移
            startPickBanner()
        } else {
            // 画像あり → 変更・削除メニュー
            showBannerMenu()
        }
    }

    private fun showBannerMenu() {
        MyAlertDialog.Builder(this)
            .setTitle(PublicResourceR.string.banner_menu)
            .setPositiveButton(PublicResourceR.string.banner_change) { _, _ -> startPickBanner() }
            .setNeutralButton(PublicResourceR.string.banner_remove) { _, _ -> saveOrRemoveBannerImage(null) }
            .setNegativeButton(CommonResourceR.string.common_cancel, null)
            .show()
    }

    private fun startPickBanner() {
        val contentIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentIntent.type = "image/*"
        val intent = Intent.createChooser(contentIntent, "get picture")
        bannerPickerLauncher.launch(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // テーマ読み込み
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setThemeWithStatusBar(this, ThemeType.Default)
        super.onCreate(savedInstanceState)

        binding = ActivityProfileEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 入力文字数制限
        EditTextUtil.setEditMaxLength(binding.descriptionEdit, 2000)
        binding.descriptionEdit.requestFocus()

        // Android 9 対応
        val fixCount = SharedUtil.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(binding.root)
        logger.dd { "fixed fallbackLineSpacing: $fixCount" }

        // 画像
        binding.usericonImageView.setOnClickListener {
            val contentIntent = Intent(Intent.ACTION_GET_CONTENT)
            contentIntent.type = "image/*"
            val intent = Intent.createChooser(contentIntent, "get picture")
            userIconPickerLauncher.launch(intent)
        }
        binding.bannerImageView.setOnClickListener { showBannerImageMenu() }
        binding.bannerImageButton.setOnClickListener { showBannerImageMenu() }

        // 「保存」ボタン
        binding.saveButton.setOnClickListener {
            // 自己紹介文のチェック
            val descText = binding.descriptionEdit.text.toString()
            // Save is refused while the measured length exceeds 160, the same limit the counter
            // uses. A length of exactly 160 is accepted. The 2000-character cap set above only
            // limits typing.
            if (TwitterTextUtil.getTweetLength(descText) > 160) {
                Toast.makeText(this, "自己紹介は160文字以内で入力してください", Toast.LENGTH_SHORT).show()
            } else {
                saveProfile()
            }
        }
        // setText calls from the description observer also trigger this watcher, so the counter is
        // filled in as soon as the loaded profile arrives.
        binding.descriptionEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                logger.dd { "description changed" }
                doUpdateDescriptionText()
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        setViewModelEvents()
        // The profile is loaded only on a fresh start. After recreation, the observers registered
        // just above get the stored view model values again.
        if (savedInstanceState == null) {
            loadProfile()
        }
    }

    override fun onDestroy() {
        // Cancelling the job cancels every coroutine launched in this scope, so pending loads and
        // uploads stop at their next suspension point.
        job.cancel() // キャンセル
        super.onDestroy()
    }
}
