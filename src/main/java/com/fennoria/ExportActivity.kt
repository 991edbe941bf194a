/*
 * Exports preferences to a file without showing any UI and returns a content URI for that file to
 * the caller. The path is turned into a FileProvider URI, and read access is granted to each
 * package in CM.IMPORT_SUPPORTED_PACKAGE_NAMES. The URI string is returned in the EXPORT_FILE_URL
 * extra.
 */
package com.fennoria

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.fennoria.config_api.ConfigProvider
import com.fennoria.main.CM
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.util.MyLog
import org.koin.android.ext.android.inject

class ExportActivity : Activity() {
    private val configProvider: ConfigProvider by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MyLog.ii("export start")

        var outFilePath = configProvider.exportPreferencesXmlFileToDefaultPath(this)
        MyLog.ii("export done[$outFilePath]")

        val intent = Intent()
        if (outFilePath != null) {
            val outFileUri = SharedUtil.getUriForFileProvider(this, outFilePath)

            // 以下の行がないとサードパーティのアプリが読めない
            for (supportedPackageName in CM.IMPORT_SUPPORTED_PACKAGE_NAMES) {
                grantUriPermission(supportedPackageName, outFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            MyLog.dd("uri[$outFileUri]")
            intent.putExtra("EXPORT_FILE_URL", outFileUri.toString())
        } else {
            MyLog.ww("export file path is null")
        }
        // RESULT_OK is returned even when the export produced no path, and in that case callers
        // find no EXPORT_FILE_URL extra.
        setResult(RESULT_OK, intent)
        finish()

        MyLog.ii("done")
    }
}
