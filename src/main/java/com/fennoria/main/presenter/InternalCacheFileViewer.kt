/*
 * Lets the user browse the app's private files directory as nested icon-menu dialogs, starting
 * from dataDir/files/. Each entry is sorted by path and labelled with its size. Folders open a new
 * listing, txt and json files open a text preview, and other files offer a choice between preview
 * and copy. Copies go to the internal storage download directory under the same file name, and a
 * toast reports the result.
 */
package com.fennoria.main.presenter

import android.widget.Toast
import com.fennoria.FennoRia
import com.fennoria.common.CommonResources
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.util.SharedUtil
import java.io.File
import java.io.FileInputStream
import jp.quasatro.util.IOUtil
import jp.quasatro.util.StorageUtil
import com.atermenji.android.iconicdroid.icon.EntypoIcon

class InternalCacheFileViewer(private val tp: FennoRia) {
    private val logger = tp.logger

    private fun doDownload(fullFilePath: String) {
        // The destination keeps the source file name, so a file already there with that name is
        // the copy target.
        val srcFile = File(fullFilePath)
        val dstFilePath = "${
            StorageUtil.getInternalStorageDownloadDirectoryAsFile()
                .absolutePath
        }/${srcFile.name}"
        if (IOUtil.copyFile(srcFile, File(dstFilePath))) {
            Toast.makeText(tp, "Copy done[$dstFilePath]", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(tp, "Copy error[$dstFilePath]", Toast.LENGTH_LONG).show()
        }
    }

    private fun showCopyConfirmDialog(fullFilePath: String) {
        // Offered for files that are not txt or json, letting the user choose between a preview
        // and a copy.
        val ib = createIconAlertDialogBuilderFromIconProvider(tp)
        ib.setTitle(fullFilePath)
        ib.addMenu("Preview") {
            showPreviewDialog(fullFilePath)
        }
        ib.addMenu("Copy to Download dir") {
            doDownload(fullFilePath)
        }
        ib.setPositiveButton(CommonResources.string.common_ok, null)
        ib.show()
    }

    private fun showInternalCacheFile(outputDirPath: String) {
        logger.d("showInternalCacheFile[$outputDirPath]")
        val ib = createIconAlertDialogBuilderFromIconProvider(tp)
        // listFiles returns null when the path is not a directory or cannot be read, which ends in
        // the "no files" toast.
        val files = File(outputDirPath).listFiles()
        if (files == null) {
            Toast.makeText(tp, "no files", Toast.LENGTH_SHORT).show()
            return
        }
        files.sortWith { lhs: File, rhs: File ->
            lhs.absolutePath.compareTo(rhs.absolutePath)
        }
        logger.i("internal files: " + files.size)
        if (files.isNotEmpty()) {
            // A header row showing the count; clicking it does nothing.
            ib.addMenu("---- " + files.size + "files") { }
            for (file in files) {
                try {
                    // outputDirPath always ends with "/", so removing it leaves a name relative to
                    // the listed folder: ".../files/" plus ".../files/a.txt" gives "a.txt".
                    val fileName = file.absolutePath.replace(outputDirPath, "")
                    val fullPath = file.absolutePath
                    if (file.isDirectory) {
                        ib.addMenu(MenuIcon(TPIcons.folder), fileName) {
                            // The trailing slash keeps the relative-name stripping working one
                            // level down.
                            showInternalCacheFile("$fullPath/")
                        }
                    } else {
                        // ファイルの種別
                        val iconType = if (fileName.endsWith(".png") ||
                            fileName.endsWith(".jpg")
                        ) {
                            EntypoIcon.PICTURE
                        } else if (fileName.endsWith(".html")) {
                            EntypoIcon.DOC
                        } else {
                            EntypoIcon.INFO
                        }

                        // 表示テキスト
                        var item = fileName
                        // Sizes use integer division: 1536 bytes shows as "1KB", while 1023 shows
                        // as "1023B".
                        item += if (file.length() >= 1024) {
                            " : " + file.length() / 1024 + "KB"
                        } else {
                            " : " + file.length() + "B"
                        }

                        // メニュー追加
                        ib.addMenu(MenuIcon(iconType, TPColor.COLOR_WHITE_E0), item) {
                            if (fullPath.endsWith(".txt") || fullPath.endsWith(".json")) {
                                // 中身を表示
                                showPreviewDialog(fullPath)
                            } else {
                                // プレビュー/コピーの選択
                                showCopyConfirmDialog(fullPath)
                            }
                        }
                    }
                } catch (e: Exception) {
                    logger.e(e)
                }
            }
        }
        ib.setTitle(outputDirPath)
        ib.setPositiveButton(CommonResources.string.common_ok)
        ib.setAutoCloseDialog(false)
        ib.create().show()
    }

    private fun showPreviewDialog(fullPath: String) {
        val file = File(fullPath)

        // If the read fails, a toast is shown and no dialog opens.
        val content = try {
            IOUtil.inputStreamToString(FileInputStream(file))
        } catch (e: Exception) {
            logger.ee(e)
            Toast.makeText(tp, "error: load failed. [$fullPath]", Toast.LENGTH_LONG).show()
            return
        }

        // The dump dialog gets an extra Download button that copies the same file through
        // doDownload.
        SharedUtil.showJsonDumpDialog(tp, content, file.name) { ab ->
            ab.setNeutralButton("Download") { _, _ -> doDownload(fullPath) }
        }
    }

    fun showInternalCacheFiles() {
        // The starting point is the files subfolder of the app's data directory, with a trailing
        // slash for relative naming.
        showInternalCacheFile("${tp.applicationInfo.dataDir}/files/")
    }

}
