package jp.quasatro.util

import android.app.Activity
import android.content.DialogInterface
import com.fennoria.common.R
import jp.quasatro.ui.MyAlertDialog
import java.io.File

/**
 * ディレクトリをたどってファイルを選ぶダイアログ。拡張子が extensionRegex に一致するファイルとディレクトリを表示する。
 * ファイルを選ぶとリスナーにそのファイルを、Cancel では null を渡す。
 */
class FileSelectDialog(private val activity: Activity?, private val extensionRegex: String) : DialogInterface.OnClickListener {

    private var listener: OnFileSelectDialogListener? = null

    // 表示中の一覧に対応するファイル(表示順)
    private var viewFileDataList: List<File> = emptyList()

    interface OnFileSelectDialogListener {
        fun onClickFileSelect(file: File?)
    }

    fun setOnFileSelectDialogListener(listener: OnFileSelectDialogListener) {
        this.listener = listener
    }

    override fun onClick(dialogInterface: DialogInterface, index: Int) {
        val file = viewFileDataList[index]
        if (file.isDirectory) {
            show(file.absolutePath + "/")
        } else {
            listener?.onClickFileSelect(file)
        }
    }

    /**
     * dirPath の内容を表示する。ディレクトリ名の末尾には "/" を付け、ディレクトリ、ファイルの順に名前順で並べる。
     */
    fun show(dirPath: String) {
        val path = if (dirPath.endsWith("/")) dirPath else "$dirPath/"
        val regex = extensionRegex.toRegex()
        val files = File(path).listFiles()?.filter {
            it.isDirectory || it.extension.matches(regex)
        } ?: emptyList()
        viewFileDataList = files.sortedWith(compareBy<File>({ !it.isDirectory }, { it.name }))
        val items = viewFileDataList.map { if (it.isDirectory) it.name + "/" else it.name }.toTypedArray()

        val builder = MyAlertDialog.Builder(activity)
        builder.setTitle(path)
        builder.setItems(items, this)

        // 上へ
        builder.setNeutralButton("UP") { _, _ ->
            if (path != "/") {
                // "/a/b/" → "/a/"
                val pos = path.substring(0, path.length - 1).lastIndexOf("/")
                show(path.substring(0, pos + 1))
            } else {
                show(path)
            }
        }

        builder.setNegativeButton(R.string.common_cancel) { _, _ ->
            listener?.onClickFileSelect(null)
        }

        builder.show()
    }
}
