/*
 * Connects the compose screen to outside apps that pick, record and trim videos, and passes every
 * result to the shared FileAttachDelegate. Pick and capture results go to
 * delegate.loadMediaFromUri. Editing copies the attachment to edit.mp4 and stores the index, path,
 * length and FileProvider Uri on the delegate. It then starts the trim app, and on return it
 * replaces the attachment at that index and calls cleanupForEditFile. If the trim app is missing
 * or too old, a dialog sends the user to its store page.
 */
package com.fennoria.publish_common.usecase

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.fennoria.auth_api.di.asAuthInstanceProvider
import com.fennoria.domain.Stats
import com.fennoria.public_resource.R
import com.fennoria.publish_common.ComposeActivityBase
import com.fennoria.publish_common.model.AttachedMedia
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.SharedUtil
import java.io.File
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.AppUtil
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StorageUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 *  Delegate class for I/O and editing with external movie viewing apps
 */
class VideoAttachDelegate(
    private val mActivity: ComposeActivityBase,
    private val delegate: FileAttachDelegate,
    private val logger: MyLogger
) {
    /**
     * The store page's result code is ignored. Only a fresh install check decides what happens
     * next, and if it passes, editing starts on attachment 0 rather than on the one first
     * requested. Like all the launchers here, this is registered while the object is built, so the
     * delegate must be created before the activity is started.
     */
    private val lvcStoreLauncher = mActivity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {

        // ストアから戻ってきたときにインストール済みなら LVC を起動する
        if (isLVCInstalled()) {
            logger.dd { "インストール済みなので LVC を起動する" }
            startEditVideo(0, delegate.mAttachedFiles[0])
        }
    }

    /**
     * GetContent returns at most one Uri, or null when the user cancels. Loading runs in
     * lifecycleScope, so it is dropped if the activity is destroyed.
     */
    private val getVideoLauncher = mActivity.registerForActivityResult(ActivityResultContracts.GetContent()) { result: Uri? ->
        // 選択結果は result。1つのみ。
        // 未選択の場合には null になる
        if (result != null) {
            mActivity.lifecycleScope.launch {
                delegate.loadMediaFromUri(arrayOf(result))
            }
        }
    }
    private val takeVideoLauncher = mActivity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        loadTakenVideo(result.resultCode, result.data)
    }
    private val editVideoLauncher = mActivity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        loadEditedVideo(result.resultCode, result.data)
    }

    /**
     * The debug package is checked first, and either package counts only at version code 12 or
     * higher. For example, debug at 11 and release at 12 returns true through the second branch.
     */
    private fun isLVCInstalled(): Boolean {
        if (AppUtil.getApplicationVersionCode(mActivity, LVC_PACKAGE_NAME_DEBUG) >= LVC_VERSION_CODE_LIMIT) {
            logger.dd { "LVC(debug) installed" }
            return true
        } else if (AppUtil.getApplicationVersionCode(mActivity, LVC_PACKAGE_NAME) >= LVC_VERSION_CODE_LIMIT) {
            logger.dd { "LVC installed" }
            return true
        } else {
            logger.dd { "LVC not installed" }
            return false
        }
    }

    /**
     * This is the public entry for editing an attachment: it either starts the trim app at once or
     * shows the store dialog.
     */
    fun doEditVideo(index: Int, attachedMedia: AttachedMedia) {
        if (isLVCInstalled()) {
            startEditVideo(index, attachedMedia)
        } else {
            logger.dd { "LVC が未インストールなのでストアを案内する" }
            showIntroLVCStoreDialog()
        }
    }

    /**
     * This reads the state that startEditVideo left on the delegate. The !! below assumes that a
     * path was stored before the trim app was launched.
     */
    private fun loadEditedVideo(resultCode: Int, result: Intent?) {
        //--------------------------------------------------------------------------------------------
        // 動画編集完了
        //--------------------------------------------------------------------------------------------

        logger.dd { "編集完了: result[$resultCode] data[${result?.data}]" }

        if (resultCode == Activity.RESULT_OK) {
            // 正常に編集された

            // 編集済みのファイルを読み込み、所定の位置に保存する
            var uri: Uri?

            val requestFilePath = delegate.mEditPhotoRequestFilePath!!
            // File.length gives 0 for a missing file, so a deleted copy takes the fallback branch.
            val currentFileLength = File(requestFilePath).length()
            logger.dd { " requestSize[${delegate.mEditVideoRequestFileLength}], currentSize[$currentFileLength]" }
            // A changed, non-empty length means the trim app overwrote the copy in place. For
            // example, 5,000,000 bytes shrinking to 3,200,000 uses the FileProvider Uri. An
            // unchanged 5,000,000, or 0, falls back to the Uri the app returned, which may be
            // null.
            if (currentFileLength > 0 && currentFileLength != delegate.mEditVideoRequestFileLength) {
                // ファイルが編集済みなら mEditVideoRequestFileUri を使う
                uri = delegate.mEditVideoRequestFileUri
            } else {
                // 未編集の場合など
                uri = result?.data
            }

            // 対象を置き換える
            replaceVideoFromUri(uri, delegate.mEditPhotoRequestIndex)

        } else {
            // エラー対応
            delegate.cleanupForEditFile()
        }
    }

    /**
     * A capture result is used only on RESULT_OK with a non-null Intent and a data Uri. Anything
     * else is silently ignored.
     */
    private fun loadTakenVideo(resultCode: Int, result: Intent?) {
        //--------------------------------------------------------------------------------------------
        // 動画撮影完了
        //--------------------------------------------------------------------------------------------

        logger.dd { "resultCode[$resultCode" }
        if (resultCode == Activity.RESULT_OK && result != null) {
            // 撮影した動画の Uri
            result.data?.let { _uri ->
                mActivity.lifecycleScope.launch {
                    delegate.loadMediaFromUri(arrayOf(_uri))
                }
            }
        }
    }

    /**
     * The copy is made on a background dispatcher behind a progress dialog. The delegate's edit
     * state is set only after a successful copy, and the trim activity is launched back on the
     * main thread.
     */
    private fun startEditVideo(index: Int, attachedMedia: AttachedMedia) {
        //--------------------------------------------------------------------------------------------
        // 動画編集開始
        //--------------------------------------------------------------------------------------------
        val activity = mActivity

        activity.lifecycleScope.launch {

            // ここでコピーする
            logger.dd { "コピー開始" }
            val uri = Stats.useLocalAccessingFiles {
                CoroutineUtil.progressDialog(activity, "Loading...") {
                    val uri = withContext(Dispatchers.Default) {

                        // 編集用ファイルを作成する
                        val srcFile = attachedMedia.fullPath()
                        // If there is no app files directory, the block yields null and the edit
                        // is cleaned up below.
                        val cacheDir = StorageUtil.getInternalStorageAppFilesDirectoryAsFile(activity)
                            ?: return@withContext null

                        // The name is fixed, so each edit overwrites the previous edit.mp4.
                        val distFile = cacheDir.path + "/edit.mp4"
                        if (!IOUtil.copyFile(File(srcFile), File(distFile))) {
                            // Toasts must be shown on the main thread, while this block runs on
                            // Default.
                            withContext(Dispatchers.Main) {
                                Toast.makeText(activity, "Cannot prepare the video file", Toast.LENGTH_SHORT).show()
                            }
                            return@withContext null
                        }

                        delegate.mEditPhotoRequestIndex = index
                        delegate.mEditPhotoRequestFilePath = distFile
                        delegate.mEditVideoRequestFileLength = File(distFile).length()


                        // file to uri
                        SharedUtil.getUriForFileProvider(activity, distFile).also {
                            delegate.mEditVideoRequestFileUri = it
                        }
                    }
                    uri
                }
            }
            // This null covers both a missing directory and a failed copy.
            if (uri == null) {
                logger.ee("cannot get movie url")
                delegate.cleanupForEditFile()
                return@launch
            }
            logger.dd { "movie uri[$uri]" }

            // 動画編集
            val intent = Intent()
            // Here any installed version greater than 0 gets an explicit component, unlike the
            // check against 12 above. If neither package is found, no class is set and the TRIM
            // action resolves implicitly.
            if (AppUtil.getApplicationVersionCode(activity, LVC_PACKAGE_NAME_DEBUG) > 0) {
                // for Debug
                intent.setClassName(
                    LVC_PACKAGE_NAME_DEBUG,
                    LVC_MAIN_ACTIVITY_CLASSNAME
                )
            } else if (AppUtil.getApplicationVersionCode(activity, LVC_PACKAGE_NAME) > 0) {
                intent.setClassName(
                    LVC_PACKAGE_NAME,
                    LVC_MAIN_ACTIVITY_CLASSNAME
                )
            }
            intent.action = "com.android.camera.action.TRIM"
            intent.putExtra("OVERWRITE_MODE", true)
            logger.dd { "uri[$uri]" }
            intent.setDataAndType(uri, attachedMedia.type)
            // Without these grants the outside app could not open the FileProvider Uri. Write
            // access is needed because OVERWRITE_MODE edits the file in place.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // If nothing handles the intent, the edit state is cleared before the toast, so no
            // stale request remains.
            if (intent.resolveActivity(activity.packageManager) != null) {
                logger.dd { "startActivity" }
                editVideoLauncher.launch(intent)
            } else {
                delegate.cleanupForEditFile()
                Toast.makeText(activity, "no edit app for [" + attachedMedia.type + "]", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The store URL comes from the flavor constants. Because it opens through lvcStoreLauncher,
     * returning from the store re-runs the install check.
     */
    private fun showIntroLVCStoreDialog() {
        val builder = MyAlertDialog.Builder(mActivity)
        builder.setMessage(R.string.write_view_movie_install_lvc)
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok) { _, _ ->
            val u = mActivity.asAuthInstanceProvider().flavorConstants.lvcPlayStoreUrl
            val uri = Uri.parse(u)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            lvcStoreLauncher.launch(intent)
        }
        builder.show()
    }

    private fun replaceVideoFromUri(uri: Uri?, index: Int) {
        logger.ii("uri[$uri], index[$index]")
        // An out-of-range index or a null Uri returns before the coroutine starts, so
        // cleanupForEditFile is not reached on these paths.
        if (index < 0 || index >= delegate.mAttachedFiles.size) {
            logger.ee("out of index[" + index + ", [" + delegate.mAttachedFiles.size + "]")
            return
        }
        if (uri == null) {
            logger.ee("uri is null")
            return
        }

        mActivity.lifecycleScope.launch {
            try {
                // The MIME type lookup and saving the movie run on IO. A null type is turned into
                // the error that the catch below shows as a dialog.
                withContext(Dispatchers.IO) {
                    val contentResolver = mActivity.contentResolver
                    val mimeType = contentResolver.getType(uri)
                    logger.dd { "uri[$uri], type[$mimeType]" }
                    if (mimeType == null) {
                        throw FileAttachDelegate.MyAttachMediaErrorException("invalid MimeType")
                    }
                    // The lambda gives saveMovie the current attachment's filename, and the new
                    // media then takes that slot.
                    val attachedMedia = delegate.saveMovie(uri, mimeType) { delegate.mAttachedFiles[index].filename }
                    delegate.mAttachedFiles[index] = attachedMedia
                }
                // This runs back on the main thread, only after the list slot has been replaced.
                delegate.restoreMediaSelection()

            } catch (e: FileAttachDelegate.MyAttachMediaErrorException) {
                val errorMessage = e.message

                // ダイアログ表示
                jp.quasatro.ui.MyAlertDialog.Builder(mActivity)
                    .setMessage(errorMessage)
                    .setPositiveButton("OK")
                    .show()
            }

            // This runs after a success or after a caught attach error. Other exceptions skip it.
            delegate.cleanupForEditFile()
        }
    }

    fun startChooseVideoActivity() {
        try {
            // 直接 {@link android.content.Intent#ACTION_GET_CONTENT} のfiltered intentをリクエストする
            getVideoLauncher.launch("video/*")
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(mActivity, "no gallery app", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * カメラで動画撮影を行う
     */
    fun startTakeMovie() {
        // If no activity handles ACTION_VIDEO_CAPTURE, launching throws ActivityNotFoundException,
        // which is shown as a toast.
        try {
            val intent = Intent()
            intent.action = MediaStore.ACTION_VIDEO_CAPTURE
            takeVideoLauncher.launch(intent)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(mActivity, "no camera app", Toast.LENGTH_SHORT).show()
        }

    }

    companion object {
        const val LVC_PACKAGE_NAME_DEBUG = "jp.quasatro.videocutter.debug"
        /**
         * This minimum version code applies to both packages in isLVCInstalled, but not to the
         * component choice in startEditVideo.
         */
        const val LVC_VERSION_CODE_LIMIT = 12
        const val LVC_PACKAGE_NAME = "jp.quasatro.videocutter"
        const val LVC_MAIN_ACTIVITY_CLASSNAME = "jp.quasatro.videocutter.MainActivity"
    }
}
