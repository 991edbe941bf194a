/*
 * Builds the advanced settings screen and handles the actions its rows start.
 * addPreferenceContents adds stored options (checkboxes and lists) and keyless rows whose clicks
 * open dialogs or run tasks through databaseRepository and the import, export and reset use cases.
 * The font row runs through PermissionsDispatcher: the click calls the permission-checking
 * wrapper, and the results come back through onRequestPermissionsResult to showFontSelectDialog or
 * to one of the rationale, denied and never-ask callbacks. Import and export results return
 * through onActivityResult. databaseRepository is injected in onCreate, so it is set before any
 * click listener can run.
 */
package com.fennoria.config.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.edit
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import androidx.preference.plusAssign

import com.fonticon.EntypoIcon
import com.fonticon.FontAwesomeIcon

import com.fennoria.common.AppInjector
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.config.ConfigColor
import com.fennoria.config.R
import com.fennoria.config.task.CacheDeleteTask
import com.fennoria.config.task.ResetTabDataUseCase
import com.fennoria.config.presenter.ShowPreferencesClearConfirmDialogPresenter
import com.fennoria.config.usecase.ExportPreferencesUseCase
import com.fennoria.config.usecase.ImportPreferencesUseCase
import com.fennoria.core.util.TPCoreUtil
import com.fennoria.db_api.DatabaseRepository

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.FileSelectDialog
import jp.quasatro.util.MyLog

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

import java.io.File
import javax.inject.Inject

/**
 * RuntimePermissions lets PermissionsDispatcher provide showFontSelectDialogWithPermissionCheck
 * and the two-argument onRequestPermissionsResult used below, both tied to the annotated methods
 * of this class.
 */
@RuntimePermissions
@Suppress("UNUSED_PARAMETER")
class ConfigSubFragment_AdvancedSettings : ConfigFragmentBase() {

    /**
     * Set by AppInjector.inject in onCreate; the vacuum, reset-tab-data and data-store rows read
     * it only inside click listeners, after injection.
     */
    @Inject
    lateinit var databaseRepository: DatabaseRepository

    /**
     * Rows appear in the order they are added to root; rows with a key persist their value under
     * that key, and keyless rows only react to clicks.
     */
    override fun addPreferenceContents(activity: Activity, root: PreferenceScreen) {
        root += CheckBoxPreference(activity).apply {
            key = "UseBackToTimeline"
            setTitle(R.string.config_back_to_timeline_title)
            setSummary(R.string.config_back_to_timeline_summary)
            mySetIcon(EntypoIcon.BACK, ConfigColor.APP)
            setDefaultValue(true)
        }
        root += ListPreference(activity).apply {
            // Each pair is a label shown to the user and the stored value in seconds as a string,
            // so choosing "15min" stores "900" and "None" stores "0".
            val reloadInterval = listOf("1min" to "60", "3min" to "180", "5min" to "300", "15min" to "900", "30min" to "1800", "1hour" to "3600", "2hours" to "7200", "3hours" to "10800", "None" to "0")
            key = "TabReloadIntervalSec"
            setTitle(R.string.config_tab_reload_interval_title)
            setSummary(R.string.config_tab_reload_interval_summary)
            setEntries(reloadInterval.map { it.first }.toTypedArray()) // 選択肢
            setEntryValues(reloadInterval.map { it.second }.toTypedArray()) // 設定値
            // The default "1800" matches the "30min" entry.
            setDefaultValue("1800")
            mySetIcon(FontAwesomeIcon.REFRESH, ConfigColor.APP)
        }
        root += ListPreference(activity).apply {
            key = "locale"
            setTitle(R.string.config_locale)
            setEntries(activity.resources.getStringArray(R.array.config_locale_names)) // 選択肢
            // Pref.LOCALE_VALUES is matched to config_locale_names by position, so both must have
            // the same length and order.
            setEntryValues(Pref.LOCALE_VALUES) // 設定値
            setDefaultValue("")
            mySetIcon(FontAwesomeIcon.FONT, ConfigColor.DESIGN)
        }
        // A nested preference screen with no key serves as a plain clickable row that stores
        // nothing.
        root += preferenceManager.createPreferenceScreen(activity).apply {
            setTitle(R.string.config_change_font)
            mySetIcon(EntypoIcon.ATTACH, ConfigColor.APP)
            setOnPreferenceClickListener {
                // Calls the permission-checking wrapper rather than showFontSelectDialog, so the
                // dialog opens only once storage permission is granted.
                showFontSelectDialogWithPermissionCheck()
                true
            }
        }

        // This row is added only on API level 19 or lower; on newer devices it is not shown at
        // all.
        if (Build.VERSION.SDK_INT <= 19) {
            root += CheckBoxPreference(activity).apply {
                key = "UseMaterialDesignDialog"
                setTitle(R.string.config_use_material_design_dialog)
                mySetIcon(EntypoIcon.POPUP, ConfigColor.APP)
                setDefaultValue(true)
            }
        }

        root += ListPreference(activity).apply {
            key = "SaveRecordCountForTimeline"
            setTitle(R.string.config_save_record_count_for_timeline)
            setSummary(R.string.config_save_record_count_for_timeline_summary)
            // Labels and stored values are the same strings; this list defaults to "500", the one
            // below to "300".
            val savedCount = listOf("200" to "200", "300" to "300", "500" to "500", "1000" to "1000", "1500" to "1500", "2000" to "2000")
            setEntries(savedCount.map { it.first }.toTypedArray()) // 選択肢
            setEntryValues(savedCount.map { it.second }.toTypedArray()) // 設定値
            setDefaultValue("500")
            mySetIcon(EntypoIcon.LIST, ConfigColor.APP)
        }
        root += ListPreference(activity).apply {
            key = "SaveRecordCountWithoutTimeline"
            setTitle(R.string.config_save_record_count_without_timeline)
            setSummary(R.string.config_save_record_count_without_timeline_summary)
            val savedCount = listOf("200" to "200", "300" to "300", "500" to "500", "1000" to "1000", "1500" to "1500", "2000" to "2000")
            setEntries(savedCount.map { it.first }.toTypedArray()) // 選択肢
            setEntryValues(savedCount.map { it.second }.toTypedArray()) // 設定値
            setDefaultValue("300")
            mySetIcon(EntypoIcon.LIST, ConfigColor.APP)
        }
        root += CheckBoxPreference(activity).apply {
            key = "UseGPSToGetTrendLocation"
            setTitle(R.string.config_use_gps_to_get_trend_location)
            mySetIcon(EntypoIcon.COMPASS, ConfigColor.APP)
            setDefaultValue(false)
        }
        // Built without root += up front, because the summary setup at the end must run after the
        // preference is attached.
        ListPreference(activity).apply {
            key = "ScreenOrientation"
            setTitle(R.string.config_screen_orientation)
            val configScreenOrientationEntries = resources.getStringArray(R.array.config_screen_orientation_entries)
            val prefValues = arrayOf("-1", "1", "0")
            setEntries(configScreenOrientationEntries) // 選択肢
            setEntryValues(prefValues) // 設定値
            setDefaultValue("-1")
            mySetIcon(EntypoIcon.LANDSCAPE_DOC, ConfigColor.APP)
            // Finds the index of the new value in prefValues and shows the label at that index,
            // e.g. "1" gives the second orientation entry; a value not in the list leaves the
            // summary as it was, and returning true lets the value be saved.
            setOnPreferenceChangeListener { preference, newValue ->
                val newValueStr = newValue.toString()
                for (i in prefValues.indices) {
                    if (prefValues[i] == newValueStr) {
                        preference.summary = configScreenOrientationEntries[i]
                        break
                    }
                }
                true
            }
            // Attaching before reading value lets the preference load its saved or default value,
            // so value below reflects storage.
            root += this

            // 自身の現在値に応じてエントリーを更新
            val valueStr = value
            // Same index lookup as the change listener, giving the summary for the current value
            // when the screen opens; if nothing matches, no summary is set.
            for (i in prefValues.indices) {
                if (prefValues[i] == valueStr) {
                    summary = configScreenOrientationEntries[i]
                    break
                }
            }
        }

        // [D][アドバンスド設定] キャッシュ削除

        root += preferenceManager.createPreferenceScreen(activity).apply {
            setTitle(R.string.config_clear_cache)
            setSummary(R.string.config_clear_cache_summary)
            mySetIcon(EntypoIcon.TRASH, ConfigColor.DANGER)
            // The empty lambda is the completion callback, so the row gives no follow-up after the
            // cache task finishes.
            setOnPreferenceClickListener {
                // 完了時は何もしない
                CacheDeleteTask(activity) {
                }.execute()
                true
            }
        }

        root += preferenceManager.createPreferenceScreen(activity).apply {
            setTitle(R.string.config_vacuum_db)
            mySetIcon(EntypoIcon.DATABASE,  ConfigColor.DANGER)
            setOnPreferenceClickListener {
                databaseRepository.showVacuumDBTaskConfirmDialog(activity, false)
                true
            }
        }

        // [D][アドバンスド設定] タブのデータをリセット

        root += preferenceManager.createPreferenceScreen(activity).apply {
            setTitle(R.string.config_reset_tab_data)
            mySetIcon(EntypoIcon.DATABASE, ConfigColor.DANGER)
            setOnPreferenceClickListener {
                ResetTabDataUseCase(databaseRepository).showResetTabDataTaskConfirmDialog(activity, false)
                true
            }
        }

        // [D][アドバンスド設定] データストア種別の変更

        root += preferenceManager.createPreferenceScreen(activity).apply {
            setTitle(R.string.config_use_raw_data_store_realm)
            mySetIcon(EntypoIcon.DATABASE, ConfigColor.DANGER)
            setOnPreferenceClickListener {
                showRawDataStoreTypeChooseDialog(activity, databaseRepository)
                true
            }
        }

        // [D][アドバンスド設定] 設定全消去

        root += preferenceManager.createPreferenceScreen(activity).apply {
            setTitle(R.string.config_prefs_clear)
            mySetIcon(EntypoIcon.TRASH, ConfigColor.DANGER)
            setOnPreferenceClickListener {
                ShowPreferencesClearConfirmDialogPresenter().show(activity)
                true
            }
        }

        // [D][アドバンスド設定] 設定エクスポート

        root += preferenceManager.createPreferenceScreen(activity).apply {
            setTitle(R.string.config_prefs_export)
            mySetIcon(EntypoIcon.EXPORT, ConfigColor.DANGER)
            setOnPreferenceClickListener {
                // Passes the fragment itself to the use case; a result with request code 2 is
                // routed to exportTo in onActivityResult.
                ExportPreferencesUseCase(this@ConfigSubFragment_AdvancedSettings).export()
                true
            }
        }

        // [D][アドバンスド設定] 設定インポート

        root += preferenceManager.createPreferenceScreen(activity).apply {
            setTitle(R.string.config_prefs_import)
            mySetIcon(EntypoIcon.DOWNLOAD, ConfigColor.DANGER)
            setOnPreferenceClickListener {
                // A result with request code 1 is routed to importFrom in onActivityResult.
                ImportPreferencesUseCase(this@ConfigSubFragment_AdvancedSettings).import()
                true
            }
        }

        // [D][アドバンスド設定] 接続優先プロトコル

        root += ListPreference(activity).apply {
            // The labels differ from the stored values only by the "[Default]" marker, so the
            // default "HTTP/1.1" is the second entry.
            key = "PreferProtocol20140417"
            setTitle(R.string.config_prefer_protocol)
            setSummary(R.string.config_prefer_protocol_summary)
            val prefEntries = arrayOf("HTTP/2.0", "HTTP/1.1 [Default]")
            val prefValues = arrayOf("HTTP/2.0", "HTTP/1.1")
            setEntries(prefEntries) // 選択肢
            setEntryValues(prefValues) // 設定値
            setDefaultValue("HTTP/1.1")
            mySetIcon(EntypoIcon.FLOW_CASCADE, ConfigColor.APP)
        }
        root += CheckBoxPreference(activity).apply {
            key = "PreferIPv4Address"
            setTitle(R.string.config_prefer_ipv4_address)
            setSummary(R.string.config_prefer_ipv4_address_summary)
            mySetIcon(EntypoIcon.PICTURE, ConfigColor.APP)
            setDefaultValue(false)
        }
        root += CheckBoxPreference(activity).apply {
            key = "DisableHardwareLayer"
            setTitle(R.string.config_disable_hardware_rendering)
            setSummary(R.string.config_disable_hardware_rendering_summary)
            mySetIcon(EntypoIcon.LAYOUT, ConfigColor.APP)
            setDefaultValue(false)
        }
    }

    /**
     * Shows the current FontPath, lets the user pick a new font file, clear the setting (only if
     * one is set) or cancel, then draws the message in the current font.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showFontSelectDialog() {
        val activity = activity
        val builder = MyAlertDialog.Builder(activity)
        builder.setTitle(R.string.config_change_font)

        val pref = PrefUtil.getSharedPreferences(activity)
        // Without shared preferences no dialog is shown at all.
        pref ?: return
        val fontPath : String? = pref.getString("FontPath", null)
        builder.setMessage(
                "Current font: " + (fontPath ?: "No selected")
        )

        builder.setPositiveButton(R.string.config_select_font_file) { _, _ ->
            val fileDialog = FileSelectDialog(activity, "(?i)(otf|ttf)")
            fileDialog.setOnFileSelectDialogListener { file ->
                if (file != null) {
                    // フォントファイルが選択された
                    pref.edit {
                        putString("FontPath", file.absolutePath)
                    }
                    Toast.makeText(activity, "font selected", Toast.LENGTH_SHORT).show()
                }
            }
            // Starts browsing in the folder of the current font if that file still exists, e.g.
            // "/x/fonts/a.ttf" opens "/x/fonts"; otherwise, or with no font set, it starts at the
            // external storage root.
            val initDir: String
            if (fontPath == null) {
                initDir = Environment.getExternalStorageDirectory().path
            } else {
                val file = File(fontPath)
                initDir = if (file.exists() && file.parent != null) {
                    // ファイルが存在するのでその親を設定する
                    file.parent
                } else {
                    Environment.getExternalStorageDirectory().path
                }
            }
            fileDialog.show(initDir)
        }

        if (fontPath != null) {
            builder.setNeutralButton(R.string.common_clear) { _, _ ->
                pref.edit {
                    remove("FontPath")
                }
            }
        }

        builder.setNegativeButton(R.string.common_cancel, null)
        // The message view is looked up after show(), so the dialog's views exist by then.
        val alertDialog = builder.create()
        alertDialog.show()

        // messageにフォントを適用しておく
        val textView = alertDialog.findViewById<View>(android.R.id.message) as TextView
        MyLog.d("showFontSelectDialog: change message font")
        if (fontPath != null) {
            // createFromFile can throw for a missing or unreadable file; the error is logged and
            // the dialog keeps the default font.
            try {
                val customTypeFace = Typeface.createFromFile(fontPath)
                if (customTypeFace != null) {
                    textView.typeface = customTypeFace
                }
            } catch (e: Throwable) {
                MyLog.e(e)
            }
        }
    }

    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showRationaleForExternalStorage(request: PermissionRequest) {
        MyLog.ii("rationale storage permission")
        MyAlertDialog.Builder(activity).apply {
            setMessage(R.string.require_storage_permission)
            setPositiveButton(R.string.common_ok) { _, _ -> request.proceed() }
            setNegativeButton(R.string.common_cancel) { _, _ -> request.cancel() }
            show()
        }
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showDeniedForExternalStorage() {
        // [C]権限付与されなかった
        MyLog.ww("External storage permission denied")
        Toast.makeText(activity, "permission denied", Toast.LENGTH_SHORT).show()
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showNeverAskForExternalStorage() {
        MyLog.ww("External storage permission denied (never ask)")
        MyAlertDialog.Builder(activity).apply {
            setMessage(R.string.request_to_grant_storage_permission_on_settings)
            setCancelable(false)
            setPositiveButton(R.string.common_ok) { _, _ ->
                startActivity(TPCoreUtil.createApplicationDetailsSettingsOpenIntent(requireContext()))
            }
            show()
        }
    }

    /**
     * Request code 1 feeds an import and 2 an export, each only when the result is RESULT_OK; the
     * URI can be null and is passed on as is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val uri = data?.data
                    ImportPreferencesUseCase(this@ConfigSubFragment_AdvancedSettings).importFrom(uri)
                }
            }
            2 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val uri = data?.data
                    ExportPreferencesUseCase(this@ConfigSubFragment_AdvancedSettings).exportTo(uri)
                }
            }
        }
        // Called for every request code so the base class still gets results that are not handled
        // here.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection runs after super.onCreate and before the preference rows can be clicked, which
        // is when databaseRepository is first read.
        AppInjector.inject(this)
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // NOTE: delegate the permission handling to generated method
        onRequestPermissionsResult(requestCode, grantResults)
    }

    companion object {
        /**
         * In the companion so it can be called with just an activity and repository. It reads
         * UseRawDataStoreRealm (default true) to name the current store in the message.
         */
        fun showRawDataStoreTypeChooseDialog(activity: Activity, databaseRepository: DatabaseRepository) {
            val builder = MyAlertDialog.Builder(activity)

            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

            val useRawDataStoreRealm = sharedPreferences.getBoolean("UseRawDataStoreRealm", true)

            builder.setTitle(R.string.config_use_raw_data_store_realm)
            builder.setMessage(activity.getString(R.string.config_use_raw_data_store_realm_summary, if (useRawDataStoreRealm) "Realm" else "SQLite"))
            builder.setPositiveButton("Realm") { _, _ ->
                sharedPreferences.edit {
                    putBoolean("UseRawDataStoreRealm", true)
                }
                // Choosing either store, even the one already in use, saves the choice and then
                // starts deleting all tab records; Cancel changes nothing.
                ResetTabDataUseCase(databaseRepository).startDeleteAllTabRecordsTask(activity, false)
            }
            builder.setNegativeButton("SQLite") { _, _ ->
                sharedPreferences.edit {
                    putBoolean("UseRawDataStoreRealm", false)
                }
                ResetTabDataUseCase(databaseRepository).startDeleteAllTabRecordsTask(activity, false)
            }
            builder.setNeutralButton(R.string.common_cancel, null)

            val alertDialog = builder.create()
            alertDialog.show()
            // Buttons exist only once the dialog is shown; clearing transformationMethod shows
            // "Realm" and "SQLite" exactly as written instead of in transformed form.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).transformationMethod = null
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).transformationMethod = null
        }
    }
}
