/*
 * Builds the tap menus for an antenna in the antennas fragment, taking the activity, context, view
 * lifecycle scope and account from the fragment f. showClickMenu is the entry point: it shows the
 * antenna's keywords, opens the antenna in the main activity, offers an edit entry and, in debug
 * mode, a debug menu. The edit entry only offers to open the antenna's edit page in an external
 * browser. The debug menu's JSON dump reads the stored antenna JSON from the repository and dumps
 * the one object whose id matches.
 */
package com.fennoria.pf_mky_antennas_fragment.presenter

import android.text.SpannableStringBuilder
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mky_antennas_fragment.MkyAntennasFragment
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.shared_core.loadMkyServerInfoAsyncOrNull
import com.fennoria.shared_core.repository.MkyAntennasRepository
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.JsonDumpUtil
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.TkConfig
import jp.quasatro.util.toCommaSeparatedStringIfLong
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import misskey4j.entity.Antenna
import org.json.JSONArray
import org.json.JSONObject

/**
 * Coroutines run in f's view lifecycle scope, so f must have a view when they start, and they are
 * cancelled when that view is destroyed.
 */
class ShowMkyAntennasClickMenuPresenter(private val f: MkyAntennasFragment) {

    private val logger = f.logger

    private fun showAntennaDebugMenu(antenna: Antenna) {
        // If the fragment is detached, no menu is shown. The first three entries have empty
        // handlers and only display values.
        val activity = f.activity ?: return
        activity.createIconAlertDialogBuilderFromIconProvider()
            .apply {
                addMenu("id:" + antenna.id.toCommaSeparatedStringIfLong, TPIcons.debugInfo) {}
                addMenu("Type:[${antenna.javaClass}]", TPIcons.debugInfo) {}
                addMenu("toString:[$antenna]", TPIcons.debugInfo) {}
                addMenu("JSONダンプ(ファイル)", TPIcons.debugText) {
                    showJsonDump(antenna)
                }
                setPositiveButton(R.string.common_ok)
            }
            .show()
    }

    private fun showEditAntennaMenu(antenna: Antenna) {
        // Unlike the other menus, this throws when the fragment is not attached instead of
        // returning quietly.
        val context = f.requireContext()
        context.createIconAlertDialogBuilderFromIconProvider()
            .apply {
                setIcon(R.drawable.ic_launcher)
                setTitle("アンテナはまだ編集できないよう")
                setPositiveButton(R.string.browser_open_browser_button) {
                    // The button handler starts the server info load in the background, then
                    // opens the browser once it finishes.
                    f.viewLifecycleOwner.lifecycleScope.launch {
                        // サーバーのベースurl取得
                        val serverInfo = loadMkyServerInfoAsyncOrNull(f.tabAccountIdWIN.instanceName, logger, false)
                        val serverUrlBase = serverInfo?.uri
                            ?: "https://" + f.tabAccountIdWIN.instanceName.rawValue

                        // アンテナ編集url生成
                        val serverUrl = serverUrlBase + "/my/antennas/" + antenna.id
                        logger.dd("url=$serverUrl")
                        // Nothing opens if the fragment has no fennoRiaActivity at that moment.
                        f.fennoRiaActivity?.openExternalBrowser(serverUrl)
                    }
                }
                setNegativeButton(R.string.common_cancel)
            }
            .show()
    }

    private fun showJsonDump(antenna: Antenna) {
        f.viewLifecycleOwner.lifecycleScope.launch {
            // The context is read outside the try so the catch block can use it to report
            // malformed JSON, or an element without "id", as a common error.
            val context = f.requireContext()
            try {
                // アンテナJSON読み込み
                val repo = MkyAntennasRepository(f.tabAccountIdWIN, logger)
                val jsonString = repo.loadJsonFromFile()
                if (jsonString == null) {
                    Toast.makeText(context, "JSONファイルがありません", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                // 対象アンテナ抽出
                val jsonArray = JSONArray(jsonString)
                // Each element is read as its JSON text and parsed until the first one whose "id"
                // matches. Later elements are not examined.
                val jsonDump = (0 until jsonArray.length()).map {
                    jsonArray.getString(it)
                }.find {
                    JSONObject(it).getString("id") == antenna.id
                }
                if (jsonDump == null) {
                    Toast.makeText(context, "該当するアンテナがありません", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                // Only the matching object's text is dumped, not the whole array.
                JsonDumpUtil.doDump(jsonDump, context, logger, antenna.id, false, "", "output_misskey.json")
            } catch (t: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, t)
            }
        }
    }

    fun showClickMenu(antenna: Antenna) {
        logger.dd("[${antenna.id}]")
        val activity = f.activity ?: return
        activity.createIconAlertDialogBuilderFromIconProvider()
            .apply {
                setTitle(antenna.name)
                val builder = SpannableStringBuilder()
                builder.appendWith(activity.getString(R.string.keywords))
                builder.appendWith(": ")
                // Each inner keyword list is joined with spaces and the lists with commas, so
                // [["a","b"],["c"]] shows "a b, c".
                builder.appendWith(antenna.keywords.joinToString(", ") { it.joinToString(" ") })
                addMenu(builder, TPIcons.debugInfo) {}

                addMenu(antenna.name, TPIcons.antennasView) {
                    // This throws if the fragment has no fennoRiaActivity when tapped.
                    val fennoRiaActivity = f.fennoRiaActivity!!
                    LaunchMkyMainActivityPresenter(fennoRiaActivity, f.tabAccountIdWIN).showAntenna(antenna)
                }

                addMenu(R.string.menu_list_edit, TPIcons.editList) {
                    showEditAntennaMenu(antenna)
                }

                // The flag is read when the menu is built, so changing it does not affect a menu
                // already open.
                if (TkConfig.debugMode.value) {
                    addMenu(R.string.menu_debug, TPIcons.debugInfo) {
                        showAntennaDebugMenu(antenna)
                    }
                }
            }
            .create()
            .show()
    }

}
