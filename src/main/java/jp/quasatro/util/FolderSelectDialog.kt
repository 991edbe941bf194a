/*
 * Shows a dialog that lists only the subdirectories of a path, sorted by name, and lets the user
 * walk the tree. Tapping an entry or UP calls show again with a new path, so each step builds a
 * fresh dialog. OK reports the current directory and Cancel reports null to the one registered
 * listener, which must be set before any of these is tapped.
 */
package jp.quasatro.util

import android.app.Activity
import android.content.DialogInterface

import com.fennoria.common.R

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import jp.quasatro.ui.MyAlertDialog

class FolderSelectDialog(private val activity: Activity) : Activity(), DialogInterface.OnClickListener {

    private var listener: OnFileSelectDialogListener? = null

    /**
     * Holds the File behind each shown item in the same sorted order, so an item index from
     * onClick maps straight to its File; show rebuilds it and onClick reads it.
     */
    private var viewFileDataList: MutableList<File>? = null   // ファイルリストから選択した場合の実データ(File型)を管理する

    override fun onClick(dialogInterface: DialogInterface, index: Int) {
        // A directory re-opens the dialog with a trailing "/" added, and the UP handler relies on
        // that trailing slash when it trims the path.
        val targetParentFile = viewFileDataList!![index]
        if (targetParentFile.isDirectory) {
            // ディレクトリがクリックされたので生成し直す
            show(targetParentFile.absolutePath + "/")
        } else {
            // ファイルがクリックされたのでコールバックを実行する
            listener!!.onClickFileSelect(targetParentFile)
        }
    }

    fun setOnFileSelectDialogListener(listener: OnFileSelectDialogListener) {
        this.listener = listener
    }

    // リスナー
    interface OnFileSelectDialogListener {
        fun onClickFileSelect(file: File?)
    }

    fun show(dirPath: String) {

        val files = File(dirPath).listFiles()
        val fileDataList = ArrayList<String>()      // ファイルリストの表示用文字列

        if (files != null) {
            val viewFileMap = HashMap<String, File>()    // ファイルリストの表示用文字列からFileへの変換マップ

            for (file in files) {
                if (file.isDirectory) { // 表示はディレクトリのみ
                    fileDataList.add(file.name + "/")
                    // Each directory adds one list entry and one map entry, so the map size before
                    // insertion equals the index of the name just added.
                    viewFileMap[fileDataList[viewFileMap.size]] = file
                }
            }

            fileDataList.sort()
            viewFileDataList = ArrayList()

            for (data in fileDataList) {
                viewFileDataList!!.add(viewFileMap[data]!!)
            }
        }

        // ダイアログ構築
        val builder = MyAlertDialog.Builder(activity)
        builder.setTitle(dirPath)

        val listArray = ArrayList(fileDataList).toTypedArray()

        builder.setItems(listArray, this)
        builder.setPositiveButton(R.string.common_ok, object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                // 現在のディレクトリを選択したのでコールバックを実行する
                listener!!.onClickFileSelect(File(dirPath))
            }
        })

        // ボタン(上へ)
        builder.setNeutralButton("UP") { dialog, which ->
            if ("/" != dirPath) {
                // 現在のディレクトリの親ディレクトリを取得する（末尾の "/" を除く）
                val pos = dirPath.substring(0, dirPath.length - 1).lastIndexOf("/")
                // For example, "/a/b/" trims to "/a/b", whose last "/" is at index 2, so
                // parentPath is "/a/".
                val parentPath = dirPath.substring(0, pos + 1)
                show(parentPath)
            } else {
                // ルートディレクトリの場合は親ディレクトリ無し
                show(dirPath)
            }
        }

        // ボタン(キャンセル)
        builder.setNegativeButton(R.string.common_cancel) { dialog, which ->
            // キャンセルタップ
            listener!!.onClickFileSelect(null)
        }

        // 表示
        builder.show()
    }
}
