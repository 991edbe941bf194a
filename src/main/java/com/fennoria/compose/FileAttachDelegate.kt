/*
 * Lets a compose screen attach up to mPhotoAttachCountMax images or a single video, and shows them
 * as thumbnails in up to four preview slots. A menu action starts an external picker, camera or
 * editor with a request code. onActivityResult then sends the result to loadMediaFromUri or
 * replaceImageFromUri. LoadImageFromUriTask copies or re-encodes each item into an app-private
 * file with a fixed name and appends an AttachedMedia to mAttachedFiles. RestoreImageViewTask then
 * decodes thumbnails, and updatePictureSelectPreviewButtonState notifies the activity.
 * mAttachedFiles is the shared state, and its order is the slot order; the camera file and
 * edit-request fields are saved and restored with the instance state so a result can still be
 * matched after the activity is recreated.
 */
package com.fennoria.compose

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import com.b.a.a.a.a_2
import com.b.a.a.a.c_2
import com.fennoria.R
import com.fennoria.domain.MenuAction
import com.fennoria.core.util.IconAlertDialogUtil
import com.fennoria.core.util.IconUtil
import com.fennoria.core.util.PrefUtil
import com.fennoria.domain.FuncColor
import com.fennoria.ui.GalleryImagePicker
import com.fennoria.ui.ImageViewerActivity
import com.fennoria.util.MovieUtil
import com.fennoria.util.TPUtil

import d.a.b_2

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import jp.quasatro.util.FileUtil
import jp.quasatro.util.ImageUtil
import jp.quasatro.util.MyAsyncTask
import jp.quasatro.util.MyLog
import jp.quasatro.util.StorageUtil
import jp.quasatro.util.StringResources
import jp.quasatro.ui.DialogHelper

import org.json.JSONException
import org.json.JSONObject

// 画像・動画の添付処理
class FileAttachDelegate(
    private val mActivity: ComposeActivityBase,
    @JvmField val mPhotoAttachCountMax: Int
) {
    /**
     * Entry i is shown in the preview slot returned by getPicturePreviewImageViewIdByIndex(i).
     * Swaps, removals and appends change which slot a file appears in. onRestoreInstanceState may
     * replace the whole list, so hold no reference to it across that call.
     */
    @JvmField
    var mAttachedFiles = ArrayList<AttachedMedia>()

    /**
     * 添付ファイルが追加可能か？を返す
     *
     * @return 追加可能ならtrue
     */
    // 動画ファイルが１ファイルでもあったら画像ファイルは追加できない
    fun canAttachMoreFile(): Boolean {
        // A full list blocks further attachments, and so does a video in the first entry, because
        // a video is only offered when nothing is attached. For example, with a maximum of 4:
        // three images gives true, four gives false, and one video gives false.
        return if (mAttachedFiles.size >= mPhotoAttachCountMax) {
            false
        } else if (mAttachedFiles.size > 0 && mAttachedFiles[0].isVideo) {
            false
        } else true
    }

    /**
     * showMediaQuickAction uses this count to offer the video picker only when the list is empty.
     */
    val attachedFileCount: Int
        get() = mAttachedFiles.size


    // region onActivityResult
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result codes not listed here are ignored. Single image picks and movie picks share the
        // same loader; LoadImageFromUriTask decides image or video from the content type, not from
        // the request code.
        when (requestCode) {
            REQUEST_GET_PICTURE -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val u = data.data
                    loadMediaFromUri(arrayOf(u),
                        Runnable { mActivity.onAfterPictureGotOrTaken(u) })
                }
            }
            REQUEST_GET_MULTI_PICTURE -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The multi-select picker returns URI strings under "SELECTED_URI_LIST". The
                    // array is pre-filled with Uri.EMPTY only to get its size, then each slot is
                    // replaced by the parsed string, so two strings give two Uris.
                    val selectedUriList = data.getStringArrayListExtra("SELECTED_URI_LIST")
                    val selectedUris = Array(selectedUriList!!.size) { Uri.EMPTY }
                    for (i in selectedUriList!!.indices) {
                        selectedUris[i] = Uri.parse(selectedUriList!![i])
                        MyLog.verbose(" uri[" + selectedUris[i] + "]")
                    }

                    // No callback is passed, so onAfterPictureGotOrTaken is not called for
                    // multi-select picks.
                    loadMediaFromUri(selectedUris, null)
                }
            }
            REQUEST_GET_MOVIE -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val u = data.data
                    loadMediaFromUri(arrayOf(u),
                        Runnable { mActivity.onAfterPictureGotOrTaken(u) })
                }
            }
            // Camera results are handled in loadTakenPicture, which has to cope with cameras that
            // return no URI.
            REQUEST_TAKE_PICTURE -> loadTakenPicture(resultCode, data)
            REQUEST_TAKE_VIDEO -> loadTakenVideo(resultCode, data)
            // An edit can come back in two ways. RESULT_OK with data replaces the image from the
            // returned URI. RESULT_CANCELED is also checked, because some editors save over the
            // file in place and report cancel.
            REQUEST_EDIT_PICTURE -> {
                MyLog.debug("編集完了: result[$resultCode] data[${data?.data ?: "null"}]")

                // 編集結果の画像で差し替える
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // mEditPhotoRequestIndex was set in doEditPhoto before the editor launched, so
                    // it names the entry that was sent for editing.
                    replaceImageFromUri(data.data, mEditPhotoRequestIndex)
                }

                // ファイル更新（上書き保存）されたかどうか判定する
                if (resultCode == Activity.RESULT_CANCELED) {
                    // ファイル長判定
                    val len = File(mEditPhotoRequestFilePath!!).length()
                    if (len > 0 && len != mEditPhotoRequestFileLength) {
                        // 編集されている
                        replaceImageFromUri(Uri.parse("file://" + mEditPhotoRequestFilePath!!),
                            mEditPhotoRequestIndex)
                    }
                }

                // 一時ファイルを削除
                cleanupForEditFile()
            }
        }
    }
    // endregion

    // region onSaveInstanceState
    fun onSaveInstanceState(outState: Bundle) {
        // Stores only what cannot be rebuilt from the views: the camera target path, the attached
        // file names, and the edit-request index, path and original length.
        MyLog.info("WriteViewBaseWithFileAttach: onSaveInstanceState")
        if (mImageFileForTakePicture != null) {
            outState.putString("ImageFileForTakePicture", mImageFileForTakePicture!!.absolutePath)
        }

        val temp = ArrayList<String>()
        for (media in mAttachedFiles) {
            // Only the file name is saved. On restore each entry is rebuilt with the
            // single-argument AttachedMedia constructor.
            temp.add(media.filename)
        }
        outState.putStringArrayList("AttachedImageFilenames", temp)

        outState.putInt("EditPhotoRequestIndex", mEditPhotoRequestIndex)
        if (mEditPhotoRequestFilePath != null) {
            outState.putString("EditPhotoRequestFilePath", mEditPhotoRequestFilePath)
        }
        outState.putLong("EditPhotoRequestFileLength", mEditPhotoRequestFileLength)
    }
    // endregion

    // region onRestoreInstanceState
    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        MyLog.info("WriteViewBaseWithFileAttach: onRestoreInstanceState")
        // The camera target is restored so that a REQUEST_TAKE_PICTURE result that arrives after
        // recreation can still find the written file.
        val path = savedInstanceState.getString("ImageFileForTakePicture")
        if (path != null) {
            mImageFileForTakePicture = File(path)
        }
        val filenames = savedInstanceState
                .getStringArrayList("AttachedImageFilenames")
        // With no saved list, a fresh empty list replaces the current one.
        if (filenames == null) {
            mAttachedFiles = ArrayList<AttachedMedia>()
        } else {
            // A saved list longer than the slot count is discarded rather than restored. Otherwise
            // the names are appended to the current list.
            if (filenames.size > mPhotoAttachCountMax) {
                // インデックスおかしいので初期化
                mAttachedFiles.clear()
            } else {
                // 正しく復元
                for (s in filenames) {
                    mAttachedFiles.add(AttachedMedia(s))
                }
            }
        }
        // Each getter falls back to the current field value when its key is absent. The path has
        // no such fallback and becomes null when it was not saved.
        mEditPhotoRequestIndex = savedInstanceState.getInt("EditPhotoRequestIndex", mEditPhotoRequestIndex)
        mEditPhotoRequestFilePath = savedInstanceState.getString("EditPhotoRequestFilePath")
        mEditPhotoRequestFileLength = savedInstanceState.getLong("EditPhotoRequestFileLength", mEditPhotoRequestFileLength)

        // プレビューも復元
        restoreImageViewInBackground(mPhotoAttachCountMax, null)

        // This runs while the thumbnail task started just above is still decoding. Slot visibility
        // and the button colour therefore follow the restored list before the bitmaps arrive.
        updatePictureSelectPreviewButtonState()
    }
    // endregion

    // region mediaクリックメニュー(プレビュー)
    fun showMediaQuickAction(includeVideoItem: Boolean) {


        // 選択ダイアログ表示
        val selectImageDialog = DialogHelper.Builder(mActivity)
        // dialogItems and actionList are parallel: clicking row n runs actionList[n]. Every
        // optional row must add to both lists or to neither, or the clicks will run the wrong
        // actions.
        val dialogItems = ArrayList<Any>()
        val actionList = ArrayList<Runnable>()

        // 複数画像選択
        dialogItems.add(IconUtil.createIconItem(mActivity, if (mPhotoAttachCountMax == 1) R.string.write_view_picture_multi_select_alt else R.string.write_view_picture_multi_select, a_2.PICTURE, FuncColor.view))
        // Clearing the camera file makes LoadImageFromUriTask treat these picks as plain copies,
        // not as camera output to re-encode. IMAGE_SELECT_MAX is the number of free slots; for
        // example, a maximum of 4 with 1 attached gives 3.
        actionList.add(Runnable {
            mImageFileForTakePicture = null
            // GalleryImagePickerを使って複数選択する
            val intent = Intent(mActivity, GalleryImagePicker::class.java)
            intent.type = "image/*"
            intent.putExtra("IMAGE_SELECT_MAX", mPhotoAttachCountMax - mAttachedFiles.size)
            mActivity.startActivityForResult(intent, REQUEST_GET_MULTI_PICTURE)
        })

        // 画像選択
        dialogItems.add(IconUtil.createIconItem(mActivity, R.string.write_view_picture_select, a_2.PICTURE, FuncColor.view))
        actionList.add(Runnable {
            try {
                // 内臓アプリによって処理が異なる場合あり
                mImageFileForTakePicture = null
                val intent = Intent()
                val pref = PrefUtil.getSharedPreferences(mActivity)
                // Only a stored value equal to ACTION_GET_CONTENT selects it. The default and any
                // other value use ACTION_PICK.
                val action = pref!!.getString("GalleryAction", Intent.ACTION_PICK)
                if (action == Intent.ACTION_GET_CONTENT) {
                    intent.action =
                        Intent.ACTION_GET_CONTENT // 【標準】すべてのアプリ(文書管理系も含む)
                } else {
                    intent.action =
                        Intent.ACTION_PICK // 画像選択アプリ
                }
                intent.type = "image/*"
                mActivity.startActivityForResult(intent, REQUEST_GET_PICTURE)
            } catch (e: ActivityNotFoundException) {
                // Starting an intent with no matching app throws ActivityNotFoundException; it is
                // caught here and shown as a toast.
                Toast.makeText(mActivity, "no gallery app", Toast.LENGTH_SHORT).show()
            }
        })

        // 動画選択(すでに画像添付があるときは不可)
        if (includeVideoItem && attachedFileCount == 0) {
            // The video row needs an empty list, which keeps a video as the first and only
            // attachment, as canAttachMoreFile expects.
            dialogItems.add(IconUtil.createIconItem(mActivity, R.string.write_view_movie_select, a_2.VIDEO, FuncColor.view))
            actionList.add(Runnable {
                try {
                    // 内臓アプリによって処理が異なる場合あり
                    val intent = Intent()
                    val pref = PrefUtil.getSharedPreferences(mActivity)
                    val action = pref!!.getString("GalleryAction", Intent.ACTION_PICK)
                    if (action == Intent.ACTION_GET_CONTENT) {
                        intent.action =
                            Intent.ACTION_GET_CONTENT // 【標準】すべてのアプリ(文書管理系も含む)
                    } else {
                        intent.action =
                            Intent.ACTION_PICK // 画像選択アプリ
                    }
                    intent.type = "video/*"
                    mActivity.startActivityForResult(intent, REQUEST_GET_MOVIE)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(mActivity, "no gallery app", Toast.LENGTH_SHORT).show()
                }
            })
        }

        // 写真を撮る
        dialogItems.add(IconUtil.createIconItem(mActivity, R.string.write_view_picture_shot, a_2.CAMERA, FuncColor.view))
        // Photo capture is always offered, while video capture below needs API 21 or higher.
        actionList.add(Runnable { startTakePicture() })

        // 動画を撮る
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            dialogItems.add(IconUtil.createIconItem(mActivity, R.string.write_view_movie_shot, a_2.VIDEO, FuncColor.view))
            actionList.add(Runnable { startTakeMovie() })
        }

        // The bounds check ignores any click position that has no action.
        selectImageDialog.setAdapter(IconAlertDialogUtil.createAdapter(mActivity, dialogItems), DialogInterface.OnClickListener { dialog, which ->
            if (which >= 0 && which < actionList.size) {
                actionList[which].run()
            }
        })
        selectImageDialog.create().show()
    }
    // endregion

    // region Preview Manager
    fun updatePictureSelectPreviewButtonState() {
        // The attach icon is blue when anything is attached and grey otherwise. Each slot i is
        // shown only when the list has at least i+1 entries; for example, two files show slots 0
        // and 1 and hide slots 2 and 3.
        val pictureSelectButton = mActivity.findViewById<ImageButton>(R.id.picture_select_button)

        pictureSelectButton.setImageDrawable(IconUtil.createIconicFontDrawable(mActivity, a_2.ATTACH, 28, if (mAttachedFiles.size > 0) 0xff1478ff.toInt() else 0xff909090.toInt()))

        run {
            for (i in 0 until mPhotoAttachCountMax) {
                val imageView = mActivity.findViewById<View>(getPicturePreviewImageViewIdByIndex(i))
                imageView.visibility = if (mAttachedFiles.size >= i + 1) View.VISIBLE else View.GONE
            }
        }

        updateVideoMark()

        // The activity is told last, so it sees the updated list and views.
        mActivity.onChangedSelectedPicture()
    }

    /**
     * Only the first slot carries the play mark, because a video can only be the first and sole
     * attachment.
     */
    private fun updateVideoMark() {
        if (mAttachedFiles.size > 0) {
            val iv = mActivity.findViewById<ImageView>(R.id.picture1_image_view_video_mark)
            if (mAttachedFiles[0].isVideo) {
                iv?.visibility = View.VISIBLE
                iv?.setImageDrawable(
                    IconUtil.createIconicFontDrawable(
                        mActivity,
                        c_2.PLAY_CIRCLE,
                        32,
                        0xff1ab0d6.toInt()
                    )
                )
            } else {
                iv?.visibility = View.GONE
            }
        }
    }

    /**
     * An id of 0 clears everything and blanks every slot. Any other id is a preview view id,
     * mapped to a list index, and an unknown id maps to index 0. For example, picture3_image_view
     * removes index 2, the later entries shift left, and the restore task redraws the slots in
     * their new order.
     */
    fun cancelPictureSelection(id: Int) {
        if (id == 0) {
            // すべてクリア
            mAttachedFiles.clear()
            for (i in 0 until mPhotoAttachCountMax) {
                val iv = mActivity.findViewById<ImageView>(getPicturePreviewImageViewIdByIndex(i))
                iv.setImageBitmap(null)
            }
        } else {
            // 指定行を削除
            var target: Int
            when (id) {
                R.id.picture2_image_view -> target = 1
                R.id.picture3_image_view -> target = 2
                R.id.picture4_image_view -> target = 3
                else -> target = 0
            }
            // This guards against a slot that is on screen but has no entry behind it.
            if (mAttachedFiles.size <= target) {
                MyLog.warn("cancelPictureSelection: index error, target[$target], mAttachedImageFilenames.size[${mAttachedFiles.size}]")
                return
            }

            // 削除してファイルがない部分をつめる
            mAttachedFiles.removeAt(target)

            // 残りを詰める
            restoreImageViewInBackground(mPhotoAttachCountMax, null)
        }

        // ボタン再描画
        updatePictureSelectPreviewButtonState()

        // タイトル更新
        mActivity.doUpdateTitle()
    }
    // endregion

    // region Take Picture
    private var mImageFileForTakePicture: File? = null

    private fun startTakePicture() {
        // 写真を撮る
        try {
            val intent = Intent()
            intent.action = MediaStore.ACTION_IMAGE_CAPTURE
            val fileName = System.currentTimeMillis().toString() + ".jpg"
            mImageFileForTakePicture = File(StorageUtil.getTemporaryDirectory(mActivity), fileName)
            var u: Uri? = null
            u = if (android.os.Build.VERSION.SDK_INT >= 23) {
                TPUtil.getUriForFileProvider(mActivity, mImageFileForTakePicture!!.absolutePath)
            } else {
                Uri.fromFile(mImageFileForTakePicture)
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, u)
            mActivity.startActivityForResult(intent, REQUEST_TAKE_PICTURE)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(mActivity, "no camera app", Toast.LENGTH_SHORT).show()
        }

    }

    private fun loadTakenPicture(resultCode: Int, data: Intent?) {
        MyLog.debug("resultCode[$resultCode]")
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        if (data != null && data.data != null) {
            // 撮影結果のURIが返ってきた場合
            val dataUri = data.data
            MyLog.info("picture taken(typeA) [" + dataUri!!.toString() + "]")
            loadMediaFromUri(arrayOf(dataUri), Runnable { mActivity.onAfterPictureGotOrTaken(dataUri) })
        } else if (mImageFileForTakePicture == null) {
            // With no URI in the result and no known output file there is nothing to load, so an
            // error toast is shown.
            Toast.makeText(mActivity, R.string.write_view_cannot_get_photo_error, Toast.LENGTH_LONG).show()
        } else {
            // 撮影先ファイルを MediaStore に登録する
            val values = ContentValues()
            values.put(MediaStore.Images.Media.TITLE, mImageFileForTakePicture!!.name)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            values.put(MediaStore.Images.Media.DATA, mImageFileForTakePicture!!.absolutePath)
            val insertedUri = mActivity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

            val dataUri = Uri.fromFile(mImageFileForTakePicture)
            MyLog.info("picture taken(typeB) [$dataUri] [$insertedUri]")
            // The camera file is cleared only in the completion callback. The background task
            // reads mImageFileForTakePicture while it decodes and saves, so clearing it earlier
            // would switch that load to the plain copy path.
            loadMediaFromUri(arrayOf(dataUri), Runnable {
                mImageFileForTakePicture = null
                mActivity.onAfterPictureGotOrTaken(insertedUri)
            })
        }
    }
    // endregion

    // region 動画を撮る
    private fun startTakeMovie() {
        // 動画を撮る
        try {
            // No EXTRA_OUTPUT is given, so the recorded video is taken from the URI the camera app
            // returns.
            val intent = Intent()
            intent.action = MediaStore.ACTION_VIDEO_CAPTURE
            mActivity.startActivityForResult(intent, REQUEST_TAKE_VIDEO)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(mActivity, "no camera app", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * A non-OK result or a missing URI is ignored without any message.
     */
    private fun loadTakenVideo(resultCode: Int, data: Intent?) {
        MyLog.debug("resultCode[$resultCode")
        if (resultCode == Activity.RESULT_OK && data != null && data.data != null) {
            val dataUri = data.data
            loadMediaFromUri(arrayOf(dataUri!!), Runnable { mActivity.onAfterPictureGotOrTaken(dataUri) })
        }
    }
    // endregion

    // region 画像編集依頼
    // 編集依頼ステータス
    private var mEditPhotoRequestIndex = -1
    /**
     * These record the edit request so the result handler can find the entry (an index of -1 means
     * none), reach the temporary copy, and spot an in-place save by a change in length.
     */
    private var mEditPhotoRequestFilePath: String? = null
    private var mEditPhotoRequestFileLength: Long = 0

    /**
     * 指定インデックスの添付画像を外部アプリで編集する
     *
     * 一時ファイルを作成し、編集アプリを起動する
     */
    private fun doEditPhoto(index: Int) {
        // The attachment is copied to a fixed temporary "edit.jpg", so the editor never touches
        // the attached file. A missing temporary directory or a failed copy ends the request
        // before any state is recorded.
        val attachedfile = mAttachedFiles[index]
        val src = attachedfile.fullpath(mActivity)

        // 編集依頼用一時ファイルパスを作成
        val temporaryEditFileDir = StorageUtil.getTemporaryDirectory(mActivity) ?: return
        val tmpEditImageFileName = temporaryEditFileDir.path + "/edit.jpg"

        // 一時ファイル作成
        if (!FileUtil.copyFile(File(src), File(tmpEditImageFileName))) {
            Toast.makeText(mActivity, "Cannot prepare the image file", Toast.LENGTH_SHORT).show()
            return
        }

        // 編集依頼
        val editIntent = Intent()
        editIntent.action = Intent.ACTION_EDIT
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            // MediaStore に登録した URI で渡す
            val values = ContentValues()
            values.put(MediaStore.Images.Media.TITLE, "temporary image file for editing")
            values.put(MediaStore.Images.Media.MIME_TYPE, attachedfile.type)
            values.put(MediaStore.Images.Media.DATA, tmpEditImageFileName)

            val mediaUri = mActivity.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            MyLog.debug("uri[$mediaUri]")

            // URI、タイプ情報をIntentに設定
            editIntent.setDataAndType(mediaUri, attachedfile.type)

            // 読み込み、書き込み権限設定
            editIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } else {
            // URI、タイプ情報をIntentに設定
            editIntent.setDataAndType(Uri.fromFile(File(tmpEditImageFileName)), attachedfile.type)
        }

        // The length is recorded after the copy, so it is the baseline that onActivityResult
        // compares against on a cancel.
        mEditPhotoRequestIndex = index
        mEditPhotoRequestFilePath = tmpEditImageFileName
        mEditPhotoRequestFileLength = File(tmpEditImageFileName).length()
        // When no app handles ACTION_EDIT, the temporary copy and its MediaStore row are removed
        // at once and a toast names the MIME type.
        if (editIntent.resolveActivity(mActivity.packageManager) != null) {
            mActivity.startActivityForResult(editIntent, REQUEST_EDIT_PICTURE)
        } else {
            // リソース解放
            cleanupForEditFile()

            Toast.makeText(mActivity, "no edit app for [" + attachedfile.type + "]", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 編集完了後の後始末
     *
     * 一時ファイルを削除し、MediaStoreからも削除する
     */
    private fun cleanupForEditFile() {
        // ファイル削除
        val temporaryEditFile = File(mEditPhotoRequestFilePath!!)
        // mEditPhotoRequestFilePath must already be set, as it is by doEditPhoto or by
        // onRestoreInstanceState. The delete also removes any MediaStore row whose DATA column
        // equals this path, which covers the row inserted for API 19 and higher.
        if (temporaryEditFile.exists()) {
            temporaryEditFile.delete()
        }

        // MediaStoreからも削除
        val deletedNum = mActivity.contentResolver
            .delete(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA + "=?",
                arrayOf<String>(mEditPhotoRequestFilePath!!)
            )
        // The count is logged only; a result of zero rows is not treated as an error.
        MyLog.debug("deleted from ContentProvider[$deletedNum]")
    }
    // endregion


    fun getPicturePreviewImageViewIdByIndex(i: Int): Int {
        // Index 0, and any index outside 1 to 3, maps to picture1_image_view.
        return when (i) {
            1 -> R.id.picture2_image_view
            2 -> R.id.picture3_image_view
            3 -> R.id.picture4_image_view
            else -> R.id.picture1_image_view
        }
    }


    // ストレージ権限の説明ダイアログ

    fun showRationaleForExternalStorage(request: b_2) {
        // The positive button calls request.proceed() and the negative button calls
        // request.cancel().
        MyLog.notice("rationale storage permission")
        DialogHelper.Builder(mActivity)
            .setMessage(R.string.require_storage_permission)
            .setPositiveButton(R.string.common_ok) { _, _ ->
                request.proceed()
            }
            .setNegativeButton(R.string.common_cancel) { _, _ ->
                request.cancel()
            }
            .show()
    }

    /**
     * The runnable runs only after a successful load and the thumbnail refresh that follows it.
     */
    fun loadMediaFromUri(uris: Array<Uri>, runnable: Runnable?) {
        LoadImageFromUriTask(this, uris, runnable).parallelExecute()
    }

    /**
     * Shows progress "1/2" while copying; RestoreImageViewTask shows "2/2" while decoding
     * thumbnails.
     */
    private class LoadImageFromUriTask(
        private val mDelegate: FileAttachDelegate,
        private val mUris: Array<Uri>,
        private val mAfterLogic: Runnable?
    ) : MyAsyncTask<Void, Void, Boolean>() {
        /**
         * This message is set on the background thread and shown in onPostExecute, on the UI
         * thread.
         */
        private var mErrorMessage: String? = null

        override fun onPreExecute() {
            myShowProgressDialog(mDelegate.mActivity, "Loading... (1/2)")
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Void): Boolean? {
            var result = false
            MyLog.verbose("loadImageFromUri[" + mUris.size + "]")
            val activity = mDelegate.mActivity
            // This 150dp box matches the one RestoreImageViewTask uses for thumbnails.
            val requiredSize = 150
            val widthUnit = StringResources.dipToPixel(activity, requiredSize)
            val heightUnit = StringResources.dipToPixel(activity, requiredSize)

            for (uri in mUris) {
                // typeで画像か動画かを判断
                val type = activity.contentResolver.getType(uri)
                MyLog.debug("uri[$uri], type[$type]")

                // 添付ファイルコピー
                if (type != null && type.startsWith("video/")) {
                    // 動画
                    val copied = mDelegate.copyUriMediaToFile(activity, uri, MOVIE_FILENAME)
                    // A failed copy returns null without setting mErrorMessage, so no dialog is
                    // shown.
                    if (!copied) {
                        return null
                    }

                    // 正常にコピーしたらファイルサイズチェック
                    val media = AttachedMedia(MOVIE_FILENAME, type)
                    val len = File(media.fullpath(activity)).length()
                    // MAX_VIDEO_SIZE is 512*1024*1024 = 536,870,912 bytes. For example, a 600 MiB
                    // copy is 629,145,600 bytes, which is over the limit, so an error with both
                    // sizes formatted by Formatter is shown.
                    if (len >= MAX_VIDEO_SIZE) {
                        mErrorMessage = "File size over (" +
                                Formatter.formatFileSize(activity, len) +
                                " > " +
                                Formatter.formatFileSize(activity, MAX_VIDEO_SIZE.toLong()) +
                                ")"
                        return null
                    }

                    mDelegate.mAttachedFiles.add(media)
                    result = true
                } else {
                    // 画像(JPG, PNG, GIF, etc...)
                    val absolutePath = if (mDelegate.mImageFileForTakePicture == null)
                        null
                    else
                        mDelegate.mImageFileForTakePicture!!.absolutePath

                    // despite of JPG, PNG or GIF, only check this URL is image or not at here
                    val optionsBounds =
                        ImageUtil.loadBitmapFromUri(uri, widthUnit, heightUnit, activity, absolutePath)
                    // A URI that cannot be decoded is skipped without a message and leaves result
                    // unchanged.
                    if (optionsBounds != null) {
                        val filename =
                            mDelegate.saveImage(
                                activity,
                                uri,
                                mDelegate.mImageFileForTakePicture,
                                object : SaveImageListener {
                                    // The name is chosen at save time. Each saved image is added
                                    // to the list before the next URI is handled, so images in one
                                    // batch get different slot names.
                                    override fun getPhotoFilename(isGif: Boolean): String? {
                                        return mDelegate.getNotUsedPhotoFilename(isGif)
                                    }
                                })
                        // A null name means the save failed, and the item is not attached.
                        if (filename != null) {
                            mDelegate.mAttachedFiles.add(AttachedMedia(filename))

                            result = true
                        }
                    }
                }
            }

            return result
        }

        /**
         * On success, thumbnails are refreshed for every entry, then the button state and the
         * title are updated, and finally the caller's logic runs. The error dialog is shown
         * separately, whatever the result.
         */
        override fun onPostExecute(aBoolean: Boolean?) {
            myCloseProgressDialog()

            if (aBoolean != null && aBoolean) {
                mDelegate.restoreImageViewInBackground(mDelegate.mAttachedFiles.size, Runnable {
                    mDelegate.updatePictureSelectPreviewButtonState()

                    MyLog.info("photo selected count[${mDelegate.mAttachedFiles.size}]")

                    // タイトル更新
                    mDelegate.mActivity.doUpdateTitle()

                    mAfterLogic?.run()
                })
            }

            if (mErrorMessage != null) {
                DialogHelper.Builder(mDelegate.mActivity)
                    .setMessage(mErrorMessage)
                    .setPositiveButton("OK", null)
                    .show()
            }

            super.onPostExecute(aBoolean)
        }
    }

    /**
     * 未使用の添付画像ファイル名を返す
     *
     * @param isGifImage GIFファイルか
     * @return 未使用のファイル名（GIFなら .gif）、空きがなければ null
     */
    private fun getNotUsedPhotoFilename(isGifImage: Boolean): String? {
        // 未使用ファイルのチェック
        for (i in PHOTO_FILENAMES_JPG.indices) {
            // Slot i counts as used when any entry has either its .jpg or its .gif name. The first
            // free slot is returned with the requested extension. For example, with photo1.jpg and
            // photo2.gif attached, a GIF request gets photo3.gif. When all four slots are used the
            // result is null.
            val filenameJpg = PHOTO_FILENAMES_JPG[i]
            val filenameGif = PHOTO_FILENAMES_GIF[i]
            var used = false
            for (media in mAttachedFiles) {
                val name = media.filename
                if (name == filenameJpg || name == filenameGif) {
                    used = true
                }
            }
            if (!used) {
                return if (isGifImage) {
                    filenameGif
                } else {
                    filenameJpg
                }
            }
        }
        return null
    }

    /**
     * 指定のuriのメディアをファイルに保存する
     *
     * @param context Context
     * @param uri 対象uri
     * @param filename 保存先ファイル名
     * @return 保存結果
     *
     * ok: true
     * ng: false
     */
    private fun copyUriMediaToFile(context: Context, uri: Uri, filename: String): Boolean {
        // The copy is written with openFileOutput in MODE_PRIVATE, which replaces any existing
        // file of that name in the app's files directory. Any exception from opening or copying
        // returns false after the stack trace is logged.
        try {
            val inputStream = context.contentResolver.openInputStream(uri)
            val dir = context.openFileOutput(filename, Context.MODE_PRIVATE)
            if (!FileUtil.copyStream(inputStream, dir)) {
                return false
            }
        } catch (e: Exception) {
            MyLog.printStackTrace(e)
            return false
        }

        return true
    }

    /**
     * 画像リストを指定インデックスのプレビューリストにコピーする
     */
    fun restoreImageViewInBackground(restoreCount: Int, afterLogic: Runnable?) {
        // restoreCount limits how many leading entries are decoded; slots past it are cleared and
        // hidden.
        RestoreImageViewTask(this, restoreCount, afterLogic).parallelExecute()
    }

    // リスタート時に復元するインナークラス
    private class RestoreImageViewTask(
        private val mDelegate: FileAttachDelegate,
        private val mRestoreCount: Int,
        private val mAfterLogic: Runnable?
    ) : MyAsyncTask<Void, Void, Array<Bitmap?>>() {

        /**
         * No progress dialog is shown when nothing is to be decoded.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            if (mRestoreCount > 0) {
                myShowProgressDialog(mDelegate.mActivity, "Loading... (2/2)")
            }
        }

        /**
         * The array always has mPhotoAttachCountMax slots. Slots past the list size or past
         * mRestoreCount stay null, and onPostExecute hides them. For example, with restoreCount 4
         * and two entries, slots 0 and 1 are decoded and slots 2 and 3 stay null.
         */
        override fun doInBackground(vararg params: Void): Array<Bitmap?>? {
            val compressedBitmaps = arrayOfNulls<Bitmap>(mDelegate.mPhotoAttachCountMax)
            val widthUnit = StringResources.dipToPixel(mDelegate.mActivity, 150)
            val heightUnit = StringResources.dipToPixel(mDelegate.mActivity, 150)

            // 作成
            for (i in 0 until mDelegate.mPhotoAttachCountMax) {
                if (i >= mDelegate.mAttachedFiles.size || i >= mRestoreCount) {
                    continue
                }

                var bitmap: Bitmap? = null
                val filename = mDelegate.mAttachedFiles[i]

                // 動画
                if (filename.isVideo) {
                    // A video gets a frame thumbnail, not a decoded image.
                    bitmap = mDelegate.createVideoThumbnail(filename, widthUnit, heightUnit)
                } else {
                    try {
                        // 画像
                        bitmap = ImageUtil.loadBitmapFromPath(filename.fullpath(mDelegate.mActivity), widthUnit, heightUnit)
                        if (bitmap == null) {
                            // 画像でもなかった
                            MyLog.warn("ロード失敗[$filename.filename]")
                        }
                    } catch (e: IOException) {
                        MyLog.printStackTrace(e)
                    }

                }
                compressedBitmaps[i] = bitmap
            }
            return compressedBitmaps
        }

        override fun onPostExecute(compressedBitmaps: Array<Bitmap?>?) {
            super.onPostExecute(compressedBitmaps)

            myCloseProgressDialog()

            // コピー
            if (compressedBitmaps != null) {
                // Every slot is set, whether shown or cleared, so stale bitmaps from an earlier
                // order do not remain after a removal or swap.
                for (i in 0 until mDelegate.mPhotoAttachCountMax) {
                    val imageView =
                        mDelegate.mActivity.findViewById<ImageView>(mDelegate.getPicturePreviewImageViewIdByIndex(i))

                    if (compressedBitmaps[i] == null) {
                        imageView.setImageBitmap(null)
                        imageView.visibility = View.GONE
                    } else {
                        imageView.setImageBitmap(compressedBitmaps[i])
                        imageView.visibility = View.VISIBLE
                    }

                    // 先頭なら動画マーク更新（この処理では動画かどうかわからないのでとりあえず実行）
                    if (i == 0) {
                        // The play mark is refreshed once, at slot 0, because only the first entry
                        // can be a video.
                        mDelegate.updateVideoMark()
                    }
                }
            }

            // The caller's logic runs after the views are updated, even when the result array is
            // null.
            mAfterLogic?.run()
        }
    }

    /**
     * A MINI_KIND frame is taken and then center-cropped to the box. OPTIONS_RECYCLE_INPUT
     * releases the full frame. When either size is not positive, the uncropped frame is returned.
     */
    private fun createVideoThumbnail(filename: AttachedMedia, widthUnit: Int, heightUnit: Int): Bitmap? {
        var bitmap =
            ThumbnailUtils.createVideoThumbnail(filename.fullpath(mActivity), MediaStore.Images.Thumbnails.MINI_KIND)
        if (bitmap != null && widthUnit > 0 && heightUnit > 0) {
            // 指定サイズにトリミングする
            bitmap =
                ThumbnailUtils.extractThumbnail(
                    bitmap!!,
                    widthUnit,
                    heightUnit,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT
                )
        }
        return bitmap
    }

    private fun replaceImageFromUri(uri: Uri?, index: Int) {
        // An index that no longer fits the list is logged and the edit result is dropped.
        if (index < 0 || index >= mAttachedFiles.size) {
            MyLog.error("out of index[$index, [${mAttachedFiles.size}]")
            return
        }
        val activity = mActivity

        // サイズチェック
        val requiredSize = 150
        // This is only a decodability check at thumbnail size; when it returns null the result is
        // ignored and the existing file is kept.
        var optionsBounds: Bitmap? = ImageUtil.loadBitmapFromUri(uri, StringResources.dipToPixel(activity, requiredSize), StringResources.dipToPixel(activity, requiredSize), activity, null)
        if (optionsBounds == null) {
            return
        }

        // 同じファイル名で保存し直す
        val filename = saveImage(activity, uri!!, null, object : SaveImageListener {
            // The listener ignores isGif and returns the entry's current name. The file is
            // therefore overwritten in place and the list entry itself is unchanged.
            override fun getPhotoFilename(isGif: Boolean): String? {
                return mAttachedFiles[index].filename
            }
        }) ?: return

        // The file's contents changed while its name did not, so every thumbnail is rebuilt.
        restoreImageViewInBackground(mAttachedFiles.size, Runnable {
            updatePictureSelectPreviewButtonState()
            MyLog.info("photo selected count[${mAttachedFiles.size}]")

            // タイトル更新
            activity.doUpdateTitle()
        })
    }

    /**
     * shrink image and save it
     *
     * @param context Context
     * @param uri Image data URI
     * @param jpgFile taken picture file, or null
     * @return new filename (filename only), null: failed
     */
    private fun saveImage(
        context: Context,
        uri: Uri,
        jpgFile: File?,
        listener: SaveImageListener
    ): String? {
        // There are three paths. "image/gif" is copied byte for byte under a .gif name. A known
        // camera file is decoded at full size (0,0) and re-encoded as JPEG at quality 100.
        // Anything else is copied byte for byte under a .jpg name. Any failure returns null.
        MyLog.verbose("saveImage[" + uri.toString() + "][" + jpgFile + "]")
        // save
        // GIFは保存時にGIF扱いとする
        try {
            val absolutePath = jpgFile?.absolutePath

            val contentResolver = context.contentResolver
            val type = contentResolver.getType(uri)
            MyLog.verbose("saveImage: uri[$uri], type[$type], file[$absolutePath]")

            // region GIFファイルの場合
            if (type != null && type == "image/gif") {
                // GIFファイルはそのまま添付する
                val filename = listener.getPhotoFilename(true)
                // GIFs are never decoded, so they keep their animation.
                val copied = copyUriMediaToFile(context, uri, filename!!)
                if (!copied) {
                    return null
                }

                return filename
            }
            // endregion

            // region JPG, PNG 画像の場合

            val filename = listener.getPhotoFilename(false)!!

            // start saving process!
            if (absolutePath != null) {
                // 画像データをJPG形式で保存(それ以外を許容しない)
                val bitmap = ImageUtil.loadBitmapFromUri(uri, 0, 0, context, absolutePath)
                // This decode passes 0,0 instead of a target box, so it works on the full-size
                // image.
                if (bitmap == null) {
                    // ロード失敗
                    MyLog.error("cannot load image[$uri]");
                    return null;
                }

                // 常にJPG形式出力するためQualityを固定
                val quality = 100

                try {
                    // The file is opened in MODE_PRIVATE, which replaces any earlier file of this
                    // name.
                    val imageDS = context.openFileOutput(filename, Context.MODE_PRIVATE)
                    // 同サイズで圧縮保存
                    bitmap!!.compress(Bitmap.CompressFormat.JPEG, quality, imageDS)
                    imageDS.flush()
                    imageDS.close()
                } catch (e: Exception) {
                    MyLog.printStackTrace(e)
                    return null
                }

            } else {
                // 内部ファイルパスがない場合
                // 画像のコピーだけ行う
                val copied = copyUriMediaToFile(context, uri, filename)
                if (!copied) {
                    return null
                }
            }

            return filename
            // endregion
        } catch (e: OutOfMemoryError) {
            MyLog.exception(e.message, e)

            // saveImage can run on LoadImageFromUriTask's background thread, so the dialog is
            // posted to the UI thread.
            mActivity.runOnUiThread {
                DialogHelper.Builder(context)
                    .setTitle(R.string.write_view_photo_size_error_title)
                    .setMessage(R.string.write_view_photo_size_error_message)
                    .setPositiveButton("OK", null)
                    .show()
            }
            return null
        }

    }

    /**
     * This lets each caller choose the name: LoadImageFromUriTask takes the next free slot, and
     * replaceImageFromUri reuses the existing name.
     */
    interface SaveImageListener {
        // isGif: true / JPG: false
        fun getPhotoFilename(isGif: Boolean): String?
    }

    /**
     * Returns full paths in list order. The "" pre-fill is always overwritten because both loops
     * cover the same indices, so each element ends up as the entry's fullpath.
     */
    fun makeAttachedFilePaths(): Array<String?> {
        val attachMediaPaths = arrayOfNulls<String>(mAttachedFiles.size)
        for (i in attachMediaPaths.indices) {
            attachMediaPaths[i] = ""
        }
        if (mAttachedFiles.size > 0) {
            for (i in attachMediaPaths.indices) {
                val media = mAttachedFiles[i]
                attachMediaPaths[i] = media.fullpath(mActivity)
            }
        }
        return attachMediaPaths
    }

    /**
     * 添付ファイルを下書き用のファイル名でコピーし、そのファイル名を json に保存する
     */
    @SuppressLint("SimpleDateFormat")
    @Throws(JSONException::class)
    fun saveImagesToDraftJson(json: JSONObject, now: Date) {
        // Each attachment is copied to "image_<timestamp>_<n>.<extension>", where n counts from 1,
        // and stored under "attached_filename<n>". One formatted `now` is used for every file, so
        // a draft's files share a timestamp. For example, a second entry with extension jpg
        // becomes image_<timestamp>_2.jpg under attached_filename2. A missing source or a failed
        // copy leaves that key out.
        if (mAttachedFiles.size > 0) {
            val format = SimpleDateFormat("yyyyMMdd_HHmmss")
            for (i in mAttachedFiles.indices) {
                try {
                    val media = mAttachedFiles[i]
                    val draftFilename = "image_" + format.format(now) + "_" + (i + 1) + "." + media.extension
                    val inputStream = mActivity.openFileInput(media.filename)
                    val outputStream = mActivity.openFileOutput(draftFilename, Context.MODE_PRIVATE)
                    if (FileUtil.copyStream(inputStream, outputStream)) {
                        MyLog.info("draft attached file:$draftFilename")
                        json.put("attached_filename" + (i + 1), draftFilename)
                    }
                } catch (e: FileNotFoundException) {
                    MyLog.printStackTrace(e)
                }
            }
        }
    }


    // endregion


    // region プレビューメニュー
    fun showMediaClickMenu(view: View, selectedIndex: Int) {
        // dialogItems and actionList must stay parallel here too. For example, three images with
        // index 0 selected gives Preview, Edit, Cancel and Move right, with no Move left.
        val selectImageDialog = DialogHelper.Builder(mActivity)
        val dialogItems = ArrayList<Any?>()
        val actionList = ArrayList<MenuAction>()

        // 参照
        dialogItems.add(IconUtil.createIconItem(mActivity, R.string.write_view_picture_preview, a_2.PICTURE, FuncColor.view))
        actionList.add(MenuAction.PREVIEW_ATTACHED_IMAGE)

        // 動画情報を表示
        if (mAttachedFiles[selectedIndex].isVideo) {
            dialogItems.add(IconUtil.createIconItem(mActivity, R.string.movie_player_show_property, a_2.INFO, FuncColor.view))
            actionList.add(MenuAction.SHOW_PROPERTY)
        }

        // 編集(画像のみ)
        if (!mAttachedFiles[selectedIndex].isVideo) {
            dialogItems.add(IconUtil.createIconItem(mActivity, R.string.write_view_picture_edit, a_2.PENCIL, FuncColor.view))
            actionList.add(MenuAction.EDIT_ATTACHED_IMAGE)
        }

        // 取消
        dialogItems.add(IconUtil.createIconItem(mActivity, R.string.write_view_picture_cancel, a_2.ERASE, 0xffff4444.toInt()))
        actionList.add(MenuAction.CANCEL_ATTACH)

        // 左へ移動
        if (mAttachedFiles.size >= 2) {
            if (selectedIndex > 0) {
                dialogItems.add(IconUtil.createIconItem(mActivity, R.string.write_view_move_to_left, a_2.LEFT, FuncColor.view))
                actionList.add(MenuAction.MOVE_TO_LEFT_ATTACHED_IMAGE)
            }
        }

        // 右へ移動
        if (mAttachedFiles.size >= 2) {
            if (selectedIndex < mAttachedFiles.size - 1) {
                dialogItems.add(IconUtil.createIconItem(mActivity, R.string.write_view_move_to_right, a_2.RIGHT, FuncColor.view))
                actionList.add(MenuAction.MOVE_TO_RIGHT_ATTACHED_IMAGE)
            }
        }

        selectImageDialog.setAdapter(IconAlertDialogUtil.createAdapter(mActivity, dialogItems), DialogInterface.OnClickListener { dialog, which ->
            val action = actionList[which]
            // The list can shrink between showing the menu and the click, so the index is checked
            // again before any action.
            if (selectedIndex >= mAttachedFiles.size) {
                MyLog.warn("添付画像インデックス不正 id[${view.id}], filenames-count[${mAttachedFiles.size}]")
                return@OnClickListener
            }

            when (action) {
                MenuAction.PREVIEW_ATTACHED_IMAGE -> {
                    // A video in the first entry is the only attachment, so it is played.
                    // Otherwise the image viewer opens with every attachment, starting at the
                    // selected one.
                    if (mAttachedFiles[0].isVideo) {
                        // 動画再生
                        val uriString = mAttachedFiles[0].fullpathUri(mActivity)
                        TPUtil.openMoviePlayerOrBrowserForMP4(mActivity, uriString, uriString, null)
                    } else {
                        val uriStrings = arrayOfNulls<String>(mAttachedFiles.size)
                        for (j in uriStrings.indices) {
                            uriStrings[j] = mAttachedFiles[j].fullpathUri(mActivity)
                        }
                        // 画像ビューアーへ遷移
                        val intent = ImageViewerActivity.createIntent(
                            mActivity,
                            uriStrings,
                            selectedIndex,
                            null, uriStrings[0]
                        )
                        mActivity.startActivity(intent)
                    }
                }

                MenuAction.SHOW_PROPERTY -> {
                    val uriString = mAttachedFiles[selectedIndex].fullpathUri(mActivity)
                    MovieUtil.showProperty(mActivity, uriString)
                }

                // The clicked view's id is passed on, and cancelPictureSelection maps it back to a
                // list index.
                MenuAction.CANCEL_ATTACH -> cancelPictureSelection(view.id)

                MenuAction.EDIT_ATTACHED_IMAGE -> doEditPhoto(selectedIndex)

                // Swaps the entry with its left or right neighbour. The menu offers each move only
                // when that neighbour exists, so the index stays in range. All slots are then
                // redrawn in the new order.
                MenuAction.MOVE_TO_LEFT_ATTACHED_IMAGE, MenuAction.MOVE_TO_RIGHT_ATTACHED_IMAGE -> {
                    // インデックスを移動する（swap）
                    val src: AttachedMedia
                    val dst: AttachedMedia
                    if (action == MenuAction.MOVE_TO_LEFT_ATTACHED_IMAGE) {
                        //  left
                        src = mAttachedFiles[selectedIndex - 1]
                        dst = mAttachedFiles[selectedIndex]
                        mAttachedFiles[selectedIndex - 1] = dst
                        mAttachedFiles[selectedIndex] = src
                    } else {
                        // right
                        src = mAttachedFiles[selectedIndex + 1]
                        dst = mAttachedFiles[selectedIndex]
                        mAttachedFiles[selectedIndex + 1] = dst
                        mAttachedFiles[selectedIndex] = src
                    }

                    restoreImageViewInBackground(mPhotoAttachCountMax, null)
                }
            }
        })
        selectImageDialog.create().show()
    }


    // endregion

    companion object {
        /**
         * Four slot names; the index into this array matches the slot index in
         * PHOTO_FILENAMES_GIF, and getNotUsedPhotoFilename relies on that.
         */
        @JvmField
        val PHOTO_FILENAMES_JPG = arrayOf("photo1.jpg", "photo2.jpg", "photo3.jpg", "photo4.jpg")
        @JvmField
        val PHOTO_FILENAMES_GIF = arrayOf("photo1.gif", "photo2.gif", "photo3.gif", "photo4.gif")
        /**
         * These codes link each startActivityForResult call to its branch in onActivityResult.
         */
        private const val REQUEST_GET_PICTURE = 2001
        private const val REQUEST_GET_MULTI_PICTURE = 2002 // 複数選択
        private const val REQUEST_GET_MOVIE = 2003
        private const val REQUEST_TAKE_PICTURE = 2011
        private const val REQUEST_TAKE_VIDEO = 2012
        private const val REQUEST_EDIT_PICTURE = 2021
        /**
         * The video name is fixed, so each new video copy replaces the previous file.
         */
        const val MOVIE_FILENAME = "movie1.mp4"
        /**
         * 512 MiB, or 536,870,912 bytes; a copied video of this length or more is rejected.
         */
        private const val MAX_VIDEO_SIZE = 512 * 1024 * 1024
    }
}
