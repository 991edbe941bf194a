/*
 * Builds the popup menu shown when a trend item in the trend fragment is clicked, offering to
 * search the hashtag, start a post with it, copy it and, in debug mode, inspect the trend. Each
 * action reads the fragment's activity or context when it runs and returns quietly when there is
 * none. The debug path runs from showClickMenu to showDebugMenu to showJsonDump, which reloads the
 * stored trend JSON for the tab's account and dumps the raw entry whose tag matches the clicked
 * trend.
 */
package com.fennoria.pf_fediverse.mky_trend.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.common.CommonResources
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core_fediverse.repository.MkyTrendRepository
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_fediverse.mky_trend.MkyTrendFragment
import com.fennoria.public_resource.PublicResourceIds
import com.fennoria.shared_core.util.JsonDumpUtil
import com.fennoria.shared_core.util.SSUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.launch
import misskey4j.entity.Trend
import org.json.JSONArray
import org.json.JSONObject

class ShowMkyTendClickMenuPresenter(private val fragment: MkyTrendFragment) {

    private val logger: MyLogger = fragment.logger

    /**
     * Puts the given text on the clipboard and confirms with a short toast; does nothing when the
     * fragment has no activity.
     */
    private fun doCopyTrendKeyword(text: String) {
        val context = fragment.activity ?: return

        TkUtil.setTextToClipboard(context, text)
        Toast.makeText(
            context,
            PublicResourceIds.string.browser_url_confirm_copied,
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun doStartTweetTrendKeyword(text: String) {
        val activity = fragment.activity ?: return

        val intent =
            fragment.activityProvider.createTootComposeActivityIntent(activity, fragment.tabAccountIdWIN)
        // The body is a space followed by the hashtag, and both cursor extras are 0, so typing
        // starts ahead of the tag; for tag "abc" the body is " #abc".
        intent.putExtra("BODY", " $text")
        intent.putExtra("INIT_CURSOR_START", 0)
        intent.putExtra("INIT_CURSOR_END", 0)
        fragment.startActivity(intent)
    }

    private fun showDebugMenu(trend: Trend) {
        val activity = fragment.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        // The first two entries only display the trend's runtime class and toString text; their
        // click handlers do nothing.
        builder.addMenu(MenuIcon(TPIcons.debugInfo), "Type:[${trend.javaClass}]") {
            // nop
        }
        builder.addMenu(MenuIcon(TPIcons.debugInfo), "toString:[$trend]") {
            // nop
        }
        builder.addMenu(MenuIcon(TPIcons.debugText), "JSONダンプ(ファイル)") {
            showJsonDump(trend)
        }
        builder.setPositiveButton(CommonResources.string.common_ok)
        builder.show()
    }

    private fun showJsonDump(trend: Trend) {
        // Runs in the view lifecycle scope, so the work is tied to the fragment's view; any
        // exception, such as malformed JSON or an element without a "tag" key, goes to the view
        // model's handler.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val context = fragment.requireContext()
            try {
                val repository = MkyTrendRepository(fragment.tabAccountIdWIN, logger)
                val jsonText = repository.loadJsonFromFile()
                if (jsonText == null) {
                    Toast.makeText(context, "JSONファイルがありません", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // The file is read as an array of strings, each holding a JSON object's text; the
                // first element whose "tag" equals the trend's tag is kept as its raw string, and
                // null results when none match.
                val jsonArray = JSONArray(jsonText)
                // find the raw JSON of the trend with the same tag
                val jsonObject = jsonArray.let { jsonArray ->
                    for (i in 0 until jsonArray.length()) {
                        val jsonString = jsonArray.getString(i)
                        val jsonObject = JSONObject(jsonString)
                        val tag = jsonObject.getString("tag")
                        if (tag == trend.tag) {
                            return@let jsonString
                        }
                    }
                    null
                }
                if (jsonObject == null) {
                    Toast.makeText(context, "該当するトレンドがありません", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // The matched raw JSON string is handed to JsonDumpUtil together with the trend
                // tag and the file name output_misskey.json.
                JsonDumpUtil.doDump(jsonObject, context, logger, trend.tag, false, "", "output_misskey.json")
            } catch (e: Throwable) {
                fragment.pagerFragmentViewModel.handleException(e)
            }
        }
    }

    fun showClickMenu(trend: Trend) {
        logger.dd { "[${trend.tag}]" }

        // コンテキストメニューの表示
        val activity = fragment.activity ?: return
        // context menu
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        // title
        val tagName = "#${trend.tag}"
        builder.setTitle(tagName)
        // menu
        builder.addMenu(MenuIcon(TPIcons.search), tagName) {
            // The non-null assertion throws when fennoRiaActivity is null.
            LaunchMkyMainActivityPresenter(fragment.fennoRiaActivity!!, fragment.tabAccountIdWIN)
                .showSearch(tagName, null)
        }
        builder.addMenu(
            MenuIcon(TPIcons.newTweet),
            SSUtil.replaceToMisskeyStyle(activity, PublicResourceIds.string.hashtag_menu_tweet)
        ) {
            doStartTweetTrendKeyword(tagName)
        }
        builder.addMenuByAction(MenuActionType.CopyContent) {
            doCopyTrendKeyword(tagName)
        }
        // The debug entry is added only while TkConfig.debugMode is true.
        if (TkConfig.debugMode) {
            builder.addMenuByAction(MenuActionType.Debug) {
                showDebugMenu(trend)
            }
        }
        builder.create().show()
    }
}
