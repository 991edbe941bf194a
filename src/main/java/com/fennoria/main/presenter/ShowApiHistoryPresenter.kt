/*
 * Builds two dialogs from stored API-call history. The first is a per-day summary of call counts
 * by API type from loadDailyStats(7). The second is a list of the 100 most recent calls from
 * loadRecent(100). Each row is a SpannableStringBuilder with a date on a rounded background,
 * followed by smaller lines of API details. The summary dialog's neutral button opens the detail
 * dialog. The data store is injected through Koin with tp's logger as its parameter.
 */
package com.fennoria.main.presenter

import android.text.SpannableStringBuilder
import com.fennoria.FennoRia
import com.fennoria.common.R as CommonResources
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.db_api.ApiCallHistoryDataStore
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.SharedResourceUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.shared_core.util.TPDateTimeUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import java.util.Date

class ShowApiHistoryPresenter(
    private val tp: FennoRia,
) : KoinComponent {
    private val logger = tp.logger
    /**
     * The lazy delegate reads logger only on first access, after the constructor has already set
     * it from tp.
     */
    private val apiCallHistoryDataStore: ApiCallHistoryDataStore by inject {
        parametersOf(logger)
    }

    fun show() {
        // ダイアログを組み立ててAPI履歴を表示
        val builder = tp.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.menu_api_history)
        builder.setIcon(TPIcons.apiHistory.toDrawable(tp))
        // The daily stats are re-sorted newest date first in the loop below, so the order the
        // store returns does not matter.
        val periodicApiStatArray = apiCallHistoryDataStore.loadDailyStats(7)

        val originalResources = tp.resources

        for (periodicApiStat in periodicApiStatArray.sortedByDescending { it.date }) {
            val text = SpannableStringBuilder()

            // 日付
            val date = Date(periodicApiStat.date)
            // The colour follows the inverse of the current theme's lightness. It is recomputed
            // for each row, although it depends only on the theme.
            val textColor = SharedResourceUtil.getTextColor(tp, !Theme.currentTheme.isLightTheme)
            val range = text.appendWith(TPDateTimeUtil.formatDateText(tp, date).toString())
            range.roundedBackground(originalResources, textColor, textColor, 0.9f, 0.05f, true)

            // APIリスト
            for (apiMethodType in periodicApiStat.apiTypeCounts.keys) {
                text.append("\n")
                // Each key is looked up again in the same map, and the ?: 0 fallback covers a
                // missing or null value.
                val count = periodicApiStat.apiTypeCounts[apiMethodType] ?: 0
                text.appendWith("  ${apiMethodType.localizedDisplayName} = $count").relativeSize(0.9f)
            }

            // The click handler is empty, so the rows are display-only.
            builder.addMenu(text) {
            }
        }

        // Opens the per-call detail dialog from the summary.
        builder.setNeutralButton(R.string.detail) { showDetailHistory() }
        builder.setPositiveButton(CommonResources.string.common_ok) {
            // nothing to do
        }
        builder.setAutoCloseDialog(false)
        builder.show()
    }

    fun showDetailHistory() {
        // ダイアログを組み立ててAPI詳細を表示
        val builder = tp.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.menu_api_history)
        builder.setIcon(TPIcons.apiHistory.toDrawable(tp))
        // Unlike the summary, these records are shown in the order the store returns them, without
        // re-sorting.
        val apiCallInfoArray = apiCallHistoryDataStore.loadRecent(100)
        val gate = TPTwitterAPIGate(logger)

        val originalResources = tp.resources

        for (apiCallInfo in apiCallInfoArray) {
            val text = SpannableStringBuilder()

            // Calls whose method name the gate cannot resolve are skipped, so fewer than 100 rows
            // can appear.
            val apiProperty = gate.getApiProperty(apiCallInfo.apiMethodName) ?: continue

            // 日付
            val date = Date(apiCallInfo.id)
            val textColor = SharedResourceUtil.getTextColor(tp, !Theme.currentTheme.isLightTheme)
            val range = text.appendWith(TPDateTimeUtil.formatDateTimeText(tp, date).toString())
            range.roundedBackground(originalResources, textColor, textColor, 0.9f, 0.05f, true)

            // API種別
            text.append(" ")
            text.appendWith(apiProperty.apiType.localizedDisplayName).relativeSize(0.9f)

            // 取得件数
            if (apiCallInfo.count >= 0) {
                text.appendWith(" = " + apiCallInfo.count)
            }

            // API名
            text.append("\n")
            // The raw method name goes on its own line at 0.8 size, under the localized type name.
            text.appendWith(apiCallInfo.apiMethodName).relativeSize(0.8f)

            builder.addMenu(text) {
            }
        }

        builder.setPositiveButton(CommonResources.string.common_ok) {
            // nothing to do
        }
        builder.setAutoCloseDialog(false)
        builder.show()
    }
}
