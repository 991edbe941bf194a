/*
 * Builds the popup menu shown when a trend row in the trend fragment is clicked, and the debug
 * tools behind it. The main menu offers a hashtag search and, only in debug mode, a debug submenu.
 * The debug submenu shows the trend's class and string form, and can dump the trend's raw JSON. To
 * find that JSON it loads the repository's saved JSON array and picks the element whose "tag"
 * matches the clicked trend.
 */
package com.fennoria.pf_mky_trend_fragment.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mky_trend_fragment.MkyTrendFragment
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.shared_core.repository.MkyTrendRepository
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.JsonDumpUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.launch
import misskey4j.entity.Trend
import org.json.JSONArray
import org.json.JSONObject

class ShowMkyTendClickMenuPresenter(private val fragment: MkyTrendFragment) {

    private val logger: MyLogger = fragment.logger

    /**
     * The Type and toString items have empty actions, so they only display their text as labels.
     * Only the JSON dump item does any work.
     */
    private fun showDebugMenu(trend: Trend) {
        val activity = fragment.activity ?: return

        val builder = activity.createIconAlertDialogBuilderFromIconProvider()

        // インスタンス情報表示
        builder.addMenu("Type:[${trend.javaClass}]", TPIcons.debugInfo) {
        }

        // toString
        builder.addMenu("toString:[$trend]", TPIcons.debugInfo) {
        }

        // JSONダンプ
        builder.addMenu("JSONダンプ(ファイル)", TPIcons.debugText) {
            showJsonDump(trend)
        }

        builder.setPositiveButton(R.string.common_ok)
        builder.show()
    }

    private fun showJsonDump(trend: Trend) {
        val fragment = fragment
        // Runs in the view lifecycle scope, so the load and dump stop if the fragment's view is
        // destroyed mid-way.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val context = fragment.requireContext()
            try {
                val repository = MkyTrendRepository(fragment.tabAccountIdWIN, logger)
                // trend に対応するJSON文字列を取得
                val json = repository.loadJsonFromFile()
                if (json == null) {
                    Toast.makeText(context, "JSONファイルがありません", Toast.LENGTH_SHORT).show()
                    return@launch

                }
                // Each array element is read as a string, parsed as an object, and compared on
                // "tag". The first match is returned as its raw string. For example, with elements
                // tagged "a", "foo" and "b" and trend.tag "foo", the loop stops at the second
                // element. With no match it yields null.
                val jsonTrend = run {
                    val jsonArray = JSONArray(json)
                    for (i in 0 until jsonArray.length()) {
                        val jsonTrendStr = jsonArray.getString(i)
                        val jsonTrend = JSONObject(jsonTrendStr)
                        if (jsonTrend.getString("tag") == trend.tag) {
                            return@run jsonTrendStr
                        }
                    }
                    null
                }
                if (jsonTrend == null) {
                    Toast.makeText(context, "該当するトレンドがありません", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                JsonDumpUtil.doDump(jsonTrend, context, logger, trend.tag, false, "", "output_misskey.json")

            } catch (e: Throwable) {
                // Catches any Throwable, including malformed JSON or an element without a "tag"
                // key, and reports it through the shared error toast or dialog.
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            }
        }
    }

    /**
     * Entry point for a trend click. Returns without showing anything if the fragment is no longer
     * attached to an activity.
     */
    fun showClickMenu(trend: Trend) {
        logger.dd("[${trend.tag}]")

        val activity = fragment.activity ?: return

        val builder = activity.createIconAlertDialogBuilderFromIconProvider()

        val tag = trend.tag

        builder.setTitle("#$tag")

        // 検索
        builder.addMenu("#$tag", TPIcons.search) {
            // 検索画面に飛ぶ
            with(fragment) {
                // The non-null assertion throws if the fragment's activity reference is null when
                // the item is tapped.
                LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showSearch("#$tag", null)
            }
        }

        // The debug flag is read once, when the menu is built.
        if (TkConfig.debugMode.value) {
            // (デバッグメニュー)
            builder.addMenu(R.string.menu_debug, TPIcons.debugInfo) {
                showDebugMenu(trend)
            }
        }

        val alertDialog = builder.create()
        alertDialog.show()
    }

}
