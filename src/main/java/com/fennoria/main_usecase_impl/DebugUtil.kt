/*
 * Shows a confirmation dialog from which the user can open the app's store page or send debug logs
 * by mail, and builds that mail. When the user chooses to send, the log files kept by MyLog and
 * two JSON output files are zipped from the app's internal files directory into attach.zip. The
 * zip is attached to an ACTION_SEND intent as a FileProvider URI. The mail body carries the app
 * version, device model, OS release, build fingerprint and the caller's message. Each step catches
 * and logs its own exceptions, so failures end silently and never reach the caller.
 */
package com.fennoria.main_usecase_impl

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.fennoria.auth_api.di.asAuthInstanceProvider
import com.fennoria.common.R as CommonResourceR
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.shared_core.R as SharedCoreResourceR
import com.fennoria.shared_core.util.SharedUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.StorageUtil
import jp.quasatro.util.TkUtil

object DebugUtil {
    /**
     * Returns the zip path, or null only when the internal files directory can't be resolved; an
     * IOException while writing is only logged and the path is still returned, so the archive may
     * be partial.
     */
    private fun collectDebugFilesToZipFile(context: Context): String? {
        val baseFolderAsFile = StorageUtil.getInternalStorageAppFilesDirectoryAsFile(context)?: let {
            MyLog.ee("directory is null")
            return null
        }
        // The stream below is opened with append set to false, so each call replaces the previous
        // archive instead of growing it.
        val attachFilePath = baseFolderAsFile.absolutePath+ "/attach.zip"

        try {
            FileOutputStream(attachFilePath, false).use { fileOutputStream ->
                ZipOutputStream(fileOutputStream).use { zipOutputStream ->
                    val keepLogFilesSmall = listOf(
                            "output_v1.json",
                            "output_v2.json"
                    )
                    // Names are resolved against the internal files directory and stored flat in
                    // the zip under the same names; files that don't exist are skipped.
                    val filesToBeAttached = MyLog.getKeepLogFiles().plus(keepLogFilesSmall)
                    for (fileName in filesToBeAttached) {
                        val file = File(baseFolderAsFile, fileName)
                        if (!file.exists()) {
                            continue
                        }
                        val zipEntry = ZipEntry(fileName)
                        zipOutputStream.putNextEntry(zipEntry)
                        // A read failure on one file is logged and its entry is still closed, so
                        // the loop goes on to the remaining files.
                        try {
                            FileInputStream(file).use { inputStream ->
                                IOUtil.copyFileWithoutClose(inputStream, zipOutputStream)
                            }
                        } catch (e: Exception) {
                            MyLog.e(e)
                        }
                        // Each putNextEntry must be closed before the next entry is opened.
                        zipOutputStream.closeEntry()
                    }
                }
            }
        } catch (e: IOException) {
            MyLog.e(e)
        }
        return attachFilePath
    }

    /**
     * Sends nothing if the zip path is null; any other failure while building or starting the
     * intent is caught and logged.
     */
    private fun doSendDebugLogMail(context: Context, debugMessage: String, title: String) {
        try {
            val mailAddr = arrayOf("debug-log@mail.example")

            var bodyText = TkUtil.getAppVersionString(context, SharedCoreResourceR.string.main_message) + "\n"

            // 環境
            bodyText += "MODEL: " + Build.MODEL + "\n"
            bodyText += "OS: " + Build.VERSION.RELEASE + "\n"
            bodyText += "FINGERPRINT: " + Build.FINGERPRINT + "\n"

            bodyText += "\n$debugMessage" + "\n"

            // The elvis return leaves the whole function, so no chooser is shown when there is no
            // storage directory.
            val attachFilePath = collectDebugFilesToZipFile(context)?: return

            // 送信先
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_EMAIL, mailAddr)

            // Subject, Body, Attach
            val subject = "[FennoRia] Debug Logs : $title"
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_TEXT, "FennoRia, debug log files.\n$bodyText")

            // The archive is passed as a content URI, and the read-grant flag lets the receiving
            // mail app open it.
            val attachFile = SharedUtil.getUriForFileProvider(context, attachFilePath)
            MyLog.dd("uri[$attachFile]")
            intent.putExtra(Intent.EXTRA_STREAM, attachFile)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            intent.type = "text/plain"
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            // The chooser lets the user pick which app handles the send.
            context.startActivity(Intent.createChooser(intent, "Choose Gmail"))

        } catch (e: Exception) {
            MyLog.e(e)
        }
    }

    private fun startStoreActivity(context: Context) {
        try {
            // The URL is the flavor's store prefix followed by this package name, so each build
            // flavor opens its own listing.
            val storeUrl = context.asAuthInstanceProvider().flavorConstants.storeUrlHead + context.packageName
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl))
            context.startActivity(intent)
        } catch (e: Exception) {
            MyLog.e(e)
        }

    }

    /**
     * The positive button opens the store, the neutral button sends the logs with title in the
     * subject and message in the body, and the negative button only dismisses the dialog.
     */
    fun sendDebugLog(context: Context, title: String, message: String) {
        val builder = MyAlertDialog.Builder(context)
        builder.setAppIcon()
        builder.setTitle(PublicResourceR.string.debug_mode_send_debug_log_confirm_title)
        builder.setMessage(PublicResourceR.string.debug_mode_send_debug_log_confirm_message)
        builder.setPositiveButton(PublicResourceR.string.debug_mode_check_update) { _, _ ->
            startStoreActivity(context)
        }
        builder.setNeutralButton(PublicResourceR.string.debug_mode_send_debug_log_short) { _, _ ->
            doSendDebugLogMail(context, message, title)
        }
        builder.setNegativeButton(CommonResourceR.string.common_cancel, null)
        builder.show()
    }

}
