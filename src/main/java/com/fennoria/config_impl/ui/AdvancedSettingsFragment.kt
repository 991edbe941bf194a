/*
 * Builds the advanced settings page: addPreferenceContents adds checkboxes, lists and action
 * entries to the root screen, followed by a font picker that needs storage permission. Entries
 * with a key save their value under that key through the preference framework. Keyless entries
 * only react to clicks, handing work to use cases or to repositories injected through Koin. The
 * font entry goes through AdvancedSettingsFragmentPermissionsDispatcher, which picks one of the
 * four permission-annotated methods here, and it only learns the user's answer because
 * onRequestPermissionsResult forwards it. The chosen font's absolute path is stored under the
 * "FontPath" key in shared preferences.
 */
package com.fennoria.config_impl.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.os.Build
import android.os.Environment
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.config_impl.ConfigColor
import com.fennoria.config_impl.ConfigIcons
import com.fennoria.config_impl.R
import com.fennoria.config_impl.task.CacheDeleteUseCase
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.RealmDatabaseRepository
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.usecase.ResetTabDataUseCase
import com.fennoria.shared_core.util.SharedUtil
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.FileSelectDialog
import jp.quasatro.util.MyLog
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions
import jp.quasatro.util.MyLogger
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import java.io.File

/**
 * PermissionsDispatcher uses this annotation to provide
 * AdvancedSettingsFragmentPermissionsDispatcher, which routes between the methods marked
 * NeedsPermission, OnShowRationale, OnPermissionDenied and OnNeverAskAgain.
 */
@RuntimePermissions
class AdvancedSettingsFragment : ConfigFragmentBase() {

    /**
     * Tags this screen's log lines; the same instance is handed to the database repository as its
     * Koin parameter.
     */
    private val logger = MyLogger("[AdvancedSettings]: ")
    /**
     * Resolved lazily by inject, so the repository is created on first use, which here is the
     * first click on the vacuum or reset entry.
     */
    private val databaseRepository: DatabaseRepository by inject { parametersOf(logger) }
    /**
     * Used only by the raw data store entry, and likewise resolved on its first click.
     */
    private val realmDatabaseRepository: RealmDatabaseRepository by inject()

    /**
     * Entries appear in the order they are added to root. For keyed entries, setDefaultValue only
     * applies while nothing is stored under that key yet.
     */
    @Suppress("DEPRECATION")
    override fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen) {

        // 「前のタブに戻る」
        CheckBoxPreference(activity).apply {
            // Key and default both come from the same TPConfig entry, so this checkbox and any
            // code reading TPConfig.useBackToTimeline agree on the stored value.
            key = TPConfig.useBackToTimeline.prefKey
            setTitle(R.string.config_back_to_timeline_title)
            setSummary(R.string.config_back_to_timeline_summary)
            setIcon(this, EntypoIcon.BACK, ConfigColor.APP)
            setDefaultValue(TPConfig.useBackToTimeline.defaultValue)
            root.addPreference(this)
        }

        // タブの自動リロード間隔
        ListPreference(activity).apply {
            key = TPConfig.tabAutoReloadIntervalSec.prefKey
            setTitle(R.string.config_tab_reload_interval_title)
            setSummary(R.string.config_tab_reload_interval_summary)
            // Labels pair with entryValues by index; values are seconds, for example "15min" maps
            // to "900" (15 × 60) and "None" maps to "0".
            val entries = arrayOf("1min", "3min", "5min", "15min", "30min", "1hour", "2hours", "3hours", "None")
            val entryValues =
                arrayOf("60", "180", "300", "900", "1800", "3600", "7200", "10800", 0.toString())
            this.entries = entries
            this.entryValues = entryValues
            // ListPreference stores strings, so the Int default is turned into text; the cast
            // throws ClassCastException if that default is not an Int.
            setDefaultValue("" + (TPConfig.tabAutoReloadIntervalSec.defaultValue as Int))
            setIcon(this, FontAwesomeIcon.REFRESH, ConfigColor.APP)
            root.addPreference(this)
        }

        // 言語
        run {
            ListPreference(activity).apply {
                key = TPConfig.locale.prefKey
                setTitle(R.string.config_locale)
                // Labels come from a resource array and values from Pref.LOCALE_VALUES; they pair
                // by index, so both need the same length and order.
                val entries = activity.resources.getStringArray(R.array.config_locale_names)
                val entryValues = Pref.LOCALE_VALUES
                this.entries = entries
                this.entryValues = entryValues
                setDefaultValue("")
                setIcon(this, FontAwesomeIcon.FONT, ConfigColor.DESIGN)
                root.addPreference(this)
            }
        }
        run {
            // 「フォントを変更する」
            preferenceManager.createPreferenceScreen(activity).apply {
                setTitle(R.string.config_change_font)
                setIcon(this, EntypoIcon.ATTACH, ConfigColor.APP)
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // The click goes through the dispatcher rather than calling
                    // showFontSelectDialog directly, so both storage permissions are checked or
                    // requested first; returning true marks the click as handled.
                    AdvancedSettingsFragmentPermissionsDispatcher.showFontSelectDialogWithPermissionCheck(this@AdvancedSettingsFragment)
                    true
                }
                root.addPreference(this)
            }
        }

        // This checkbox is only offered on API level 19 or lower.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT /*19*/) {
            // 「マテリアルデザインダイアログを使用する」
            CheckBoxPreference(activity).apply {
                // (the current TPConfig holds no such value: the older one's key and default)
                key = "UseMaterialDesignDialog"
                setTitle(R.string.config_use_material_design_dialog)
                setIcon(this, EntypoIcon.POPUP, ConfigColor.APP)
                setDefaultValue(true)
                root.addPreference(this)
            }
        }

        // 「タイムラインのレコード保持数」
        ListPreference(activity).apply {
            key = TPConfig.saveRecordCountForTimeline.prefKey
            setTitle(R.string.config_save_record_count_for_timeline)
            setSummary(R.string.config_save_record_count_for_timeline_summary)
            // Labels and stored values are identical, so the visible number is exactly the stored
            // record count.
            val entries = arrayOf("200", "300", "500", "1000", "1500", "2000")
            val entryValues = arrayOf("200", "300", "500", "1000", "1500", "2000")
            this.entries = entries
            this.entryValues = entryValues
            setDefaultValue("" + (TPConfig.saveRecordCountForTimeline.defaultValue as Int))
            setIcon(this, EntypoIcon.LIST, ConfigColor.APP)
            root.addPreference(this)
        }

        // 「タイムライン以外のレコード保持数」
        ListPreference(activity).apply {
            key = TPConfig.saveRecordCountWithoutTimeline.prefKey
            setTitle(R.string.config_save_record_count_without_timeline)
            setSummary(R.string.config_save_record_count_without_timeline_summary)
            val entries = arrayOf("200", "300", "500", "1000", "1500", "2000")
            val entryValues = arrayOf("200", "300", "500", "1000", "1500", "2000")
            this.entries = entries
            this.entryValues = entryValues
            setDefaultValue("" + (TPConfig.saveRecordCountWithoutTimeline.defaultValue as Int))
            setIcon(this, EntypoIcon.LIST, ConfigColor.APP)
            root.addPreference(this)
        }

        // トレンド取得時に現在地を利用する
        CheckBoxPreference(activity).apply {
            key = TPConfig.useGPSToGetTrendLocation.prefKey
            setTitle(R.string.config_use_gps_to_get_trend_location)
            setIcon(this, EntypoIcon.COMPASS, ConfigColor.APP)
            setDefaultValue(TPConfig.useGPSToGetTrendLocation.defaultValue)
            root.addPreference(this)
        }

        // 画面回転
        ListPreference(activity).apply {
            key = TPConfig.screenOrientation.prefKey
            setTitle(R.string.config_screen_orientation)
            // The resource array has to list its labels in the same order as entryValues below:
            // unspecified, portrait, landscape.
            val entries = resources.getStringArray(R.array.config_screen_orientation_entries)
            // SCREEN_ORIENTATION_UNSPECIFIED=-1
            // SCREEN_ORIENTATION_PORTRAIT=1
            // SCREEN_ORIENTATION_LANDSCAPE=0
            val entryValues = arrayOf(
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED.toString(),
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT.toString(),
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE.toString()
            )
            this.entries = entries
            this.entryValues = entryValues
            setDefaultValue("" + (TPConfig.screenOrientation.defaultValue as Int))
            setIcon(this, EntypoIcon.LANDSCAPE_DOC, ConfigColor.APP)
            // Finds the index of the new value in entryValues and shows the matching label as the
            // summary; if nothing matches, the summary stays as it was. Returning true lets the
            // new value be saved.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                val stringValue = newValue.toString()
                for (i in entryValues.indices) {
                    if (entryValues[i] == stringValue) {
                        preference.summary = entries[i]
                        break
                    }
                }
                true
            }
            root.addPreference(this)
            // プリファレンス初期表示
            val currentValue: String? = this.value
            for (i in entryValues.indices) {
                if (entryValues[i] == currentValue) {
                    this.summary = entries[i]
                    break
                }
            }
        }

        // キャッシュを削除する
        run {
            preferenceManager.createPreferenceScreen(activity).apply {
                setTitle(R.string.config_clear_cache)
                setSummary(R.string.config_clear_cache_summary)
                setIcon(this, EntypoIcon.TRASH, ConfigColor.DANGER)
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // Cache deletion runs in the fragment's lifecycleScope; the completion
                    // callback is empty.
                    CacheDeleteUseCase(activity, lifecycleScope).start {
                        // 完了時は何もしない
                    }
                    true
                }
                root.addPreference(this)
            }
        }

        // DBデータをクリーンアップする
        run {
            preferenceManager.createPreferenceScreen(activity).apply {
                setTitle(R.string.config_vacuum_db)
                setIcon(this, ConfigIcons.database)
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // The first click on this entry is what creates databaseRepository.
                    databaseRepository.showVacuumDBTaskConfirmDialog(activity, lifecycleScope, false)
                    true
                }
                root.addPreference(this)
            }
        }

        // DBデータをリセットする
        run {
            preferenceManager.createPreferenceScreen(activity).apply {
                setTitle(R.string.config_reset_tab_data)
                setIcon(this, ConfigIcons.database)
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // Each click builds a fresh use case around the shared repository before
                    // asking for confirmation.
                    ResetTabDataUseCase(databaseRepository).showResetTabDataConfirmDialog(activity, false)
                    true
                }
                root.addPreference(this)
            }
        }

        // 生データ保存をRealmにする or SQLiteにする
        run {
            preferenceManager.createPreferenceScreen(activity).apply {
                setTitle(R.string.config_use_raw_data_store_realm)
                setIcon(this, ConfigIcons.database)
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // the raw data store type screen (converts the stored data, or clears the tabs and switches)
                    realmDatabaseRepository.showRawDataStoreTypeSettingsActivity(activity)
                    true
                }
                root.addPreference(this)
            }
        }

        // Clearing, exporting and importing the settings: the backup page (BackupSettingsFragment).

        // "プロトコル指定"
        run {
            ListPreference(activity).apply {
                // Uses a literal key instead of a TPConfig entry; the default "HTTP/1.1" matches
                // the second value, whose label carries "[Default]".
                key = "PreferProtocol20140417"
                setTitle(R.string.config_prefer_protocol)
                setSummary(R.string.config_prefer_protocol_summary)
                val entries = arrayOf("HTTP/2.0", "HTTP/1.1 [Default]")
                val entryValues = arrayOf("HTTP/2.0", "HTTP/1.1")
                this.entries = entries
                this.entryValues = entryValues
                setDefaultValue("HTTP/1.1")
                setIcon(this, EntypoIcon.FLOW_CASCADE, ConfigColor.APP)
                root.addPreference(this)
            }
        }
        // IPv4アドレスを優先して取得する
        run {
            CheckBoxPreference(activity).apply {
                key = TPConfig.preferIPv4.prefKey
                setTitle(R.string.config_prefer_ipv4_address)
                setSummary(R.string.config_prefer_ipv4_address_summary)
                setIcon(this, EntypoIcon.PICTURE, ConfigColor.APP)
                setDefaultValue(TPConfig.preferIPv4.defaultValue)
                root.addPreference(this)
            }
        }

        // "ハードウェアレイヤー(GPUレイヤー)を無効にする"
        run {
            CheckBoxPreference(activity).apply {
                // (the current TPConfig holds no such value: the older one's key and default)
                key = "DisableHardwareLayer"
                setTitle(R.string.config_disable_hardware_rendering)
                setSummary(R.string.config_disable_hardware_rendering_summary)
                setIcon(this, EntypoIcon.LAYOUT, ConfigColor.APP)
                setDefaultValue(false)
                root.addPreference(this)
            }
        }
    }

    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showFontSelectDialog() {
        val activity: FragmentActivity? = activity
        val builder: MyAlertDialog.Builder = MyAlertDialog.Builder(activity)
        builder.setTitle(R.string.config_change_font)
        // If no preferences are available, no dialog is shown at all.
        val preferences: SharedPreferences = PrefUtil.getSharedPreferences(activity) ?: return
        // 現在値
        val fontPath: String? = preferences.getString("FontPath", null)
        // Shows "No selected" when no path is stored.
        builder.setMessage("Current font: " + if (fontPath != null) fontPath else "No selected")
        builder.setPositiveButton(R.string.config_select_font_file) { _, _ ->
            val selectDialog = FileSelectDialog(activity, "(?i)(otf|ttf)")
            selectDialog.setOnFileSelectDialogListener(object : FileSelectDialog.OnFileSelectDialogListener {
                override fun onClickFileSelect(file: File?) {
                    // A null file is ignored. Otherwise the absolute path is saved with apply(),
                    // which writes in the background, and a toast confirms the choice.
                    if (file != null) {
                        val editor: SharedPreferences.Editor = preferences.edit()
                        editor.putString("FontPath", file.absolutePath)
                        editor.apply()
                        Toast.makeText(activity, "font selected", Toast.LENGTH_SHORT).show()
                    }
                }
            })
            // The picker starts at the external storage root, unless the stored font file still
            // exists, in which case it starts in that file's folder.
            var initDirectoryPath: String = Environment.getExternalStorageDirectory().path
            if (fontPath != null) {
                val currentFile = File(fontPath)
                if (currentFile.exists() && currentFile.parent != null) {
                    initDirectoryPath = currentFile.parent
                }
            }
            selectDialog.show(initDirectoryPath)
        }
        // Clear is offered only when a path is stored, since there is nothing to remove otherwise.
        if (fontPath != null) {
            builder.setNeutralButton(R.string.common_clear) { _, _ ->
                val editor: SharedPreferences.Editor = preferences.edit()
                editor.remove("FontPath")
                editor.apply()
            }
        }
        builder.setNegativeButton(R.string.common_cancel, null)
        val dialog: MyAlertDialog = builder.create()
        dialog.show()
        // The !! throws NullPointerException if the shown dialog has no view with
        // android.R.id.message.
        val dialogMessage: TextView = dialog.findViewById<TextView>(android.R.id.message)!!
        MyLog.d("showFontSelectDialog: change message font")
        if (fontPath != null) {
            try {
                // createFromFile can throw for a missing or unreadable file; the Throwable is
                // logged and the message keeps its default font, so the dialog still works.
                val typeface: Typeface? = Typeface.createFromFile(fontPath)
                if (typeface != null) {
                    dialogMessage.typeface = typeface
                }
            } catch (th: Throwable) {
                MyLog.e(th)
            }
        }
    }

    @OnPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showDeniedForExternalStorage() {
        MyLog.ww("External storage permission denied")
        Toast.makeText(activity, "permission denied", Toast.LENGTH_SHORT).show()
    }

    @OnNeverAskAgain(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showNeverAskForExternalStorage() {
        MyLog.ww("External storage permission denied (never ask)")
        val builder: MyAlertDialog.Builder = MyAlertDialog.Builder(activity)
        builder.setMessage(R.string.request_to_grant_storage_permission_on_settings)
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.common_ok) { _, _ ->
            // アプリの詳細設定画面に遷移
            startActivity(SharedUtil.createApplicationDetailsSettingsOpenIntent(requireContext()))
        }
        builder.show()
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result to the dispatcher, which calls showFontSelectDialog on a grant or the
        // denied / never-ask handlers otherwise. Without this call, granting the permission would
        // never open the dialog.
        AdvancedSettingsFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    @OnShowRationale(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showRationaleForExternalStorage(request: PermissionRequest) {
        MyLog.ii("rationale storage permission")
        MyAlertDialog.Builder(activity)
            .setMessage(R.string.require_storage_permission)
            .setPositiveButton(R.string.common_ok) { _, _ -> request.proceed() }
            .setNegativeButton(R.string.common_cancel) { _, _ -> request.cancel() }
            .show()
    }
}
