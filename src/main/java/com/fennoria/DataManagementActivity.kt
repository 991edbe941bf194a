/*
 * Shows one icon menu of maintenance actions and closes itself when an action completes or the
 * menu is dismissed. The actions are clearing the cache, vacuuming or resetting tab data in the
 * database, clearing the font path, and exporting or clearing preferences. The activity has no
 * layout of its own: onCreate applies configuration and theme, then opens the dialog, which
 * onDestroy dismisses. Export takes two steps: the lazily built use case launches a document
 * request through createDocumentLauncher, and the returned URI goes back to that same use case.
 */
package com.fennoria

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.fennoria.config_impl.ConfigIcons
import com.fennoria.config_impl.presenter.ShowPreferencesClearConfirmDialogPresenter
import com.fennoria.config_impl.task.CacheDeleteUseCase
import com.fennoria.config_impl.usecase.ExportPreferencesUseCase
import com.fennoria.common.R as CommonResourceR
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.R as DbApiResourceR
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.TPFontPathConfig
import com.fennoria.shared_core.usecase.ResetTabDataUseCase
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLogger
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

class DataManagementActivity : AppCompatActivity() {

    private var mDialog: IconAlertDialog? = null
    private val sharedUtilProvider: SharedUtilProvider by inject()
    /**
     * Injection is deferred until first access, so logger, which is declared below, is already set
     * when it is passed as a parameter.
     */
    private val databaseRepository: DatabaseRepository by inject {
        parametersOf(logger)
    }
    private val logger = MyLogger("[DataManagement]: ")

    private fun showMenu() {
        createIconAlertDialogBuilderFromIconProvider(this).apply {
            setAppTitleWithIcon()
            addMenu(
                MenuIcon(TPIcons.clearConfig),
                R.string.config_clear_cache
            ) {
                // finish runs only through the completion callback, so the activity stays open
                // while the cache is being deleted.
                CacheDeleteUseCase(this@DataManagementActivity, lifecycleScope).start {
                    finish()
                }
            }
            addMenu(
                MenuIcon(ConfigIcons.database),
                DbApiResourceR.string.config_vacuum_db
            ) {
                // These two database actions show their own confirmation dialogs and do not finish
                // this activity here.
                databaseRepository.showVacuumDBTaskConfirmDialog(this@DataManagementActivity, lifecycleScope, true)
            }
            addMenu(
                MenuIcon(ConfigIcons.database),
                R.string.config_reset_tab_data
            ) {
                ResetTabDataUseCase(
                    databaseRepository = databaseRepository
                ).showResetTabDataConfirmDialog(this@DataManagementActivity, true)
            }
            addMenu(
                MenuIcon(TPIcons.clearConfig),
                R.string.config_prefs_clear_font
            ) {
                // Unlike the other entries, this runs synchronously, so it confirms with a toast
                // and closes immediately.
                TPFontPathConfig.clear()
                Toast.makeText(this@DataManagementActivity, "Cleared", Toast.LENGTH_SHORT).show()
                finish()
            }
            // Title line followed by a smaller summary line
            val exportLabel = SpannableStringBuilder()
            exportLabel.append(getString(R.string.config_prefs_export))
            exportLabel.append("\n")
            exportLabel.appendWith(getString(R.string.config_prefs_export_summary)).relativeSize(0.9f)
            addMenu(
                MenuIcon(EntypoIcon.EXPORT),
                exportLabel
            ) {
                exportPreferencesUseCase.export()
            }
            addMenu(
                MenuIcon(TPIcons.clearConfig),
                R.string.config_prefs_clear
            ) {
                ShowPreferencesClearConfirmDialogPresenter().show(this@DataManagementActivity)
            }
            // Cancel and back both finish, so the activity, which has no other UI, does not stay
            // open after the menu is dismissed.
            setNegativeButton(CommonResourceR.string.common_cancel) {
                finish()
            }
            setOnCancelListener {
                finish()
            }
            // Kept in a field so onDestroy can dismiss a dialog that is still showing instead of
            // leaking its window.
            mDialog = create()
            mDialog?.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Configuration is applied before the theme, and both are applied before showMenu builds
        // the dialog.
        sharedUtilProvider.setupApplicationConfig(this, logger)

        // テーマ設定
        sharedUtilProvider.setTheme(this, ThemeType.NoToolbar)

        showMenu()
    }


    override fun onDestroy() {
        mDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Lazy because it needs createDocumentLauncher, which is declared below. It is first accessed
     * from a menu click or a result callback, after construction has finished.
     */
    private val exportPreferencesUseCase: ExportPreferencesUseCase by lazy {
        ExportPreferencesUseCase(
            activity = this,
            logger = logger,
            createDocumentLauncher = createDocumentLauncher,
        )
    }

    /**
     * Registered during construction, as the Activity Result API requires before the activity is
     * started. A result code other than RESULT_OK is ignored and never reaches the use case.
     */
    private val createDocumentLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            if (activityResult.resultCode == RESULT_OK) {
                val uri = activityResult.data?.data
                exportPreferencesUseCase.onActivityResult(uri) { finish() }
            }
        }
}
