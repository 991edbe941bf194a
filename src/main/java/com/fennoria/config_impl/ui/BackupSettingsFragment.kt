/*
 * Builds the backup page of the settings screen with three tappable entries that export, import or
 * clear the app's preferences. Export goes through one lazily built ExportPreferencesUseCase,
 * which is handed createDocumentLauncher and later receives the picked URI through
 * onActivityResult. Import builds a new ImportPreferencesUseCase on each tap, and the document
 * picked for import comes back through openDocumentLauncher. Both launchers are registered while
 * the fields initialize, because registerForActivityResult must be called before the fragment
 * reaches the created state. Clear only opens a confirmation dialog.
 */
package com.fennoria.config_impl.ui

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.PreferenceScreen
import com.fennoria.config_impl.ConfigColor
import com.fennoria.config_impl.presenter.ShowPreferencesClearConfirmDialogPresenter
import com.fennoria.config_impl.usecase.ExportPreferencesUseCase
import com.fennoria.config_impl.usecase.ImportPreferencesUseCase
import com.fennoria.public_resource.R as PublicResourceR
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import jp.quasatro.util.MyLogger

class BackupSettingsFragment : ConfigFragmentBase() {
    private val logger = MyLogger("")
    /**
     * Lazy for two reasons: requireContext() throws before the fragment is attached, and
     * createDocumentLauncher is declared below, so eager initialization would read it while it is
     * still unset.
     */
    private val exportPreferencesUseCase: ExportPreferencesUseCase by lazy {
        ExportPreferencesUseCase(requireContext(), logger, createDocumentLauncher)
    }
    private val createDocumentLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The URI may be null when the result carries no data, and it is passed on
                // unchecked to the use case.
                val uri = result.data?.data
                exportPreferencesUseCase.onActivityResult(uri)
            }
        }
    /**
     * Internal, so code in the same module that holds this fragment can start the picker whose
     * result lands here.
     */
    internal val openDocumentLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val uri = result.data?.data
                // A result without a URI is dropped; a new use case instance handles the import.
                if (uri != null) {
                    ImportPreferencesUseCase(this).importFrom(uri)
                }
            }
        }

    override fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen) {
        root.addPreference(
            preferenceManager.createPreferenceScreen(activity).apply {
                setTitle(PublicResourceR.string.config_prefs_export)
                setSummary(PublicResourceR.string.config_prefs_export_summary)
                // All three entries use the DANGER color because each one rewrites or removes
                // stored settings.
                setIcon(this, EntypoIcon.EXPORT, ConfigColor.DANGER)
                setOnPreferenceClickListener {
                    exportPreferencesUseCase.export()
                    // Returning true marks the click as handled.
                    true
                }
            }
        )
        root.addPreference(
            preferenceManager.createPreferenceScreen(activity).apply {
                setTitle(PublicResourceR.string.config_prefs_import)
                setSummary(PublicResourceR.string.config_prefs_import_summary)
                setIcon(this, EntypoIcon.DOWNLOAD, ConfigColor.DANGER)
                setOnPreferenceClickListener {
                    // The qualified this is needed because inside apply, this is the
                    // PreferenceScreen.
                    ImportPreferencesUseCase(this@BackupSettingsFragment).import()
                    true
                }
            }
        )
        root.addPreference(
            preferenceManager.createPreferenceScreen(activity).apply {
                setTitle(PublicResourceR.string.config_prefs_clear)
                setIcon(this, EntypoIcon.TRASH, ConfigColor.DANGER)
                setOnPreferenceClickListener {
                    ShowPreferencesClearConfirmDialogPresenter().show(activity)
                    true
                }
            }
        )
    }
}
