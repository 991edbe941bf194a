package com.fennoria.main.usecase

import android.app.AlertDialog
import android.widget.Toast
import com.fennoria.FennoRia
import com.fennoria.config_api.ConfigProvider
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.SharedUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import java.io.File
import java.io.FileInputStream

/**
 * Imports the settings that the free edition exported to a file. On success the file is deleted
 * once the user has seen the done message, and the app restarts; a failed import keeps the file.
 */
class ImportConfigFromFreeEditionUseCase(private val tp: FennoRia) : KoinComponent {

    // injected by ImportConfigFromFreeEditionUseCase_MembersInjector, or else taken from Koin
    lateinit var configProvider: ConfigProvider

    fun doImportConfigFromFreeEdition(filepath: String) {
        tp.logger.ii("doImportConfigFromFreeEdition[$filepath]")
        if (!::configProvider.isInitialized) configProvider = get()

        val file = File(filepath)
        if (!file.exists()) {
            // A missing file ends the screen after a toast.
            tp.logger.ww("ファイルアクセス不可[$filepath]")
            Toast.makeText(tp, "Import failed...", Toast.LENGTH_LONG).show()
            file.delete()
            tp.finish()
            return
        }

        val imported = FileInputStream(file).use { configProvider.importPreferencesFrom(tp, it) }
        if (imported) {
            AlertDialog.Builder(tp)
                .setTitle(com.fennoria.R.string.app_name)
                .setMessage(R.string.config_import_done_message)
                .setPositiveButton(R.string.common_ok) { _, _ ->
                    if (file.delete()) {
                        tp.logger.ii("doImportConfigFromFreeEdition, deleted")
                    } else {
                        tp.logger.ee("doImportConfigFromFreeEdition, delete failed")
                    }
                    SharedUtil.doRestartAfter1Second(tp)
                }
                .setCancelable(false)
                .show()
        } else {
            tp.logger.ww("doImportConfigFromFreeEdition, import failed[$filepath]")
            Toast.makeText(tp, "Import failed...", Toast.LENGTH_LONG).show()
            tp.finish()
        }
    }
}
