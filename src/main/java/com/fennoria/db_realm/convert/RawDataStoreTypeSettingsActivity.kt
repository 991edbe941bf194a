/*
 * Shows raw-data statistics for the SQLite and Realm stores and lets the user convert the raw data
 * from the active store type to the other one. onCreate reloads preferences, snapshots the
 * statistics and which store is active, then builds a styled summary through updateStatisticsInfo.
 * A confirmed conversion runs in lifecycleScope through RawDataStoreTypeConverterPresenter. It
 * then stores the returned message and fresh statistics in fields that updateStatisticsInfo reads
 * to add "after" sections. The clear-and-switch button is wired but then disabled and hidden.
 */
package com.fennoria.db_realm.convert

import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.fennoria.db_api.DBConfig
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.RawDataStoreType
import com.fennoria.db_api.RealmDatabaseRepository
import com.fennoria.db_realm.R
import com.fennoria.db_realm.databinding.ActivityRawDataStoreTypeSettingsBinding
import com.fennoria.domain.RowType
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.shared_api.FennoRiaEdition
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

class RawDataStoreTypeSettingsActivity : AppCompatActivity() {

    internal lateinit var binding: ActivityRawDataStoreTypeSettingsBinding

    /**
     * Snapshot taken in onCreate before any conversion; it stays null until then.
     */
    private var initialDatabaseStat: DatabaseStatistics? = null
    /**
     * Captured once, so the "before" section keeps underlining the store that was active at start
     * even if DBConfig changes later.
     */
    private var initialDataStoreRealm = false
    /**
     * This field and convertMessage stay null until a conversion finishes; updateStatisticsInfo
     * skips their sections while they are null.
     */
    internal var resultDatabaseStat: DatabaseStatistics? = null
    internal var convertMessage: String? = null

    data class DatabaseStatistics(
        val sqliteRawDataSize: String,
        val sqliteRawDataCount: Int,
        val realmRawDataSize: String,
        val realmRawDataCount: Int
    )

    val logger = MyLogger("[RawDataTypeSettings]: ")

    /**
     * Writes one SQLite line and one Realm line, each as bold label, size and count, and
     * underlines the active store's line. For example, isRealm = false underlines only the SQLite
     * line. No newline follows the Realm line.
     */
    private fun appendStats(ssb: SpannableStringBuilder, stats: DatabaseStatistics, isRealm: Boolean) {
        var startIndex = ssb.length
        ssb.appendWith("SQLite DB").bold()
        ssb.appendWith(": " + stats.sqliteRawDataSize)
        ssb.appendWith(" (" + stats.sqliteRawDataCount.toCommaSeparatedString + ")")
        if (!isRealm) {
            // The range ends before the newline is appended, so the underline covers only label,
            // size and count.
            SpannableRange(ssb, startIndex, ssb.length).underline()
        }
        ssb.appendWith("\n")

        startIndex = ssb.length
        ssb.appendWith("Realm DB").bold()
        ssb.appendWith(": " + stats.realmRawDataSize)
        ssb.appendWith(" (" + stats.realmRawDataCount.toCommaSeparatedString + ")")
        if (isRealm) {
            SpannableRange(ssb, startIndex, ssb.length).underline()
        }
    }

    private fun confirmConvert(okAction: () -> Unit) {
        val builder = createIconAlertDialogBuilderFromIconProvider(this)
        // The target is the opposite of the current type; any type other than Realm maps to Realm.
        val destinationType = when (DBConfig.rawDataStoreType) {
            RawDataStoreType.Realm -> "SQLite"
            else ->  "Realm"
        }
        builder.setMessage(getString(R.string.start_to_conversion_confirm, destinationType))
        builder.setPositiveButton(R.string.common_yes) {
            okAction()
        }
        builder.setNegativeButton(R.string.common_cancel) {
            // Cancel
        }
        builder.show()
    }

    private fun confirmReset(okAction: () -> Unit) {
        val builder = createIconAlertDialogBuilderFromIconProvider(this)
        builder.setMessage(R.string.config_reset_tab_data_confirm_message)
        builder.setPositiveButton(R.string.common_yes) {
            okAction()
        }
        builder.setNegativeButton(R.string.common_cancel) {
            // Cancel
        }
        builder.show()
    }

    /**
     * Injected lazily on first use, with the logger passed as a construction parameter.
     */
    internal val databaseRepository: DatabaseRepository by inject { parametersOf(logger) }
    private val realmDatabaseRepository: RealmDatabaseRepository by inject()
    private val editionDetector: EditionDetector by inject()

    /**
     * Queries both repositories synchronously on the calling thread. A null Realm count is shown
     * as 0. It is called from onCreate and again after a conversion.
     */
    internal fun gatherStats(): DatabaseStatistics {
        val stats = DatabaseStatistics(
            databaseRepository.getSQLiteRawDataSize(),
            databaseRepository.getSQLiteRawDataCount(),
            realmDatabaseRepository.getFileSize(),
            realmDatabaseRepository.countRawJson(RowType.INVALID) ?: 0
        )
        return stats
    }

    /**
     * Rebuilds the whole text on each call in this order: version, device, before, after, message.
     * Repeated calls therefore replace the text rather than add to it.
     */
    internal fun updateStatisticsInfo() {
        val ssb = SpannableStringBuilder()

        // バージョン情報
        val format = TkUtil.getAppVersionString(this, R.string.main_message)
        ssb.appendWith(SharedUtil.replaceSubsVersion(FennoRiaEdition.valueOf(editionDetector.getFennoRiaEdition(false)), format))
        ssb.append("\n")
        ssb.appendWith(Build.MANUFACTURER
            + " " + Build.MODEL
            + " / Android " + Build.VERSION.RELEASE
        )

        ssb.appendWith("\n")

        // 変換前のデータ件数
        initialDatabaseStat?.let {
            ssb
                .append("[").append(getString(R.string.before_conversion)).append("]\n")
            appendStats(ssb, it, initialDataStoreRealm)
        }

        // 変換後のデータ件数
        resultDatabaseStat?.let {
            ssb.appendWith("\n")
            ssb
                .append("[").append(getString(R.string.after_conversion)).append("]\n")
            // The underline follows DBConfig as read at the time of this call, unlike the "before"
            // section, which uses the flag captured in onCreate.
            appendStats(ssb, it, DBConfig.rawDataStoreType == RawDataStoreType.Realm)
        }

        // 変換結果
        convertMessage?.let {
            ssb.appendWith("\n")
            ssb.appendWith(it)
        }

        binding.statisticsInfo.text = ssb
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRawDataStoreTypeSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Prefの再読み込み
        TPConfig(logger).load()

        // Runs after the preference reload so the snapshot and the store-type reads below come
        // after it.
        initialDatabaseStat = gatherStats()

        initialDataStoreRealm = DBConfig.rawDataStoreType == RawDataStoreType.Realm

        binding.message.text =
            getString(R.string.config_use_raw_data_store_realm_summary, DBConfig.rawDataStoreType.toString())

        updateStatisticsInfo()

        binding.okButton.setOnClickListener {
            finish()
        }

        binding.convertToAnotherMethodButton.run {
            // Clearing the transformation shows the label exactly as built instead of in the
            // button style's all-caps form.
            transformationMethod = null
            text = "CONVERT to ${
                when (DBConfig.rawDataStoreType) {
                    RawDataStoreType.Realm -> "SQLite"
                    else -> "Realm"
                }
            }"
            setOnClickListener {
                confirmConvert {

                    // Runs on lifecycleScope's main dispatcher and is cancelled if the activity is
                    // destroyed mid-conversion.
                    lifecycleScope.launch {
                        val rawDataStoreTypeConverterPresenter =
                            RawDataStoreTypeConverterPresenter(this@RawDataStoreTypeSettingsActivity, logger)
                        // Chosen when the coroutine starts, from the type active at that moment.
                        val newType = when (DBConfig.rawDataStoreType) {
                            RawDataStoreType.Realm -> RawDataStoreType.SQLite
                            else -> RawDataStoreType.Realm
                        }

                        // Suspends until the presenter returns its result text. Only then are the
                        // statistics gathered again, so they reflect the finished conversion.
                        val message = rawDataStoreTypeConverterPresenter.doConvertAsync(newType)
                        convertMessage = message
                        resultDatabaseStat = gatherStats()
                        updateStatisticsInfo()

                        // 戻せないので無効にする
                        binding.convertToAnotherMethodButton.isEnabled = false
                    }
                }
            }
        }

        binding.clearAndSwitchToAnotherMethodButton.run {
            transformationMethod = null
            text = "CLEAR and Switch to ${
                if (DBConfig.rawDataStoreType == RawDataStoreType.Realm) {
                    "SQLite"
                } else {
                    "Realm"
                }
            }"
            setOnClickListener {
                confirmReset {

                    // The store type is flipped and saved before the data reset begins.
                    DBConfig.rawDataStoreType = when (DBConfig.rawDataStoreType) {
                        RawDataStoreType.Realm -> RawDataStoreType.SQLite
                        else -> RawDataStoreType.Realm
                    }
                    DBConfig.save()

                    // The reset runs on the main dispatcher; the toast and finish happen only
                    // after resetTabDataAsync returns.
                    lifecycleScope.launch(Dispatchers.Main) {
                        logger.dd("start")
                        databaseRepository.resetTabDataAsync(this@RawDataStoreTypeSettingsActivity)
                        logger.dd("completed")

                        Toast.makeText(
                            this@RawDataStoreTypeSettingsActivity,
                            "Cleared",
                            Toast.LENGTH_SHORT
                        ).show()
                        finish()
                    }
                }
            }
            // Disabled and hidden right after wiring, so its listener cannot be reached from this
            // screen as it stands.
            isEnabled = false
            visibility = View.GONE
        }
    }
}
