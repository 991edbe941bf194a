package com.fennoria.publish_common.usecase

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.fennoria.common.R as CommonR
import com.fennoria.common.util.PrefUtil
import com.fennoria.common.util.ScopedStorageUtil
import com.fennoria.core.GalleryImagePickerActivityAlias
import com.fennoria.domain.IconSize
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R as PublicR
import com.fennoria.publish_common.ComposeActivityBase
import com.fennoria.publish_common.R
import com.fennoria.publish_common.draft.Draft
import com.fennoria.publish_common.model.AttachedMedia
import com.fennoria.publish_common.presenter.ShowMediaAltDescriptionEditDialogPresenter
import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.shared_core.CS
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.MediaDownloadDelegate
import com.fennoria.shared_core.util.MediaPropertyPresenter
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.timeline_renderer_api.ui.RoundAltImageView
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IOUtil
import jp.quasatro.util.ImageUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import jp.quasatro.util.StorageUtil
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.ktx.constructPermissionsRequest
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * mPhotoAttachCountMax caps photos and videos together. mVideoAttachCountMax set to 0 hides both
 * video menu entries and skips the video count check. An mDescriptionMaxLength below 1 hides the
 * ALT text menu entry, and a null horizontalScrollView turns off auto-scrolling after a load.
 */
class FileAttachDelegate(
    internal val mActivity: ComposeActivityBase,
    val mPhotoAttachCountMax: Int,
    private val mDescriptionMaxLength: Int,
    private val logger: MyLogger,
    private val applicationDetailsSettingsLauncher: ActivityResultLauncher<Intent>,
    private val horizontalScrollView: HorizontalScrollView?,
    private val mVideoAttachCountMax: Int,
) {

    /**
     * Each name table has four entries, matching the four slots that the view-id lookups below
     * know about.
     */
    companion object {
        /**
         * A photo slot number counts as used when either its .jpg or its .gif name is in the list,
         * so entry i of both arrays shares one slot number.
         */
        val PHOTO_FILENAMES_JPG = arrayOf("photo1.jpg", "photo2.jpg", "photo3.jpg", "photo4.jpg")
        val PHOTO_FILENAMES_GIF = arrayOf("photo1.gif", "photo2.gif", "photo3.gif", "photo4.gif")
        /**
         * 5 * 1024 * 1024 = 5,242,880 bytes.
         */
        const val MAX_IMAGE_SIZE = 5 * 1024 * 1024
        val VIDEO_FILENAMES = arrayOf("movie1.mp4", "movie2.mp4", "movie3.mp4", "movie4.mp4")
        /**
         * 512 * 1024 * 1024 = 536,870,912 bytes; saveMovie rejects a copied video whose size is
         * equal to or above this.
         */
        private const val MAX_VIDEO_SIZE = 512 * 1024 * 1024
        const val TAITTSUU_MAX_IMAGE_SIZE = 5 * 1024 * 1024
    }

    // ローカルに保存されたファイル
    val mAttachedFiles = ArrayList<AttachedMedia>()

    /**
     * Counts photo and video attachments together.
     */
    val attachedFileCount: Int
        get() = mAttachedFiles.size

    /**
     * This is the output file handed to the camera app. While it is non-null, loadMediaFromUri and
     * saveImage treat an incoming image as a camera shot and re-encode it. The picker menu actions
     * set it to null first, and it is kept in the instance state bundle because the activity can
     * be recreated while the camera is open.
     */
    private var mImageFileForTakePicture: File? = null // カメラ撮影予定画像

    // 編集要求投げている画像ファイルindex（ImageEdit）
    var mEditPhotoRequestIndex = -1
    // 編集要求時のファイル名（ImageEdit）
    var mEditPhotoRequestFilePath: String? = null

    /**
     * doEditPhoto sets this only on Android 10 and later, to the MediaStore copy; on older
     * versions it sets mEditPhotoRequestFilePath instead and leaves this null.
     */
    private var mEditPhotoRequestFileUri: Uri? = null
    /**
     * Holds the attachment's size when the edit was requested. The cancel branch of
     * editPictureLauncher compares against it to spot an edit app that overwrote the copy and then
     * reported cancel.
     */
    private var mEditPhotoRequestFileLength: Long = 0
    /**
     * Saved to and restored from the instance state bundle together with the photo edit fields.
     */
    var mEditVideoRequestFileUri: Uri? = null
    var mEditVideoRequestFileLength: Long = 0

    /**
     * Handles the video choose, video capture and video cut-edit menu actions; it receives this
     * delegate as a collaborator.
     */
    private val mVideoDelegate = VideoAttachDelegate(mActivity, this, logger)

    /**
     * The gallery picker returns string URIs under "SELECTED_URI_LIST". They are parsed in order
     * and loaded as one batch, so one progress dialog and one redraw cover them all. Non-OK
     * results and a missing extra are ignored.
     */
    private val multiPictureLauncher = mActivity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.let { intent ->
                intent.getStringArrayListExtra("SELECTED_URI_LIST")?.let { uriStrings ->
                    val uris = Array(uriStrings.size) { index ->
                        val uri = Uri.parse(uriStrings[index])
                        logger.d(" uri[${uri}]")
                        uri
                    }
                    // The launch is needed because loadMediaFromUri is a suspend function;
                    // lifecycleScope cancels it if the activity is destroyed.
                    mActivity.lifecycleScope.launch {
                        loadMediaFromUri(uris)
                    }
                }
            }
        }
    }

    /**
     * A single-image pick result carries its URI in the intent's data; a missing URI or a non-OK
     * result does nothing.
     */
    private val getPictureLauncher = mActivity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.data?.let {
                mActivity.lifecycleScope.launch {
                    loadMediaFromUri(arrayOf(it))
                }
            }
        }
    }

    /**
     * The result code is not checked; only the EDIT extra and a valid SELECTED_INDEX decide
     * whether the edit app opens for that slot.
     */
    private val previewLauncher = mActivity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val edit = result.data?.getBooleanExtra("EDIT", false) ?: false
        // With result data present but no index extra, the index defaults to 0; with no data at
        // all it is -1, which the range check below rejects.
        val selectedIndex = result.data?.getIntExtra("SELECTED_INDEX", 0) ?: -1
        logger.dd { "プレビュー完了: result[${result.resultCode}], edit[${edit}], selectedIndex[${selectedIndex}]" }
        // 編集を選択された場合、そのまま編集アプリを開く
        if (edit && selectedIndex >= 0 && selectedIndex < mAttachedFiles.size) {
            logger.dd { "start edit[${selectedIndex}]" }
            doEditPhoto(selectedIndex)
        }
    }

    private val takePictureLauncher = mActivity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        loadTakenPicture(result.resultCode, result.data)
    }

    /**
     * Only RESULT_OK continues. If the camera returned a data URI (typeA), that URI is loaded
     * directly. Otherwise (typeB) the file written to mImageFileForTakePicture is first copied
     * into the shared DCIM gallery under a date-based name and then loaded from its own file: URI.
     */
    private fun loadTakenPicture(resultCode: Int, data: Intent?) {
        logger.dd {"resultCode[${resultCode}]"}

        if (resultCode != Activity.RESULT_OK) return

        // Intent にURIが設定されていればそれをロードする
        data?.data?.let { dataUri ->
            logger.ii("picture taken(typeA) [${dataUri}]")
            mActivity.lifecycleScope.launch {
                loadMediaFromUri(arrayOf(dataUri))
            }
            return
        }

        // URIが取得できない場合は、撮影時に渡したファイルをギャラリーに登録してからロードする
        @Suppress("DEPRECATION") val savedFile = mImageFileForTakePicture
        // Null here means no capture target is known, for example when no capture was started; the
        // user gets the "cannot get photo" toast.
        if (savedFile != null) {
            val backupFilename = MediaDownloadDelegate.createDisplayNameByDate(Date())
            // From Android 10 on, the copy goes through MediaStore with a relative "DCIM/..." path
            // on the primary external volume; older versions pass a directory File and insert into
            // the gallery.
            val insertedUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ScopedStorageUtil.copyImageFileWithPendingFlagForAfterAndroid10(
                    mActivity.contentResolver, "DCIM/" + StorageUtil.EXTERNAL_FILE_DIRNAME,
                    MediaStore.VOLUME_EXTERNAL_PRIMARY,
                    backupFilename,
                    "captured file",
                    savedFile, "image/jpeg"
                )
            } else {
                val backupDir = StorageUtil.getInternalStorageDcimFennoRiaDirectoryAsFile()
                val (uri, _) =
                    ScopedStorageUtil.copyImageFileWithInsertGalleryUntilAndroid9(
                        mActivity, backupDir,
                        backupFilename,
                        "captured file",
                        savedFile, "image/jpeg"
                    )
                uri
            }
            // The attachment is loaded only when the gallery copy succeeded; otherwise the user
            // sees a toast and nothing is attached.
            if (insertedUri != null) {
                // The load reads the app's own temp file, not insertedUri, so the gallery entry
                // serves only as a backup copy.
                val dataUri = Uri.fromFile(mImageFileForTakePicture)
                logger.ii("picture taken(typeB) [$dataUri] [$insertedUri]")
                mActivity.lifecycleScope.launch {
                    loadMediaFromUri(arrayOf(dataUri))
                    // The field is cleared only after loading ends, because loadMediaFromUri reads
                    // it to choose the camera path in saveImage.
                    mImageFileForTakePicture = null // クリアしておく
                }
            } else {
                Toast.makeText(mActivity, "Cannot insert to gallery", Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(mActivity, PublicR.string.write_view_cannot_get_photo_error, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * RESULT_OK with an intent replaces slot mEditPhotoRequestIndex from the returned URI.
     * RESULT_CANCELED still reloads if the temporary copy changed size. cleanupForEditFile runs
     * for every result code.
     */
    private val editPictureLauncher = mActivity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        logger.dd {"編集完了: result[${result.resultCode}] data[${result.data?.data}]"}
        when(result.resultCode) {
            Activity.RESULT_OK -> {
                // 編集完了
                if (result.data != null) {
                    replaceImageFromUri(result.data?.data, mEditPhotoRequestIndex)
                }
            }
            Activity.RESULT_CANCELED -> {
                // 上書き編集後にキャンセルとして返ってくる場合があるので、
                //  mEditPhotoRequestFilePathまたはmEditPhotoRequestFileUriのファイルサイズの変化を確認する

                // ImageEdit対策
                mEditPhotoRequestFilePath?.let { path ->
                    val file = File(path)
                    val fileLength = file.length()
                    // File.length() returns 0 for a missing file, so a deleted copy is skipped.
                    // For example, a request length of 120000 against a current length of 98000
                    // triggers a reload from the file: URI.
                    if (fileLength > 0 && fileLength != mEditPhotoRequestFileLength) {
                        // 書き換えられているのでリロード
                        logger.dd {"書き換えられているのでリロードする: [${mEditPhotoRequestFileLength} -> ${fileLength}] $path"}
                        replaceImageFromUri(Uri.parse("file://$path"), mEditPhotoRequestIndex)
                    }
                }
                //
                // ImageEdit以外対応
                //
                mEditPhotoRequestFileUri?.let { uri ->
                    mActivity.contentResolver.openInputStream(uri)?.use { inputStream ->
                        // ファイルサイズチェック
                        val ilen = inputStream.available()
                        // available() serves as the size estimate for the content URI, under the
                        // same rule: non-zero and different from the recorded length.
                        if (ilen > 0 && ilen.toLong() != mEditPhotoRequestFileLength) {
                            logger.dd {"書き換えられているのでリロードする: [${mEditPhotoRequestFileLength} -> $ilen] $mEditPhotoRequestFileUri"}
                            replaceImageFromUri(mEditPhotoRequestFileUri, mEditPhotoRequestIndex)
                        }
                    }
                }
            }
        }
        cleanupForEditFile()
    }

    /**
     * Overwrites an existing slot in place, keeping its position and filename. An out-of-range
     * index or a null URI is logged and ignored. Inside the coroutine, a 150dp decode must succeed
     * before saveImage copies the data over the slot's current file, and the previews are redrawn
     * only if that save returned a result.
     */
    private fun replaceImageFromUri(dataUri: Uri?, photoIndex: Int) {
        logger.dd {"uri[$dataUri], index[$photoIndex]"}

        if (photoIndex < 0 || photoIndex >= mAttachedFiles.size) {
            logger.ee("out of index[$photoIndex, [${mAttachedFiles.size}]")
            return
        }

        if (dataUri == null) {
            logger.ee("uri is null")
            return
        }

        mActivity.lifecycleScope.launch {
            // 置き換え画像をリサイズして読込

            // ImageView のサイズはhardcordではまずいが一旦これで。
            val sampledSize = 150

            val context: Context = mActivity
            val widthPx = TkUtil.dipToPixel(context, sampledSize)
            val heightPx = TkUtil.dipToPixel(context, sampledSize)
            var replaced = false

            // A null bitmap means the source could not be decoded, so the old attachment stays
            // untouched.
            val bitmap = ImageUtil.loadAndResizeImage(dataUri, widthPx, heightPx, context, null, logger) // 置き換え画像なのでEXIF回転情報は必要なし
            if (bitmap == null) {
                logger.ee("bitmap is null")
                return@launch
            }
            // 取得した画像をファイルに保存する
            saveImage(
                context,
                dataUri,
                null
            ) {
                // The resolver ignores the GIF flag and always returns the slot's current name, so
                // a GIF replacing photo2.jpg is still written as photo2.jpg.
                mAttachedFiles[photoIndex].filename
            }?.let {
                // 正常にコピーできた
                replaced = true
            }
            if (replaced) {
                restoreMediaSelection()
            }
        }
    }

    // カメラから投稿する処理
    private fun startTakePicture() {
        // Creates a "<millis>.jpg" path in the app files directory and hands it to the camera
        // through a FileProvider URI as EXTRA_OUTPUT. If no camera app can handle the intent, a
        // toast is shown.
        try {
            @Suppress("DEPRECATION") run {
                // インテント作成
                val intent = Intent()
                intent.action = MediaStore.ACTION_IMAGE_CAPTURE
                // 一時ファイル作成
                val tempFilename = "${System.currentTimeMillis()}.jpg"

                val internalFilesDir = StorageUtil.getInternalStorageAppFilesDirectoryAsFile(mActivity)
                val tempFile = File(internalFilesDir, tempFilename)
                // loadTakenPicture needs this path when the camera returns no data URI.
                mImageFileForTakePicture = tempFile // リストア時に使用するため記憶する

                intent.putExtra(MediaStore.EXTRA_OUTPUT, SharedUtil.getUriForFileProvider(mActivity, tempFile.absolutePath))

                takePictureLauncher.launch(intent)
            }
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(mActivity, "no camera app", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Copies the bytes behind uri into an app-private file; MODE_PRIVATE replaces any existing
     * file of that name. Returns IOUtil.copyFile's result. Any exception, including a null stream
     * hitting the !! below, is logged and turns into false.
     */
    private fun copyUriMediaToFile(context: Context, uri: Uri, filename: String): Boolean {
        return try {
            val inputStream = context.contentResolver.openInputStream(uri)
            val fos = context.openFileOutput(filename, Context.MODE_PRIVATE)
            IOUtil.copyFile(inputStream!!, fos)
        } catch (e: Exception) {
            logger.e(e)
            false
        }
    }

    // tempFile はカメラ撮影時のみ指定される
    private fun saveImage(
        context: Context,
        uri: Uri?,
        tempFile: File?,
        filenameResolver: (isPhotoTypeGif: Boolean) -> String?
    ): AttachedMedia? {
        // Returns the saved AttachedMedia, or null for a null URI, a failed copy, a failed decode
        // or an OutOfMemoryError. filenameResolver must return a name; a null fails the !! below.
        // A GIF is copied byte for byte under a .gif name. Any other type is copied byte for byte
        // when tempFile is null (picker), or decoded and re-encoded as JPEG when tempFile is set
        // (camera).
        if (uri == null) return null

        try {
            val tempFullPath: String? = tempFile?.absolutePath
            val type = context.contentResolver.getType(uri)

            logger.dd {"uri[$uri][$tempFile], type[$type], file[$tempFullPath]"}

            val filename: String
            if (type == "image/gif") {
                // GIFの場合はそのままコピーする
                logger.dd {"gif なのでコピーする"}
                // The resolver receives true only for the exact MIME type image/gif.
                filename = filenameResolver(true)!!

                if (!copyUriMediaToFile(context, uri, filename)) return null
            } else {
                filename = filenameResolver(false)!!

                if (tempFullPath == null) {
                    // カメラ撮影モードではない場合(Pickerでの選択モードなので)、単純にコピーのみ
                    logger.dd {"カメラ撮影モードではないので(Pickerでの選択モードなので)単純にコピーする"}

                    if (!copyUriMediaToFile(context, uri, filename)) return null
                } else {
                    // カメラ撮影モードなので回転状態をJPEGファイルに反映させるためにLoad&Saveを行う
                    logger.dd {"カメラ撮影モードなので回転状態をJPEGファイルに反映させるためにLoad&Saveを行う"}

                    // Unlike the 150dp thumbnail calls elsewhere, this passes 0 for both bounds,
                    // together with the camera temp path.
                    val bitmapResized = ImageUtil.loadAndResizeImage(
                        uri,
                        0,
                        0,
                        context,
                        tempFullPath,
                        logger
                    ) // 再エンコードするのでEXIF回転情報を適用する
                    if (bitmapResized == null) {
                        logger.ee("cannot load image[$uri]")
                        return null
                    }
                    // 回転後のbitmapをJPEGファイルとして保存
                    try {
                        // Quality 100 is used, and use closes the stream even when compress
                        // throws.
                        context.openFileOutput(filename, Context.MODE_PRIVATE).use { fileOutputStream ->
                            bitmapResized.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                        }
                    } catch (e: Exception) {
                        logger.e(e)
                        return null
                    }
                }
            }

            // The saved file's size is read only for the log line.
            val mediaSaved = AttachedMedia(filename)
            val lastFileSize = mediaSaved.toFile().length()
            logger.dd {" saved, filename[${filename}], size[${Formatter.formatFileSize(context, lastFileSize)}]"}

            return mediaSaved
        } catch (e: OutOfMemoryError) {
            logger.e(e)

            // This can run on the IO dispatcher (via loadMediaFromUri), so the error dialog is
            // posted to the UI thread.
            mActivity.runOnUiThread {
                MyAlertDialog.Builder(context).setTitle(PublicR.string.write_view_photo_size_error_title)
                    .setMessage(PublicR.string.write_view_photo_size_error_message).setPositiveButton("OK").show()
            }

            // エラー通知
            return null
        }
    }

    /**
     * Only filenames are written for attachments; descriptions are not saved, and
     * onRestoreInstanceState rebuilds each entry from its filename alone.
     */
    fun onSaveInstanceState(outState: Bundle) {
        logger.ii("onSaveInstanceState")

        @Suppress("DEPRECATION")
        mImageFileForTakePicture?.let { imageFile ->
            outState.putString("ImageFileForTakePicture", imageFile.absolutePath)
        }

        val attachedImageFilenames = ArrayList<String>()
        mAttachedFiles.forEach { media ->
            attachedImageFilenames.add(media.filename)
        }
        outState.putStringArrayList("AttachedImageFilenames", attachedImageFilenames)

        // The edit request fields are saved so that an edit result arriving after recreation still
        // knows the slot, the temporary copy and the baseline length.
        outState.putInt("EditPhotoRequestIndex", mEditPhotoRequestIndex)
        mEditPhotoRequestFilePath?.let {
            outState.putString("EditPhotoRequestFilePath", it)
        }
        mEditPhotoRequestFileUri?.let {
            outState.putString("EditPhotoRequestFileUri", it.toString())
        }
        outState.putLong("EditPhotoRequestFileLength", mEditPhotoRequestFileLength)
        outState.putLong("EditVideoRequestFileLength", mEditVideoRequestFileLength)
        mEditVideoRequestFileUri?.let {
            outState.putString("EditVideoRequestFileUri", it.toString())
        }
    }

    /**
     * A null bundle does nothing. Saved names are appended to mAttachedFiles up to
     * mPhotoAttachCountMax; for example, five saved names with a limit of 4 keep four and log the
     * fifth. Then every slot is redrawn in the background and the button state is refreshed.
     */
    fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) return

        logger.ii("onRestoreInstanceState")

        @Suppress("DEPRECATION")
        savedInstanceState.getString("ImageFileForTakePicture")?.let {
            mImageFileForTakePicture = File(it)
            logger.dd {"mImageFileForTakePicture[$mImageFileForTakePicture]"}
        }

        // リストアする
        val attachedImageFilenames = savedInstanceState.getStringArrayList("AttachedImageFilenames")
        logger.dd {"attachedImageFilenames[$attachedImageFilenames]"}
        // With no saved list, any current attachments are dropped.
        if (attachedImageFilenames == null) {
            mAttachedFiles.clear()
        } else {
            attachedImageFilenames.forEachIndexed { index, filename ->
                if (index >= mPhotoAttachCountMax) {
                    logger.ii("over file count limit: $mPhotoAttachCountMax, ${mAttachedFiles.size}")
                } else {
                    mAttachedFiles.add(AttachedMedia(filename))
                }
            }
        }

        // onSaveInstanceState で保存した値をリストアしておく
        mEditPhotoRequestIndex = savedInstanceState.getInt("EditPhotoRequestIndex", mEditPhotoRequestIndex)
        // getString returns null for a missing key, so this path resets to null, while the two URI
        // fields below keep their current values when their keys are absent.
        mEditPhotoRequestFilePath = savedInstanceState.getString("EditPhotoRequestFilePath")
        mEditPhotoRequestFileLength = savedInstanceState.getLong("EditPhotoRequestFileLength", mEditPhotoRequestFileLength)
        mEditVideoRequestFileLength = savedInstanceState.getLong("EditVideoRequestFileLength", mEditVideoRequestFileLength)

        savedInstanceState.getString("EditPhotoRequestFileUri", null)?.let {
            mEditPhotoRequestFileUri = Uri.parse(it)
        }
        savedInstanceState.getString("EditVideoRequestFileUri", null)?.let {
            mEditVideoRequestFileUri = Uri.parse(it)
        }

        // 画像復帰
        restoreImageViewInBackground(mPhotoAttachCountMax, null)

        // This runs before the background redraw finishes; the button state depends only on the
        // list size.
        updateMediaSelectPreviewButtonState()
    }

    // 添付ファイルを下書き用のファイル名でコピーし、Draftに登録する
    @SuppressLint("SimpleDateFormat")
    fun saveImagesToDraft(draft: Draft, now: Date) {
        // 画像ファイルの保存
        if (mAttachedFiles.size >= 1) {
            // Copies each attachment to a new private file named image_<now as
            // yyyyMMdd_HHmmss>_<position>.<extension>, so all files of one draft share a timestamp
            // and differ only by position. The name and description are recorded under 1-based
            // keys. Only FileNotFoundException is caught; a copy that returns false leaves that
            // position out of the draft.
            val simpleDateFormat = SimpleDateFormat("yyyyMMdd_HHmmss")

            // 添付ファイル
            mAttachedFiles.forEachIndexed { index, media ->
                try {
                    // For example, the third attachment with extension jpg becomes
                    // image_<timestamp>_3.jpg.
                    val saveFilename = "image_${simpleDateFormat.format(now)}_${index + 1}.${media.extension}"

                    val inputStream = mActivity.openFileInput(media.filename)
                    val os = mActivity.openFileOutput(saveFilename, Context.MODE_PRIVATE)

                    if (IOUtil.copyFile(inputStream, os)) {
                        logger.i("draft attached file:$saveFilename")
                        draft.put("attached_filename${index + 1}", saveFilename)
                        draft.put("attached_filename${index + 1}_description", media.description)
                    }
                } catch (e: FileNotFoundException) {
                    logger.e(e)
                }
            }
        }
    }

    /**
     * Assigns by position: descriptions must not be longer than mAttachedFiles, or an
     * IndexOutOfBoundsException is thrown; a shorter array leaves the later items unchanged.
     */
    fun setDescriptions(descriptions: Array<String>) {
        descriptions.indices.forEach { i ->
            mAttachedFiles[i].description = descriptions[i]
        }
        updateMediaSelectPreviewButtonState()
    }

    /**
     * Deletes the temporary copy made by doEditPhoto. The pre-Android-10 path deletes the file and
     * its MediaStore row; the Android 10+ path deletes the MediaStore item by URI. The request
     * fields themselves are left as they are.
     */
    fun cleanupForEditFile() {
        mEditPhotoRequestFilePath?.let { path ->
            // 画像編集用一時ファイル削除
            val file = File(path)
            if (file.exists()) {
                file.delete()
            }

            // ImageEdit一時ファイルをImageEditが登録しているDBから削除
            val where = "_data=?"
            // Matches the MediaStore row by its file path column, because on that path only the
            // absolute path of the copy is known.
            val selectionArgs = arrayOf(path)
            val deletedCount = mActivity.contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, selectionArgs)
            logger.dd {"deleted from ContentProvider[$path][$deletedCount]"}
        }
        mEditPhotoRequestFileUri?.let { uri ->
            // ContentProviderから削除
            val deletedCount = mActivity.contentResolver.delete(uri, null, null)
            logger.dd {"deleted from ContentProvider[$uri][$deletedCount]"}
        }
    }

    /**
     * Returns false when the total limit is reached or, if videos are allowed, when the video
     * limit is reached. For example, with limits 4 and 1 and the list [photo, video], the size 2
     * is under 4 but the video count 1 reaches 1, so the result is false.
     */
    fun canAttachMoreFile(): Boolean {

        if (mAttachedFiles.size >= mPhotoAttachCountMax) return false

        if (getAllowAttachVideo()) {
            val videoCount = mAttachedFiles.count {
                it.isVideo()
            }
            if (videoCount >= mVideoAttachCountMax) return false
        }

        return true
    }

    /**
     * Maps a list position to its preview view id; any index outside 1..3, including negatives,
     * falls back to slot 1, as in the two sibling lookups.
     */
    fun getPicturePreviewImageViewIdByIndex(index: Int): Int =
        when (index) {
            1 -> R.id.picture2_image_view
            2 -> R.id.picture3_image_view
            3 -> R.id.picture4_image_view
            else -> R.id.picture1_image_view
        }

    private fun getPicturePreviewAreaWrapperViewId(index: Int): Int =
        when (index) {
            1 -> R.id.picture2_image_view_wrapper
            2 -> R.id.picture3_image_view_wrapper
            3 -> R.id.picture4_image_view_wrapper
            else -> R.id.picture1_image_view_wrapper
        }

    fun getPicturePreviewVideoMarkImageViewId(index: Int): Int =
        when (index) {
            1 -> R.id.picture2_image_view_video_mark
            2 -> R.id.picture3_image_view_video_mark
            3 -> R.id.picture4_image_view_video_mark
            else -> R.id.picture1_image_view_video_mark
        }

    /**
     * Videos are allowed exactly when the video limit is positive.
     */
    private fun getAllowAttachVideo(): Boolean {
        return mVideoAttachCountMax > 0
    }

    // 指定したindex(null指定の場合は全て)の画像添付をキャンセルする
    fun cancelMediaSelectionByIndex(targetIndex: Int?) {

        // A null target clears the list and blanks every slot's bitmap; visibility is then set by
        // updateMediaSelectPreviewButtonState.
        if (targetIndex == null) {
            // 全て
            mAttachedFiles.clear()

            // Views for all mPhotoAttachCountMax slots must exist, or the !! throws.
            for (index in 0 until mPhotoAttachCountMax) {
                mActivity.findViewById<ImageView>(getPicturePreviewImageViewIdByIndex(index))!!.setImageBitmap(null)
            }
        } else {
            // 1つだけ指定
            if (mAttachedFiles.size <= targetIndex) {
                // An index at or past the end is logged and ignored.
                logger.ee("index error, target[$targetIndex], mAttachedImageFilenames.size[${mAttachedFiles.size}]")
                return
            }
            // Later items shift left and their previews move down one slot, but files keep their
            // names. For example, after removing the first of photo1.jpg and photo2.jpg, the next
            // photo picked gets photo1 again.
            mAttachedFiles.removeAt(targetIndex)
            // 復帰
            restoreImageViewInBackground(mPhotoAttachCountMax, null)
        }
        updateMediaSelectPreviewButtonState()
        // Asks the activity's view model to update the title, since the attachment count changed.
        mActivity.composeViewModel.updateTitle()
    }

    /**
     * Launches the redraw in lifecycleScope, wrapped in a "Loading..." progress dialog that is
     * shown only when restoreCount is above 0, and runs afterLogic after the redraw completes.
     * Callers pass mPhotoAttachCountMax to redraw every slot.
     */
    fun restoreImageViewInBackground(restoreCount: Int, afterLogic: (() -> Unit)?) {
        mActivity.lifecycleScope.launch {
            // 画像復帰
            CoroutineUtil.progressDialog(
                mActivity,
                message = "Loading...",
                showDialog = (restoreCount > 0))
            {
                restoreImageViewAsync(restoreCount)
            }

            afterLogic?.invoke()
        }
    }

    /**
     * Works in two phases. On the IO dispatcher it decodes thumbnails in a 150dp box into an array
     * sized to the slot count; video items get a generated thumbnail that is also passed to
     * saveThumbnail. Back on the caller's thread it sets each slot's bitmap, hides slots with no
     * bitmap, adjusts the width to the aspect ratio, and updates the ALT badge, video mark and
     * wrapper.
     */
    private suspend fun restoreImageViewAsync(restoreCount: Int) {

        // ローカルの画像ファイルをImageViewに復帰する（非同期）
        val bitmapArray: Array<Bitmap?> = withContext(Dispatchers.IO) {
            // サイズを縮小してロードする
            val bitmapArrayLocal = arrayOfNulls<Bitmap>(mPhotoAttachCountMax)
            val widthPx = TkUtil.dipToPixel(mActivity, 150)
            val heightPx = TkUtil.dipToPixel(mActivity, 150)
            for (index in 0 until mPhotoAttachCountMax) {
                // Slots at or beyond restoreCount stay null and are hidden below, even if an
                // attachment exists there.
                if (index < mAttachedFiles.size && index < restoreCount) {
                    val media = mAttachedFiles[index]

                    if (media.isVideo()) {
                        val bitmap = media.createVideoThumbnail(widthPx, heightPx)
                        if (bitmap != null) {
                            media.saveThumbnail(bitmap)
                        }
                        bitmapArrayLocal[index] = bitmap
                    } else {
                        try {
                            val fullPath = media.fullPath()
                            // An IOException or a null decode leaves the slot null, so that
                            // attachment shows no preview.
                            bitmapArrayLocal[index] =
                                ImageUtil.loadResizedImage(fullPath, widthPx, heightPx)
                            if (bitmapArrayLocal[index] == null) {
                                logger.e("ロード失敗[" + media + ".filename]")
                            }
                        } catch (e: IOException) {
                            logger.e(e)
                        }
                    }
                }
            }
            bitmapArrayLocal
        }

        // The view updates below must run on the main thread; every caller in this file starts
        // this from lifecycleScope.
        for (index in 0 until mPhotoAttachCountMax) {
            val imageView = mActivity.findViewById<ImageView>(getPicturePreviewImageViewIdByIndex(index))!!
            val bitmap = bitmapArray[index]
            if (bitmap == null) {
                // 添付ファイルなし（添付ファイルすべて削除された場合もここに来る）、UI更新
                imageView.setImageBitmap(null)
                imageView.visibility = View.GONE
            } else {
                // UI更新
                imageView.setImageBitmap(bitmap)
                imageView.visibility = View.VISIBLE
                fixImageViewSize(imageView, bitmap)
            }
            updateAltTextAndVideoMark(index)
            updateWrapperAreaVisibility(index)
        }
    }

    /**
     * The wrapper is hidden only when both the image and the video mark are GONE. If any of the
     * three views is missing, nothing changes.
     */
    private fun updateWrapperAreaVisibility(i: Int) {
        // 画像プレビューエリア全体の表示/非表示コントロール

        val imageView = mActivity.findViewById<ImageView?>(getPicturePreviewImageViewIdByIndex(i)) ?: return

        val videoMarkImageView = mActivity.findViewById<ImageView?>(getPicturePreviewVideoMarkImageViewId(i)) ?: return

        val wrapperView = mActivity.findViewById<View?>(getPicturePreviewAreaWrapperViewId(i)) ?: return

        if (imageView.visibility == View.GONE && videoMarkImageView.visibility == View.GONE) {
            wrapperView.visibility = View.GONE
        } else {
            wrapperView.visibility = View.VISIBLE
        }
    }

    /**
     * An index outside the list only hides the video mark. Otherwise the ALT badge shows when the
     * description is non-empty, corner rounding follows TPConfig, and the video mark follows
     * isVideo.
     */
    private fun updateAltTextAndVideoMark(index: Int) {
        // ALT表示と動画マークの表示/非表示コントロール
        val imageView = mActivity.findViewById<ImageView>(getPicturePreviewImageViewIdByIndex(index))
        val videoMarkImageView = mActivity.findViewById<ImageView?>(getPicturePreviewVideoMarkImageViewId(index))
        if (index < 0 || index >= mAttachedFiles.size) {
            videoMarkImageView?.visibility = View.GONE
            return
        }

        val mediaFile = mAttachedFiles[index]

        // ALT
        (imageView as? RoundAltImageView)?.apply {
            setRoundImage(TPConfig.isThumbnailLayoutTypeRounded)
            logger.dd {"description[${mediaFile.description}]"}
            if (mediaFile.description.isNullOrEmpty()) {
                setAltText(null)
            } else {
                setAltText("ALT")
            }
            invalidate()
        }

        // Class-Video
        if (mediaFile.isVideo()) {
            videoMarkImageView?.visibility = View.VISIBLE
            videoMarkImageView?.setImageDrawable(TPIcons.videoMarkNormal.toDrawable(mActivity))
        } else {
            videoMarkImageView?.visibility = View.GONE
        }
    }

    /**
     * Width follows the bitmap's aspect ratio, clamped between 9:16 and 16:9, while the layout
     * height stays fixed. A zero or negative bitmap dimension is logged and the view is left as it
     * is.
     */
    fun fixImageViewSize(imageView: ImageView, bitmap: Bitmap) {
        // ImageViewの幅を、bitmapのアスペクト比(9:16〜16:9の範囲に制限)にあわせて調整する
        val width = bitmap.width
        val height = bitmap.height
        if (width <= 0 || height <= 0) {
            // エラー
            logger.ee("size[$width,$height]")
            return
        }

        var aspect = width.toFloat() / height
        if (aspect > 16.0f / 9.0f) {
            aspect = 16.0f / 9.0f
        } else if (aspect < 9.0f / 16.0f) {
            aspect = 9.0f / 16.0f
        }
        logger.dd {"size[$width,$height], aspect[${width.toFloat() / height}], limitedAspect[$aspect]"}

        // ViewのサイズをImageViewのサイズからaspect比にあわせて調整する
        val params = imageView.layoutParams
        val viewHeight = params.height
        // layoutParams.height must be a fixed pixel size. For example, a 400x100 bitmap gives 4.0,
        // clamped to about 1.778; with a height of 300 px the width becomes 533.
        val viewWidth = (aspect * viewHeight).toInt()
        params.width = viewWidth
        imageView.layoutParams = params
    }

    // jpg/gif のどちらかで使用済みの番号は使わない
    private fun getNotUsedPhotoFilename(isPhotoTypeGif: Boolean): String? {

        // Returns the lowest free slot number. For example, with photo1.jpg and photo2.gif
        // attached, slots 1 and 2 are taken, so the result is photo3.gif or photo3.jpg. Returns
        // null when all four numbers are in use.
        for (i in PHOTO_FILENAMES_JPG.indices) {
            val jpgFilename = PHOTO_FILENAMES_JPG[i]
            val gifFilename = PHOTO_FILENAMES_GIF[i]
            if (mAttachedFiles.none { media -> media.filename == jpgFilename || media.filename == gifFilename }) {
                return if (isPhotoTypeGif) gifFilename else jpgFilename
            }
        }
        return null
    }

    /**
     * Returns the first movie name not in use, or null when all four are taken; saveMovie turns
     * null into an error.
     */
    private fun getNotUsedVideoFilename(): String? {
        return VIDEO_FILENAMES.firstOrNull { filename ->
            mAttachedFiles.none { media -> media.filename == filename }
        }
    }

    suspend fun loadMediaFromUri(
        uris: Array<Uri>,
        parentProgressDialogSupport: ProgressDialogSupport? = null): Boolean {

        try {
            // A caller's dialog is reused so that nested loads show one dialog, but the finally
            // below closes it either way.
            val dialog = parentProgressDialogSupport ?: ProgressDialogSupport()
            try {
                dialog.showOrSetMessage(mActivity, "Loading... (1/2)", true)

                // mAttachedFiles is appended to from the IO dispatcher inside this block.
                val changed = withContext(Dispatchers.IO) {
                    logger.dd {"uris[${uris.size}]"}

                    // サムネイル生成時のサイズ
                    val context: Context = mActivity
                    val sampledSize = 150 // ImageView のサイズはhardcordではまずいが一旦これで。
                    val widthPx = TkUtil.dipToPixel(context, sampledSize)
                    val heightPx = TkUtil.dipToPixel(context, sampledSize)
                    var changedLocal = false

                    uris.forEach {uri ->
                        val type = context.contentResolver.getType(uri)
                        logger.dd {"uri[$uri], type[$type]"}
                        if (type != null && type.startsWith("video/")) {
                            // 動画添付の場合

                            // キャンセル判定
                            if (!canAttachMoreFile()) {
                                logger.ww("既に添付済みなのでキャンセル")
                                // This escapes withContext, so the finally closes the dialog and
                                // the catch shows the message. Items added earlier in the same
                                // batch stay in the list, but the redraw below is skipped.
                                throw MyAttachMediaErrorException("already attached movies")
                            }

                            // 取得したメディアファイルからファイル作成
                            val media = saveMovie(uri, type) { getNotUsedVideoFilename() }
                            mAttachedFiles.add(media)
                            changedLocal = true
                        } else {
                            // 画像添付の場合

                            // ロードできた画像のみファイルに保存する
                            val fullPath = mImageFileForTakePicture?.absolutePath
                            // mImageFileForTakePicture is non-null only during a camera load,
                            // because the picker actions clear it first. The same path then
                            // reaches saveImage and selects its re-encode branch.
                            val bitmap = ImageUtil.loadAndResizeImage(
                                uri,
                                widthPx,
                                heightPx,
                                context,
                                fullPath,
                                logger
                            )
                            // An image that fails to decode is skipped without telling the user.
                            if (bitmap == null) {
                                // スキップ
                            } else {
                                // 取得した画像をファイルに保存する
                                val media = saveImage(
                                    context,
                                    uri,
                                    mImageFileForTakePicture
                                ) { isPhotoTypeGif -> getNotUsedPhotoFilename(isPhotoTypeGif) }
                                if (media != null) {
                                    mAttachedFiles.add(media)
                                    changedLocal = true
                                }
                            }
                        }
                    }

                    changedLocal
                }

                // Phase two of the dialog covers the redraw on the main thread; it happens only if
                // at least one item was added.
                if (changed) {
                    dialog.setMessage("Loading... (2/2)")
                    restoreMediaSelection()
                    scrollToLastItem()
                }
                return changed
            } finally {
                // This closes the dialog even when the caller passed it in.
                dialog.close()
            }
        } catch (e: MyAttachMediaErrorException) {
            MyAlertDialog.Builder(mActivity)
                .setMessage(e.message)
                .setPositiveButton("OK")
                .show()
            return false
        }
    }

    /**
     * Its message is shown to the user verbatim in the dialog of loadMediaFromUri.
     */
    class MyAttachMediaErrorException: Exception {
        constructor(message: String): super(message)
    }

    /**
     * Redraws exactly as many slots as there are attachments and hides the rest, then refreshes
     * the button, the previews' state and the title. It is a suspend function, so it is called
     * from coroutines such as those in loadMediaFromUri and replaceImageFromUri.
     */
    suspend fun restoreMediaSelection() {
        // ImageViewに画像を復帰する（非同期）
        logger.dd {"restore image view"}
        val count = mAttachedFiles.size
        restoreImageViewAsync(count)
        // プレビューボタンのUI変更
        updateMediaSelectPreviewButtonState()
        // 選択写真数変更反映
        logger.ii("media selected count[${mAttachedFiles.size}]")
        mActivity.composeViewModel.updateTitle()
    }

    /**
     * Scrolls the preview strip so the last attachment's wrapper is at its left and top. It does
     * nothing without a scroll view or with an empty list.
     */
    private fun scrollToLastItem() {
        val horizontalScrollView = horizontalScrollView ?: return

        if (mAttachedFiles.isEmpty()) {
            logger.dd { "no files" }
            return
        }
        mActivity.lifecycleScope.launch {
            // The 100 ms delay gives the newly shown wrapper a layout pass, so its left and top
            // reflect its real position.
            delay(100)
            // For example, with three attachments this picks the wrapper of slot 3; the !! below
            // requires that view to exist.
            val viewId = getPicturePreviewAreaWrapperViewId(mAttachedFiles.size - 1)
            // 添付後最後の位置にスクロール
            val lastItemView = mActivity.findViewById<View>(viewId)!!
            val lastItemLeft = lastItemView.left
            val lastItemTop = lastItemView.top
            logger.dd { "scrollTo[$lastItemLeft,$lastItemTop]" }
            horizontalScrollView.scrollTo(lastItemLeft, lastItemTop)
        }
    }

    private fun showImageProperty(media: AttachedMedia) {
        logger.dd { "image property" }
    }

    /**
     * Copies the attachment to a temporary "edit.jpg" in shared storage, starts ACTION_EDIT with
     * read and write grants, and records the slot, the copy and the original length for
     * editPictureLauncher. Android 10+ uses a MediaStore copy tracked by URI; older versions use a
     * file in the app files directory tracked by path. The index must be valid for mAttachedFiles.
     */
    @SuppressLint("QueryPermissionsNeeded")
    private fun doEditPhoto(index: Int) {
        // 既存の画像を編集する
        val activity = mActivity

        val media = mAttachedFiles[index]
        val imageFile = media.toFile()

        // インテント構築
        val intent = Intent()
        intent.action = Intent.ACTION_EDIT

        val editImageFilename = "edit.jpg"
        val displayName = "temporary image file for editing"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val copiedUri = ScopedStorageUtil.copyImageFileWithPendingFlagForAfterAndroid10(
                activity.contentResolver, "DCIM/" + StorageUtil.EXTERNAL_FILE_DIRNAME,
                MediaStore.VOLUME_EXTERNAL_PRIMARY,
                editImageFilename,
                displayName,
                imageFile, media.type
            )
            logger.dd {"uri[$copiedUri]"}
            intent.setDataAndType(copiedUri, media.type)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            mEditPhotoRequestIndex = index
            mEditPhotoRequestFilePath = null
            mEditPhotoRequestFileUri = copiedUri
            // This is the baseline the cancel branch compares against to detect an overwrite.
            mEditPhotoRequestFileLength = imageFile.length()
            logger.dd {"request length: $mEditPhotoRequestFileLength"}
        } else {
            // If the directory is unavailable, the method returns without message or state change.
            val backupDirectory =
                StorageUtil.getInternalStorageAppFilesDirectoryAsFile(activity) ?: return

            // Returns the gallery URI and the copy's file path; the path is kept for the later
            // size check and deletion.
            val (imageUri, copiedFilePath) = ScopedStorageUtil.copyImageFileWithInsertGalleryUntilAndroid9(
                activity,
                backupDirectory,
                editImageFilename,
                displayName,
                imageFile, media.type
            )
            if (imageUri == null) {
                Toast.makeText(
                    activity,
                    "Cannot prepare the image file",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            logger.dd {"uri[$imageUri]"}
            intent.setDataAndType(imageUri, media.type)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            mEditPhotoRequestIndex = index
            mEditPhotoRequestFilePath = copiedFilePath // 復帰対策のため記憶しておく
            mEditPhotoRequestFileUri = null
            mEditPhotoRequestFileLength = imageFile.length()
        }

        // チェック.
        if (intent.resolveActivity(mActivity.packageManager) != null) {
            // インテント投入
            editPictureLauncher.launch(intent)
        } else {
            // With no app to handle the edit, the temporary copy is deleted at once.
            cleanupForEditFile()
            Toast.makeText(mActivity, "no edit app for [${media.type}]", Toast.LENGTH_SHORT).show()
        }
    }

    // filenameResolver が null を返した場合は添付できる数を超えている
    @Throws(MyAttachMediaErrorException::class)
    fun saveMovie(
        dataUri: Uri,
        type: String,
        filenameResolver: () -> String?
    ): AttachedMedia {

        // 動画ファイル操作
        val filename = filenameResolver()
        // A null name means every movie slot name is already in use.
        if (filename == null) {
            logger.ww("ファイル数が多いのでキャンセル")
            throw MyAttachMediaErrorException("no more movie filename")
        }

        val activity = mActivity

        // A failed copy becomes an exception, so loadMediaFromUri reports it in a dialog.
        if (!copyUriMediaToFile(activity, dataUri, filename)) {
            throw MyAttachMediaErrorException("cannot copy file from $dataUri")
        }
        val media = AttachedMedia(filename, type)
        val lastFileSize = media.toFile().length()
        // Files equal to or above the size limit are rejected; for example, a 600 MB video is at
        // least 536,870,912 bytes and throws.
        if (lastFileSize >= MAX_VIDEO_SIZE) {
            throw MyAttachMediaErrorException(
                "File size over (${Formatter.formatFileSize(activity, lastFileSize)} > ${Formatter.formatFileSize(activity, MAX_VIDEO_SIZE.toLong())})"
            )
        }

        return media
    }

    /**
     * Builds the popup for one slot: preview, properties, edit (photo editor or video cut), ALT
     * text when descriptions are enabled, cancel, and move left or right. The menu actions capture
     * media and index as they are when the menu is built.
     */
    fun showMediaClickMenu(v: View, index: Int) {
        logger.dd {"index[${index}]"}
        // 見た目
        val builder = mActivity.createIconAlertDialogBuilderFromIconProvider()
        // index must be within mAttachedFiles, or this throws before the menu appears.
        val media = mAttachedFiles[index]
        val tpIcons = TPIcons
        builder.addMenu(
            MenuIcon(tpIcons.previewImage),
            PublicR.string.write_view_picture_preview
        ) { showPreview(media, index) }
        builder.addMenu(
            MenuIcon(tpIcons.property),
            PublicR.string.movie_player_show_property
        ) {
            // Videos show movie properties for the file URI; images call showImageProperty in a
            // coroutine.
            if (media.isVideo()) {
                // ムービー
                MediaPropertyPresenter.showMovieProperty(
                    mActivity,
                    media.fullPathUri()
                )
            } else {
                // 画像
                mActivity.lifecycleScope.launch {
                    showImageProperty(media)
                }
            }
        }
        if (!media.isVideo()) {
            builder.addMenu(
                MenuIcon(tpIcons.editPictureOrVideo),
                PublicR.string.write_view_picture_edit
            ) { doEditPhoto(index) }
        } else {
            builder.addMenu(
                MenuIcon(tpIcons.editPictureOrVideo),
                PublicR.string.write_view_movie_cut_edit
            ) { mVideoDelegate.doEditVideo(index, media) }
        }
        if (mDescriptionMaxLength >= 1) {
            // The entry is titled with the current description itself, or with the generic ALT
            // label when there is none.
            val title: CharSequence = media.description?.takeIf { it.isNotEmpty() }
                ?: mActivity.getString(PublicR.string.alt_text)
            builder.addMenu(
                MenuIcon(tpIcons.mediaAltText),
                title
            ) {
                val imageView =
                    mActivity.findViewById<ImageView>(
                        getPicturePreviewImageViewIdByIndex(index)
                    )!!
                // The dialog gets the preview bitmap currently shown in the slot, not a fresh
                // decode of the file; the slot's drawable must be set.
                val bitmap = imageView.getDrawable().toBitmap()
                val presenter = ShowMediaAltDescriptionEditDialogPresenter(
                    mActivity,
                    media,
                    index,
                    mDescriptionMaxLength,
                    this
                )
                // The callback refreshes the ALT badges after the description is edited.
                presenter.show(bitmap) {
                    updateMediaSelectPreviewButtonState()
                }
            }
        }
        builder.addMenu(
            MenuIcon(tpIcons.cancelAttach),
            PublicR.string.write_view_picture_cancel
        ) {
            // The slot to cancel is taken from the clicked view's id, not from index. Unknown
            // ids fall back to the first slot.
            val targetIndex = when (v.id) {
                R.id.picture1_image_view,
                R.id.picture1_image_view_video_mark,
                R.id.picture1_image_view_wrapper
                    -> {
                    0
                }
                R.id.picture2_image_view,
                R.id.picture2_image_view_video_mark,
                R.id.picture2_image_view_wrapper
                    -> {
                    1
                }
                R.id.picture3_image_view,
                R.id.picture3_image_view_video_mark,
                R.id.picture3_image_view_wrapper
                    -> {
                    2
                }
                R.id.picture4_image_view,
                R.id.picture4_image_view_video_mark,
                R.id.picture4_image_view_wrapper
                    -> {
                    3
                }
                else -> {
                    0
                }
            }
            // The log shows the menu's index, while the cancelled slot is the targetIndex computed
            // above.
            logger.dd {"cancel[$index]"}
            cancelMediaSelectionByIndex(targetIndex)
        }

        // 順番入れ替え
        if (mAttachedFiles.size >= 2) {
            // Moving left needs a left neighbour and moving right needs a right one. For example,
            // [A,B,C] with index 1 moved left becomes [B,A,C]; filenames are unchanged and all
            // slots are redrawn.
            if (index >= 1) {
                builder.addMenu(
                    MenuIcon(tpIcons.moveMediaToLeft),
                    PublicR.string.write_view_move_to_left
                ) {
                    val changeTarget = index - 1 // mAttachedFilesのindex
                    val tmp = mAttachedFiles[changeTarget]
                    mAttachedFiles[changeTarget] = media
                    mAttachedFiles[index] = tmp

                    // 復帰
                    restoreImageViewInBackground(mPhotoAttachCountMax, null)
                }
            }
            if (index < mAttachedFiles.size - 1) {
                builder.addMenu(
                    MenuIcon(tpIcons.moveMediaToRight),
                    PublicR.string.write_view_move_to_right
                ) {
                    val changeTarget = index + 1 // mAttachedFilesのindex
                    val tmp = mAttachedFiles[changeTarget]
                    mAttachedFiles[changeTarget] = media
                    mAttachedFiles[index] = tmp

                    // 復帰
                    restoreImageViewInBackground(mPhotoAttachCountMax, null)
                }
            }
        }
        builder.create().show()
    }

    /**
     * The quick-action menu opens only after the permission named by
     * CS.PERMISSION_READ_MEDIA_IMAGES_OR_EXTERNAL_STORAGE is granted.
     */
    fun showMediaQuickAction() {
        val requiredPermission = CS.PERMISSION_READ_MEDIA_IMAGES_OR_EXTERNAL_STORAGE
        executeWithPermissionRequest(requiredPermission) {
            showMediaQuickActionIn()
        }
    }

    /**
     * Uses the PermissionsDispatcher ktx request. A rationale shows a proceed or cancel dialog, a
     * denial shows a toast, and "never ask again" shows a non-cancelable dialog that opens the app
     * details settings. logic runs only when the permission is granted.
     */
    private fun executeWithPermissionRequest(permission: String, logic: () -> Unit) {
        mActivity.constructPermissionsRequest(
            permission,
            onShowRationale = { request ->
                showRationaleForExternalStorage(request)
            },
            onPermissionDenied = {
                logger.ww("External storage permission denied")
                Toast.makeText(mActivity, "permission denied", Toast.LENGTH_SHORT).show()
            },
            onNeverAskAgain = {
                logger.ww("External storage permission denied (never ask)")
                // 設定画面から権限を付与してもらう
                val builder = MyAlertDialog.Builder(mActivity)
                builder.setMessage(PublicR.string.request_to_grant_storage_permission_on_settings)
                builder.setCancelable(false)
                builder.setPositiveButton(CommonR.string.common_ok) { _, _ ->
                    applicationDetailsSettingsLauncher.launch(SharedUtil.createApplicationDetailsSettingsOpenIntent(mActivity))
                }
                builder.show()
            },
            requiresPermission = {
                logic()
            }
        ).launch()
    }

    /**
     * Proceed or Cancel resumes or abandons the pending permission request.
     */
    private fun showRationaleForExternalStorage(request: PermissionRequest) {
        logger.ii("rationale storage permission")
        MyAlertDialog.Builder(mActivity)
            .setMessage(PublicR.string.require_storage_permission)
            .setPositiveButton(CommonR.string.common_ok) { _, _ ->
                request.proceed()
            }
            .setNegativeButton(CommonR.string.common_cancel) { _, _ ->
                request.cancel()
            }
            .show()
    }

    /**
     * Offers multi-select, single select, camera, and video choose and capture when videos are
     * allowed. Each entry only starts its flow; the results come back through the launchers above.
     */
    private fun showMediaQuickActionIn() {
        // 添付メディアのQuickAction（「選択/撮影」）
        val builder = mActivity.createIconAlertDialogBuilderFromIconProvider()
        val tpIcons = TPIcons
        builder.addMenu(
            MenuIcon(tpIcons.picture),
            (if (mPhotoAttachCountMax == 1)
                PublicR.string.write_view_picture_multi_select_alt
            else PublicR.string.write_view_picture_multi_select)
        ) {
            // Cleared so the picked images are not handled as camera shots.
            mImageFileForTakePicture = null // 初期化しておく

            // 写真選択（複数）
            val intent = Intent(mActivity, GalleryImagePickerActivityAlias::class.java).apply {
                type = "image/*"
                // The picker is told how many slots remain; for example, a limit of 4 with 1
                // attached allows 3.
                putExtra(
                    "IMAGE_SELECT_MAX",
                    mPhotoAttachCountMax - mAttachedFiles.size)
            }
            multiPictureLauncher.launch(intent)
        }
        builder.addMenu(
            MenuIcon(tpIcons.picture),
            PublicR.string.write_view_picture_select
        ) {
            try {
                // Same reset as the multi-select entry.
                mImageFileForTakePicture = null // 初期化しておく

                // 写真選択
                val action =
                    PrefUtil.sharedPreferences.getString("GalleryAction", Intent.ACTION_PICK)

                // インテント構築
                val intent = Intent()

                // Only an explicit ACTION_GET_CONTENT preference is honoured; any other stored
                // value falls back to ACTION_PICK.
                intent.action =
                    if (action == Intent.ACTION_GET_CONTENT) Intent.ACTION_GET_CONTENT else Intent.ACTION_PICK
                intent.type = "image/*"
                // 一時的な読取許可のフラグをセット.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                // インテント投入
                getPictureLauncher.launch(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(mActivity, "no gallery app", Toast.LENGTH_SHORT).show()
            }
        }
        if (this.getAllowAttachVideo()) {
            // 動画選択（mp4）
            builder.addMenu(MenuIcon(tpIcons.video), PublicR.string.write_view_movie_select) {
                mVideoDelegate.startChooseVideoActivity()
            }
        }

        // 撮影
        builder.addMenu(
            MenuIcon(tpIcons.camera),
            PublicR.string.write_view_picture_shot
        ) { startTakePicture() }

        if (this.getAllowAttachVideo()) {
            // 動画撮影（mp4）
            builder.addMenu(MenuIcon(tpIcons.video), PublicR.string.write_view_movie_shot) {
                mVideoDelegate.startTakeMovie()
            }
        }
        builder.create().show()
    }

    /**
     * Picks the attach icon by whether anything is attached. The first mAttachedFiles.size slots
     * are shown and the rest hidden; for example, 2 attachments with a limit of 4 shows slots 0
     * and 1. Badges and wrappers are updated, then the activity is notified.
     */
    fun updateMediaSelectPreviewButtonState() {
        // ボタンのアイコン更新
        val button = mActivity.findViewById<MaterialButton>(R.id.picture_select_button)!!
        val icon = (if (mAttachedFiles.size >= 1) {
            TPIcons.attached
        } else {
            TPIcons.attach
        }).toDrawable(
            mActivity,
            sizeDip = IconSize(28)
        )
        button.icon = icon

        // 画像プレビューの見せる/隠す更新
        for (index in 0 until mPhotoAttachCountMax) {
            // Every slot view up to mPhotoAttachCountMax must exist, or the !! throws.
            val imageView = mActivity.findViewById<View>(getPicturePreviewImageViewIdByIndex(index))!!

            // visibility
            val visibility = if (mAttachedFiles.size >= index + 1) {
                // 表示
                View.VISIBLE
            } else {
                // 非表示
                View.GONE
            }
            imageView.visibility = visibility
            updateAltTextAndVideoMark(index)
            updateWrapperAreaVisibility(index)
        }
        // Runs after the views are updated, so the activity sees the new attachment state.
        mActivity.onChangedSelectedPicture()
    }

    /**
     * A video opens the movie player on its file URI. An image opens the image viewer over all
     * attachments' URIs, videos included, starting at selectedIndex. The viewer's result returns
     * through previewLauncher, which can start doEditPhoto.
     */
    fun showPreview(attachedMedia: AttachedMedia, selectedIndex: Int) {
        if (attachedMedia.isVideo()) {
            val uri = attachedMedia.fullPathUri()
            mActivity.mediaUrlPresenter.openMoviePlayer(mActivity, uri, uri, null, null)
        } else {
            // 画像プレビュー
            val previewPaths = Array(mAttachedFiles.size) {
                mAttachedFiles[it].fullPathUri()
            }
            // previewPaths[0] exists because attachedMedia comes from the non-empty
            // mAttachedFiles.
            val intent = mActivity.activityProvider.createImageViewerActivityIntent(
                mActivity,
                ImageViewerMediaParam(
                    previewPaths,
                    previewPaths[0],
                    selectedIndex,
                    true
                )
            )
            previewLauncher.launch(intent)
        }
    }
}
