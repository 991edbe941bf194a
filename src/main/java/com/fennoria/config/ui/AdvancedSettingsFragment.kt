package com.fennoria.config.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import com.fennoria.common.AppInjector
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.config.ConfigColor
import com.fennoria.config.ConfigIcons
import com.fennoria.config.R
import com.fennoria.config.task.CacheDeleteTask
import com.fennoria.config.task.ResetTabDataUseCase
import com.fennoria.config.presenter.ShowPreferencesClearConfirmDialogPresenter
import com.fennoria.config.usecase.ExportPreferencesUseCase
import com.fennoria.config.usecase.ImportPreferencesUseCase
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SharedUtil
import icon.font.typeface.library.glyphs.EntypoIcon
import icon.font.typeface.library.glyphs.FontAwesomeIcon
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
 * This annotation makes PermissionsDispatcher generate showFontSelectDialogWithPermissionCheck and
 * the request-result dispatcher used below.
 */
@RuntimePermissions
class AdvancedSettingsFragment : ConfigFragmentBase() {

    @Inject lateinit var databaseRepository: DatabaseRepository

    @Suppress("DEPRECATION")
    override fun addPreferenceContents(activity: Activity, root: PreferenceScreen) {

        // 「前のタブに戻る」
        CheckBoxPreference(activity).apply {
            key = TPConfig.useBackToTimeline.prefKey
            setTitle(R.string.config_back_to_timeline_title)
            setSummary(R.string.config_back_to_timeline_summary)
            mySetIcon(this, EntypoIcon.BACK, ConfigColor.APP)
            setDefaultValue(TPConfig.useBackToTimeline.defaultValue)
            root.addPreference(this)
        }

        // タブの自動リロード間隔
        ListPreference(activity).apply {
            key = TPConfig.tabAutoReloadIntervalSec.prefKey
            setTitle(R.string.config_tab_reload_interval_title)
            setSummary(R.string.config_tab_reload_interval_summary)
            val entries = arrayOf("1min", "3min", "5min", "15min", "30min", "1hour", "2hours", "3hours", "None")
            val entryValues =
                arrayOf("60", "180", "300", "900", "1800", "3600", "7200", "10800", 0.toString())
            this.entries = entries
            this.entryValues = entryValues
            // ListPreference stores strings, so the Int default is turned into text, e.g. 300
            // becomes "300".
            setDefaultValue("" + (TPConfig.tabAutoReloadIntervalSec.defaultValue as Int))
            mySetIcon(this, FontAwesomeIcon.REFRESH, ConfigColor.APP)
            root.addPreference(this)
        }

        // 言語
        run {
            ListPreference(activity).apply {
                key = TPConfig.locale.prefKey
                setTitle(R.string.config_locale)
                val entries = activity.resources.getStringArray(R.array.config_locale_names)
                val entryValues = Pref.LOCALE_VALUES
                this.entries = entries
                this.entryValues = entryValues
                setDefaultValue("")
                mySetIcon(this, FontAwesomeIcon.FONT, ConfigColor.DESIGN)
                root.addPreference(this)
            }
        }
        run {
            // 「フォントを変更する」
            preferenceManager.createPreferenceScreen(activity).apply {
                setTitle(R.string.config_change_font)
                mySetIcon(this, EntypoIcon.ATTACH, ConfigColor.APP)
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // Call the generated WithPermissionCheck variant, not showFontSelectDialog
                    // directly. It requests both storage permissions first and only runs the
                    // dialog once they are granted.
                    showFontSelectDialogWithPermissionCheck()
                    true
                }
                root.addPreference(this)
            }
        }

        // This checkbox is only added on API 19 (KitKat) and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT /*19*/) {
            // 「マテリアルデザインダイアログを使用する」
            CheckBoxPreference(activity).apply {
                key = TPConfig.useMaterialDesignDialog.prefKey
                setTitle(R.string.config_use_material_design_dialog)
                mySetIcon(this, EntypoIcon.POPUP, ConfigColor.APP)
                setDefaultValue(TPConfig.useMaterialDesignDialog.defaultValue)
                root.addPreference(this)
            }
        }

        // 「タイムラインのレコード保持数」
        ListPreference(activity).apply {
            key = TPConfig.saveRecordCountForTimeline.prefKey
            setTitle(R.string.config_save_record_count_for_timeline)
            setSummary(R.string.config_save_record_count_for_timeline_summary)
            val entries = arrayOf("200", "300", "500", "1000", "1500", "2000")
            val entryValues = arrayOf("200", "300", "500", "1000", "1500", "2000")
            this.entries = entries
            this.entryValues = entryValues
            setDefaultValue("" + (TPConfig.saveRecordCountForTimeline.defaultValue as Int))
            mySetIcon(this, EntypoIcon.LIST, ConfigColor.APP)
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
            mySetIcon(this, EntypoIcon.LIST, ConfigColor.APP)
            root.addPreference(this)
        }

        // トレンド取得時に現在地を利用する
        CheckBoxPreference(activity).apply {
            key = TPConfig.useGPSToGetTrendLocation.prefKey
            setTitle(R.string.config_use_gps_to_get_trend_location)
            mySetIcon(this, EntypoIcon.COMPASS, ConfigColor.APP)
            setDefaultValue(TPConfig.useGPSToGetTrendLocation.defaultValue)
            root.addPreference(this)
        }

        // 画面回転
        ListPreference(activity).apply {
            key = TPConfig.screenOrientation.prefKey
            setTitle(R.string.config_screen_orientation)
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
            // The summary is filled in by hand. The listener keeps it in step with a new choice,
            // and the loop below sets it once at startup.
            setDefaultValue("" + (TPConfig.screenOrientation.defaultValue as Int))
            mySetIcon(this, EntypoIcon.LANDSCAPE_DOC, ConfigColor.APP)
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                val stringValue = newValue.toString()
                // newValue is matched against entryValues by its string form. The label at the
                // same index becomes the summary, and an unknown value leaves the summary
                // unchanged.
                for (i in entryValues.indices) {
                    if (entryValues[i] == stringValue) {
                        preference.summary = entries[i]
                        break
                    }
                }
                // Returning true lets the new value be persisted.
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
                mySetIcon(this, EntypoIcon.TRASH, ConfigColor.DANGER)
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // The completion callback is intentionally empty.
                    CacheDeleteTask(activity) {
                        // 完了時は何もしない
                    }.execute()
                    true
                }
                root.addPreference(this)
            }
        }

        // DBデータをクリーンアップする
        run {
            preferenceManager.createPreferenceScreen(activity).apply {
                setTitle(R.string.config_vacuum_db)
                mySetIcon(this, ConfigIcons.database)
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    databaseRepository.showVacuumDBTaskConfirmDialog(activity, false)
                    true
                }
                root.addPreference(this)
            }
        }

        // DBデータをリセットする
        run {
            preferenceManager.createPreferenceScreen(activity).apply {
                setTitle(R.string.config_reset_tab_data)
                mySetIcon(this, ConfigIcons.database)
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    ResetTabDataUseCase(databaseRepository).showResetTabDataTaskConfirmDialog(activity, false)
                    true
                }
                root.addPreference(this)
            }
        }

        // 生データ保存をRealmにする or SQLiteにする
        run {
            preferenceManager.createPreferenceScreen(activity).apply {
                setTitle(R.string.config_use_raw_data_store_realm)
                mySetIcon(this, ConfigIcons.database)
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    showRawDataStoreTypeChooseDialog(activity, databaseRepository)
                    true
                }
                root.addPreference(this)
            }
        }

        // 設定をクリアする
        run {
            preferenceManager.createPreferenceScreen(activity).apply {
                setTitle(R.string.config_prefs_clear)
                mySetIcon(this, EntypoIcon.TRASH, ConfigColor.DANGER)
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    ShowPreferencesClearConfirmDialogPresenter().show(activity)
                    true
                }
                root.addPreference(this)
            }
        }

        // [エクスポート] ボタン → 設定をエクスポートする
        run {
            preferenceManager.createPreferenceScreen(activity).apply {
                setTitle(R.string.config_prefs_export)
                mySetIcon(this, EntypoIcon.EXPORT, ConfigColor.DANGER)
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // The fragment is passed in, and onActivityResult below handles the export
                    // result under request code 2.
                    ExportPreferencesUseCase(this@AdvancedSettingsFragment).export()
                    true
                }
                root.addPreference(this)
            }
        }

        // [インポート] ボタン → 設定をインポートする
        run {
            preferenceManager.createPreferenceScreen(activity).apply {
                setTitle(R.string.config_prefs_import)
                mySetIcon(this, EntypoIcon.DOWNLOAD, ConfigColor.DANGER)
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // The import result comes back to onActivityResult under request code 1.
                    ImportPreferencesUseCase(this@AdvancedSettingsFragment).import()
                    true
                }
                root.addPreference(this)
            }
        }

        // "プロトコル指定"
        run {
            ListPreference(activity).apply {
                // This key is a literal rather than a TPConfig key. Changing the string would lose
                // users' stored choice.
                key = "PreferProtocol20140417"
                setTitle(R.string.config_prefer_protocol)
                setSummary(R.string.config_prefer_protocol_summary)
                val entries = arrayOf("HTTP/2.0", "HTTP/1.1 [Default]")
                val entryValues = arrayOf("HTTP/2.0", "HTTP/1.1")
                this.entries = entries
                this.entryValues = entryValues
                // The default must be one of entryValues ("HTTP/1.1"), not a label.
                setDefaultValue("HTTP/1.1")
                mySetIcon(this, EntypoIcon.FLOW_CASCADE, ConfigColor.APP)
                root.addPreference(this)
            }
        }
        // IPv4アドレスを優先して取得する
        run {
            CheckBoxPreference(activity).apply {
                key = TPConfig.preferIPv4.prefKey
                setTitle(R.string.config_prefer_ipv4_address)
                setSummary(R.string.config_prefer_ipv4_address_summary)
                mySetIcon(this, EntypoIcon.PICTURE, ConfigColor.APP)
                setDefaultValue(TPConfig.preferIPv4.defaultValue)
                root.addPreference(this)
            }
        }

        // "ハードウェアレイヤー(GPUレイヤー)を無効にする"
        run {
            CheckBoxPreference(activity).apply {
                key = TPConfig.disableHardwareLayer.prefKey
                setTitle(R.string.config_disable_hardware_rendering)
                setSummary(R.string.config_disable_hardware_rendering_summary)
                mySetIcon(this, EntypoIcon.LAYOUT, ConfigColor.APP)
                setDefaultValue(TPConfig.disableHardwareLayer.defaultValue)
                root.addPreference(this)
            }
        }
    }

    /**
     * Runs only after both READ and WRITE external storage are granted, reached either through the
     * permission check or through the forwarded request result.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showFontSelectDialog() {
        val activity: FragmentActivity? = activity
        val builder: MyAlertDialog.Builder = MyAlertDialog.Builder(activity)
        builder.setTitle(R.string.config_change_font)
        // If preferences cannot be obtained, the builder is dropped and no dialog appears at all.
        val preferences: SharedPreferences = PrefUtil.getSharedPreferences(activity) ?: return
        // 現在値
        val fontPath: String? = preferences.getString("FontPath", null)
        builder.setMessage("Current font: " + if (fontPath != null) fontPath else "No selected")
        builder.setPositiveButton(R.string.config_select_font_file) { _, _ ->
            val selectDialog = FileSelectDialog(activity, "(?i)(otf|ttf)")
            selectDialog.setOnFileSelectDialogListener(object : FileSelectDialog.OnFileSelectDialogListener {
                override fun onClickFileSelect(file: File?) {
                    // A null file means nothing was picked, and the saved font path is left
                    // unchanged.
                    if (file != null) {
                        val editor: SharedPreferences.Editor = preferences.edit()
                        editor.putString("FontPath", file.absolutePath)
                        editor.apply()
                        Toast.makeText(activity, "font selected", Toast.LENGTH_SHORT).show()
                    }
                }
            })
            // Browsing starts at the external storage root unless the saved font file still
            // exists. In that case it starts in that file's folder.
            var initDirectoryPath: String = Environment.getExternalStorageDirectory().path
            if (fontPath != null) {
                val currentFile = File(fontPath)
                if (currentFile.exists() && currentFile.parent != null) {
                    initDirectoryPath = currentFile.parent
                }
            }
            selectDialog.show(initDirectoryPath)
        }
        // The Clear button is offered only when a font path is saved, since there is nothing to
        // remove otherwise.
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
        // The message view is looked up after show(), once the dialog content exists. The current
        // path is then previewed in the saved font itself.
        val dialogMessage: TextView = dialog.findViewById(android.R.id.message) as TextView
        MyLog.d("showFontSelectDialog: change message font")
        if (fontPath != null) {
            // Typeface.createFromFile throws when the saved file is missing or unreadable.
            // Catching Throwable keeps the dialog open with its default font.
            try {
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
        // The dialog is not cancelable, so it closes only through OK, which opens this app's
        // system settings page where storage can be granted by hand.
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.common_ok) { _, _ ->
            // アプリの詳細設定画面に遷移
            startActivity(SharedUtil.createApplicationDetailsSettingsOpenIntent(requireContext()))
        }
        builder.show()
    }

    companion object {

        /**
         * This lives in the companion so it can be shown from an Activity without this fragment.
         */
        fun showRawDataStoreTypeChooseDialog(activity: Activity, databaseRepository: DatabaseRepository) {
            val builder: MyAlertDialog.Builder = MyAlertDialog.Builder(activity)

            val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
            // When the flag has never been written, Realm is taken as the current store.
            val useRawDataStoreRealm = sharedPref.getBoolean("UseRawDataStoreRealm", true)
            builder.setTitle(R.string.config_use_raw_data_store_realm)
            builder.setMessage(
                activity.getString(R.string.config_use_raw_data_store_realm_summary, if (useRawDataStoreRealm) "Realm" else "SQLite")
            )
            // Both choices always reset all tab records, even when the chosen store is already the
            // current one.
            builder.setPositiveButton("Realm") { _, _ ->
                // 設定の変更
                with(sharedPref.edit()) {
                    putBoolean("UseRawDataStoreRealm", true)
                    apply()
                }

                // タブのリセット
                ResetTabDataUseCase(databaseRepository).startDeleteAllTabRecordsTask(activity, false)
            }
            builder.setNegativeButton("SQLite") { _, _ ->
                // 設定の変更
                with(sharedPref.edit()) {
                    putBoolean("UseRawDataStoreRealm", false)
                    apply()
                }

                // タブのリセット
                ResetTabDataUseCase(databaseRepository).startDeleteAllTabRecordsTask(activity, false)
            }
            // Cancel is the neutral button, so neither preference nor tab data changes.
            builder.setNeutralButton(R.string.common_cancel, null)
            val dialog: MyAlertDialog = builder.create()
            dialog.show()
            (dialog.getButton(DialogInterface.BUTTON_POSITIVE)).transformationMethod = null
            (dialog.getButton(DialogInterface.BUTTON_NEGATIVE)).transformationMethod = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection happens before any click listener can use databaseRepository.
        AppInjector.inject(this)
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Exactly one of proceed() or cancel() must be called. That either continues or ends the
     * pending permission request.
     */
    @OnShowRationale(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showRationaleForExternalStorage(request: PermissionRequest) {
        MyLog.ii("rationale storage permission")
        MyAlertDialog.Builder(activity)
            .setMessage(R.string.require_storage_permission)
            .setPositiveButton(R.string.common_ok) { _, _ -> request.proceed() }
            .setNegativeButton(R.string.common_cancel) { _, _ -> request.cancel() }
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 carries the import open-document result, and code 2 the export
        // save-document result.
        when (requestCode) {
            1 -> {
                // インポート（オープンダイアログ）
                if (resultCode == Activity.RESULT_OK) {
                    // The document selected by the user won't be returned in the intent.
                    // Instead, a URI to that document will be contained in the return intent
                    // provided to this method as a parameter.
                    var uri: Uri? = null
                    // A missing intent leaves uri null, and importFrom is still called with it.
                    if (data != null) {
                        uri = data.data
                    }

                    ImportPreferencesUseCase(this).importFrom(uri)
                }
            }
            // エクスポート（保存ダイアログ）
            2 -> {
                // A cancelled picker (any result other than RESULT_OK) does nothing.
                if (resultCode == Activity.RESULT_OK) {
                    // The result data contains a URI for the document or directory that
                    // the user selected.
                    var uri: Uri? = null
                    // As with import, exportTo receives null when no intent came back.
                    data?.also { returnIntent ->
                        uri = returnIntent.data
                    }

                    ExportPreferencesUseCase(this).exportTo(uri)
                }
            }
        }
        // super runs for every request code, including 1 and 2.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
