/*
 * Builds the image viewer settings: two checkboxes for how the viewer closes, and two screens for
 * choosing or resetting the folder where images are saved. The chosen folder is stored as one
 * string under the "ImageSaveDirectory" shared preference, either as a plain file path or as a
 * document tree content URI. A folder can come from a list of storage folders, from the classic
 * folder browser, or from the system tree picker, whose result returns through onActivityResult
 * with request code 3. After each save, the folder screen's summary is refreshed from the stored
 * value.
 */
package com.fennoria.config_impl.ui

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.documentfile.provider.DocumentFile
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.fennoria.common.util.PrefUtil
import com.fennoria.config_impl.ConfigColor
import com.fennoria.config_impl.R
import com.fennoria.core.util.DocumentTreeUriConverter
import com.fennoria.shared_core.TPImageConfig
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.FolderSelectDialog
import jp.quasatro.util.MyLog
import jp.quasatro.util.StorageUtil

class ImageViewerSettingsFragment : ConfigFragmentBase() {

    /**
     * Assigned in addPreferenceContents; _updateImageSaveDirectoryPreferenceScreenSummary reads
     * it, so calling that method earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mImageSaveDirectoryPreferenceScreen: PreferenceScreen
    override fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen) {
        // 閉じる動作（タップ）
        run {
            // The preference framework stores the checkbox state under this key, and the state is
            // true until the user changes it.
            val preference: Preference = CheckBoxPreference(activity)
            preference.key = "ImageViewerBackOnTap"
            preference.setTitle(R.string.config_image_viewer_back_on_tap_title)
            preference.setSummary(R.string.config_image_viewer_back_on_tap_summary)
            setIcon(preference, EntypoIcon.BACK, ConfigColor.APP)
            preference.setDefaultValue(true)
            root.addPreference(preference)
        }

        // 閉じる動作（上下スワイプ）
        run {
            val preference: Preference = CheckBoxPreference(activity)
            preference.key = "ImageViewerVerticalSwipeToClose"
            preference.setTitle(R.string.config_image_viewer_vertical_swipe_to_close_title)
            preference.setSummary(R.string.config_image_viewer_vertical_swipe_to_close_summary)
            setIcon(preference, EntypoIcon.BACK, ConfigColor.APP)
            preference.setDefaultValue(true)
            root.addPreference(preference)
        }

        // 画像保存ディレクトリ
        mImageSaveDirectoryPreferenceScreen = preferenceManager.createPreferenceScreen(activity)
        mImageSaveDirectoryPreferenceScreen.setTitle(R.string.config_image_save_directory)
        setIcon(mImageSaveDirectoryPreferenceScreen, EntypoIcon.DOWNLOAD, ConfigColor.APP)
        // A tap starts the folder choice flow, and returning true marks the click as handled.
        mImageSaveDirectoryPreferenceScreen.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { preference: Preference? ->
                showImageSaveFolderTypeDialog()
                true
            }
        // The summary is filled before the screen is added, so the current folder shows on first
        // display.
        _updateImageSaveDirectoryPreferenceScreenSummary()
        root.addPreference(mImageSaveDirectoryPreferenceScreen)

        // 画像保存ディレクトリをリセットする
        run {
            // A confirmation dialog guards the reset, and only OK overwrites the stored folder.
            val preference: Preference = preferenceManager.createPreferenceScreen(activity)
            preference.setTitle(R.string.config_reset_image_save_directory)
            setIcon(preference, EntypoIcon.CCW, ConfigColor.APP)
            preference.onPreferenceClickListener = Preference.OnPreferenceClickListener { _: Preference? ->
                val b = MyAlertDialog.Builder(activity)
                b.setMessage(R.string.config_reset_image_save_directory_confirm)
                b.setPositiveButton(R.string.common_ok) { _: DialogInterface, _: Int ->
                    val directory = TPImageConfig.getDefaultImageSaveDirectory(this.activity)
                    // When no default directory can be found, the stored folder and the summary
                    // stay as they are.
                    if (directory != null) {
                        val path = directory.absolutePath
                        saveImageSaveFolder(path)
                        _updateImageSaveDirectoryPreferenceScreenSummary()
                    }
                }
                b.setNegativeButton(R.string.common_cancel, null)
                b.show()
                true
            }
            root.addPreference(preference)
        }
    }

    fun _updateImageSaveDirectoryPreferenceScreenSummary() {
        val context = activity
        var dir: String? = TPImageConfig.getImageSaveDirectory(context)
        if (dir != null && dir.startsWith("content://")) {
            // URI形式ならディレクトリ結合しておく
            val dirUri = Uri.parse(dir)
            dir = DocumentTreeUriConverter.getFullPathFromTreeUri(dirUri, activity)
        }
        mImageSaveDirectoryPreferenceScreen.summary = dir
    }

    /**
     * Tests whether a folder can really be written. It creates the folder and its parents if
     * missing, writes one byte to a new file, then deletes that file. It returns true only when
     * the delete succeeds; a failed mkdirs or an IOException gives false.
     */
    private fun canCreateDummyFileToDirectory(path: String): Boolean {
        MyLog.dd("[$path]")
        val folder = File(path)
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                MyLog.ww("ディレクトリ作成失敗[$path]")
                return false
            }
            MyLog.dd("ディレクトリ作成成功[$path]")
        }

        // ファイルが作成できれば成功
        val dummyFileName = "dummy_file_" + System.currentTimeMillis() + ".txt"
        val dummyFile = File(path, dummyFileName)
        var result = false
        try {
            FileOutputStream(dummyFile).use { fos ->
                fos.write(1)
            }
            result = dummyFile.delete()
        } catch (e: IOException) {
            MyLog.ee(e)
        }
        MyLog.dd("result[$result][$path]")
        return result
    }

    /**
     * Handles the tree chosen in the system picker. It wraps the URI as a DocumentFile, makes the
     * read and write grant persistent, and saves the URI string only if the folder is writable;
     * otherwise a toast asks for another folder. The !! needs resultData.data to be non-null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun _saveImageSaveFolderTreeUri(treeUri: Uri?) {
        val context = requireActivity()
        val pickedDir = DocumentFile.fromTreeUri(context, treeUri!!)

        // デバッグ表示
        MyLog.dd(
            "treeUri[" + treeUri + "], file[" + pickedDir?.name + "][" + pickedDir?.uri + "]"
        )
        if (pickedDir == null) {
            MyLog.ee("pickedDir is null")
            return
        }

        // 書き込み権限を永続化
        context.contentResolver.takePersistableUriPermission(
            treeUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )

        // 書き込み可能か確認
        if (!pickedDir.canWrite()) {
            Toast.makeText(context, "Cannot write to directory, select other.", Toast.LENGTH_SHORT).show()
            return
        }

        // 保存
        val path = treeUri.toString()
        saveImageSaveFolder(path)
        _updateImageSaveDirectoryPreferenceScreenSummary()
    }

    /**
     * Takes either a file path or a tree URI string. apply changes the in-memory preferences at
     * once and writes them to disk in the background.
     */
    fun saveImageSaveFolder(path: String) {
        val activity: Activity? = activity
        MyLog.dd("[$path]")
        val pref = PrefUtil.getSharedPreferences(activity)
        val editor = pref!!.edit()
        editor.putString("ImageSaveDirectory", path)
        editor.apply()
    }

    /**
     * Opens the in-app folder browser at the stored folder, and shows nothing when no folder is
     * stored. A selection is saved only after canCreateDummyFileToDirectory confirms it is
     * writable; otherwise an alert asks for another path and nothing changes.
     */
    private fun showClassicImageSaveFolderSelectDialog() {
        val context = activity ?: return

        // ダイアログ
        val dlg = FolderSelectDialog(context)
        dlg.setOnFileSelectDialogListener(object : FolderSelectDialog.OnFileSelectDialogListener {
            override fun onClickFileSelect(file: File?) {
                if (file == null) return
                val newPath = file.absolutePath
                if (!canCreateDummyFileToDirectory(newPath)) {
                    MyLog.ww("保存不可：他を選ばせる[$newPath]")
                    val b = MyAlertDialog.Builder(context)
                    b.setMessage("Cannot write to [$newPath].\nSelect another path.")
                    b.setPositiveButton(R.string.common_ok, null)
                    b.show()
                    return
                }
                saveImageSaveFolder(newPath)
                Toast.makeText(context, "changed[$newPath]", Toast.LENGTH_SHORT).show()
                _updateImageSaveDirectoryPreferenceScreenSummary()
            }
        })
        val imageSaveDirectory = TPImageConfig.getImageSaveDirectory(context)
        if (imageSaveDirectory != null) {
            dlg.show(imageSaveDirectory)
        }
    }

    @SuppressLint("InlinedApi")
    private fun showImageSaveFolderPicker() {
        // ACTION_OPEN_DOCUMENT_TREE is only launched from Lollipop on. Request code 3 must match
        // the check in onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            startActivityForResult(intent, 3)
        }
    }

    /**
     * Up to Jelly Bean MR2 this goes straight to the classic browser. Otherwise it lists the
     * internal save folder, a download subfolder for each external files dir, and a final "..."
     * entry. With one internal and two external dirs the list has four entries, and which = 3
     * picks "...": the classic browser on KitKat, the system picker above it.
     */
    private fun showImageSaveFolderTypeDialog() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            showClassicImageSaveFolderSelectDialog()
        } else {
            val context = activity
            val b = MyAlertDialog.Builder(context)

            // 選択肢
            val items = ArrayList<String>()

            // 内部ストレージ
            val dir = StorageUtil.getInternalStorageClassicImageSaveDirectoryAsFile(activity)
            if (dir != null) {
                items.add(dir.absolutePath)
            }

            // SDカード
            val external = context!!.getExternalFilesDirs(null)
            // getExternalFilesDirs can return null entries for storage that is not mounted, so
            // those entries are skipped.
            for (externalDir in external) {
                if (externalDir != null) {
                    items.add(externalDir.absolutePath + "/download")
                }
            }

            // 選択 または OS標準画面
            items.add("...")
            b.setItems(items.toTypedArray<CharSequence>(), { _: DialogInterface, which: Int ->
                val path: String = items[which]
                if ("..." == path) {
                    // 選択 または OS標準画面
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                        // 従来の画面
                        showClassicImageSaveFolderSelectDialog()
                    } else {
                        // OS標準画面
                        showImageSaveFolderPicker()
                    }
                } else {
                    // 指定ディレクトリ
                    val selectedDir = File(path)
                    // A listed folder is created if missing, then saved without the write test
                    // that the classic browser uses.
                    if (!selectedDir.exists()) {
                        // 無ければ作る
                        selectedDir.mkdirs()
                    }
                    saveImageSaveFolder(path)
                    Toast.makeText(context, "changed[$path]", Toast.LENGTH_SHORT).show()
                    _updateImageSaveDirectoryPreferenceScreenSummary()
                }
            })
            b.show()
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        resultData: Intent?
    ) {
        // Only a successful result for code 3 is consumed here; a cancelled picker and all other
        // codes go to the superclass.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            // 選択されたフォルダ
            if (resultData != null) {
                _saveImageSaveFolderTreeUri(resultData.data)
            }
            return
        }


        // 未処理のものは親に渡す
        super.onActivityResult(requestCode, resultCode, resultData)
    }
}
