/*
 * Shows how raw data is split between the SQLite and Realm stores and lets the user move it to the
 * other store. onCreate takes a statistics snapshot before any change and wires the buttons. The
 * convert path runs RawDataStoreTypeConverterPresenter in lifecycleScope, takes a second snapshot
 * and redraws. updateStatisticsInfo rebuilds the whole text from initialDatabaseStat,
 * resultDatabaseStat and convertMessage on every call, so those fields must be set before it runs.
 * The clear-and-switch path flips and saves DBConfig.rawDataStoreType, resets tab data and closes
 * the screen.
 */
package com.fennoria.db_impl.convert

import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.db_api.DBConfig
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.RawDataStoreType
import com.fennoria.db_api.RawDataStoreType.Realm
import com.fennoria.db_impl.R
import com.fennoria.db_impl.databinding.ActivityRawDataStoreTypeSettingsBinding
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.SpannableRange
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import jp.quasatro.util.toCommaSeparatedString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

class RawDataStoreTypeSettingsActivity : androidx.appcompat.app.AppCompatActivity() {
    internal val logger = MyLogger("[RawDataTypeSettings]: ")

    internal lateinit var binding: ActivityRawDataStoreTypeSettingsBinding

    private var initialDatabaseStat: DatabaseStatistics? = null
    internal var resultDatabaseStat: DatabaseStatistics? = null
    /**
     * Captured once in onCreate, so the "before" block underlines the store that was active when
     * the screen opened, whatever DBConfig holds later.
     */
    private var initialDataStoreRealm = false
    internal var convertMessage: String? = null

    private val databaseRepository : DatabaseRepository by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        parametersOf(logger)
    }
    private val editionDetector: EditionDetector by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)

    data class DatabaseStatistics(
        val sqliteRawDataSize: String,
        val sqliteRawDataCount: Int,
        val realmRawDataSize: String,
        val realmRawDataCount: Int
    )

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityRawDataStoreTypeSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        TPConfig(logger).load()

        // Taken only here, so the "before" figures stay fixed across later redraws.
        initialDatabaseStat = gatherStats()

        DBConfig.apply {
            initialDataStoreRealm = rawDataStoreType == Realm
            binding.message.text = getString(R.string.config_use_raw_data_store_realm_summary, rawDataStoreType.toString())
        }

        updateStatisticsInfo()

        binding.okButton.setOnClickListener {
            finish()
        }

        binding.convertToAnotherMethodButton.apply {
            // Clearing the transformation method shows the mixed-case label exactly as built
            // instead of letting the button's default text transform change it.
            transformationMethod = null
            // The label names the store opposite to the active one; with Realm active it reads
            // "CONVERT to SQLite".
            text = "CONVERT to " + if (DBConfig.rawDataStoreType == Realm) "SQLite" else "Realm"
            setOnClickListener {
                confirmConvert {
                    lifecycleScope.launch {
                        val convertPresenter = RawDataStoreTypeConverterPresenter(this@RawDataStoreTypeSettingsActivity, logger)
                        val dstType = if (DBConfig.rawDataStoreType == Realm) {
                            RawDataStoreType.SQLite
                        } else {
                            Realm
                        }
                        // Suspends until the conversion returns; the message it returns, which may
                        // be null, is appended at the end of the statistics text.
                        convertMessage = convertPresenter.doConvertAsync(dstType)
                        // This second snapshot fills the "after" block on the redraw that follows.
                        resultDatabaseStat = gatherStats()
                        updateStatisticsInfo()

                        // 変換ボタンの無効化
                        binding.convertToAnotherMethodButton.isEnabled = false
                    }
                }
            }
        }

        binding.clearAndSwitchToAnotherMethodButton.apply {
            transformationMethod = null
            text = "CLEAR and Switch to " + if (DBConfig.rawDataStoreType == Realm) "SQLite" else "Realm"
            setOnClickListener {
                confirmReset {
                    // The new store type is saved before the clear starts, so the switch is
                    // already recorded when the reset runs.
                    DBConfig.rawDataStoreType =
                        if (DBConfig.rawDataStoreType == Realm) {
                            RawDataStoreType.SQLite
                        } else {
                            Realm
                        }
                    DBConfig.save()

                    // 全削除
                    lifecycleScope.launch(Dispatchers.Main) {
                        logger.dd("start")
                        // Suspends on the main dispatcher; the toast and finish run only after the
                        // reset returns.
                        databaseRepository.resetTabDataAsync(this@RawDataStoreTypeSettingsActivity)
                        logger.dd("completed")

                        Toast.makeText(this@RawDataStoreTypeSettingsActivity, "Cleared", Toast.LENGTH_SHORT).show()

                        finish()
                    }
                }
            }
            // These run after the click listener is set, so the button ends setup disabled and
            // hidden while its listener stays registered.
            isEnabled = false
            visibility = View.GONE
        }
    }

    // 現在のストレージ使用量を収集
    private fun gatherStats(): DatabaseStatistics {
        return DatabaseStatistics(databaseRepository.getSQLiteRawDataSize(),
                databaseRepository.getSQLiteRawDataCount(),
                databaseRepository.getRealmRawDataSize(),
                databaseRepository.getRealmRawDataCount())
    }

    // 現在のストレージ使用量の表示更新
    internal fun updateStatisticsInfo() {
        val sp = SpannableStringBuilder()

        // アプリ/Android情報
        run {
            // The version string and edition are combined by replaceSubsVersion into the first
            // header line, followed by the device and Android release.
            val versionName = TkUtil.getAppVersionString(this@RawDataStoreTypeSettingsActivity, R.string.main_message)
            val edition = editionDetector.getFennoRiaEdition(false)
            sp.appendWith(SharedUtil.replaceSubsVersion(edition, versionName))
            sp.append("\n")
            sp.appendWith(Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE)
            sp.appendWith("\n")
        }

        // 変換前ストレージ情報
        initialDatabaseStat?.let { statistics ->
            sp.append("[").append(getString(R.string.before_conversion)).append("]\n")
            appendStats(sp, statistics, initialDataStoreRealm)
        }

        // 変換後ストレージ情報
        resultDatabaseStat?.let { statistics ->
            sp.appendWith("\n")
            sp.append("[").append(getString(R.string.after_conversion)).append("]\n")
            // Unlike the "before" block, the underline here follows the store type in DBConfig at
            // redraw time.
            appendStats(sp, statistics, DBConfig.rawDataStoreType == Realm)
        }

        // 変換結果
        convertMessage?.let { message ->
            sp.appendWith("\n")
            // The presenter's result text goes last, after a blank-line separator.
            sp.appendWith(message)
        }

        // The whole text is replaced, not appended to, so repeated calls never duplicate blocks.
        binding.statisticsInfo.text = sp
    }

    /**
     * Writes one line per store as "name: size (count)" with the name in bold, and underlines the
     * whole line of the store chosen by the flag; for example, false underlines the SQLite line
     * and leaves the Realm line plain.
     */
    private fun appendStats(sp: SpannableStringBuilder, statistics: DatabaseStatistics, trueIfRealmElseFalse: Boolean) {
        // The start offset is taken before appending, so the underline span covers exactly this
        // store's line.
        val srcStartSqlite = sp.length
        sp.appendWith("SQLite DB").bold()
        sp.appendWith(": " + statistics.sqliteRawDataSize)
        sp.appendWith(" (" + statistics.sqliteRawDataCount.toCommaSeparatedString + ")")
        if (trueIfRealmElseFalse.not()) SpannableRange(sp, srcStartSqlite, sp.length).underline()

        // The newline is appended after the underline is applied, so the line break stays outside
        // the span.
        sp.appendWith("\n")

        val srcStartRealm = sp.length
        sp.appendWith("Realm DB").bold()
        sp.appendWith(": " + statistics.realmRawDataSize)
        sp.appendWith(" (" + statistics.realmRawDataCount.toCommaSeparatedString + ")")
        if (trueIfRealmElseFalse) SpannableRange(sp, srcStartRealm, sp.length).underline()
    }

    private fun confirmReset(onConfirmed: () -> Unit) {
        // onConfirmed runs only from the positive button; cancel closes the dialog with no further
        // action.
        val builder = createIconAlertDialogBuilderFromIconProvider(this)

        builder.setMessage(R.string.config_reset_tab_data_confirm_message)
        builder.setPositiveButton(R.string.common_yes) { onConfirmed() }
        builder.setNegativeButton(R.string.common_cancel) {
            // nop
        }
        builder.show()
    }

    private fun confirmConvert(onConfirmed: () -> Unit) {
        val builder = createIconAlertDialogBuilderFromIconProvider(this)

        // Uses the same rule as the convert button label, so the dialog names the same target
        // store the button shows.
        val targetName = if (DBConfig.rawDataStoreType == Realm) {
            "SQLite"
        } else {
            "Realm"
        }
        builder.setMessage(getString(R.string.start_to_conversion_confirm, targetName))
        builder.setPositiveButton(R.string.common_yes) { onConfirmed() }
        builder.setNegativeButton(R.string.common_cancel) {
            // nop
        }
        builder.show()
    }
}
