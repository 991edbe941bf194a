/*
 * Builds the menu that opens when an antenna is tapped, along with the dialogs reached from it.
 * showClickMenu is the entry point. It shows the antenna's keywords, a row that opens the antenna
 * timeline through LaunchMkyMainActivityPresenter, an edit row that offers to open the antenna
 * page in a browser, and, in debug mode only, a debug submenu. From that submenu, showJsonDump
 * finds the antenna's entry in the repository's stored JSON array and writes it to a file. Every
 * path reads the account, logger and lifecycle scope from the fragment f, so the view-scoped calls
 * need the fragment's view to still exist.
 */
package com.fennoria.pf_fediverse.mky_antennas.presenter

import android.text.SpannableStringBuilder
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.common.R as CommonResources
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core_fediverse.loadMkyServerInfoAsyncOrNull
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core_fediverse.repository.MkyAntennasRepository
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_fediverse.mky_antennas.MkyAntennasFragment
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.shared_core.util.JsonDumpUtil
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.TkConfig
import jp.quasatro.util.toCommaSeparatedStringIfLong
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import misskey4j.entity.Antenna
import org.json.JSONArray
import org.json.JSONObject

class ShowMkyAntennasClickMenuPresenter(val f: MkyAntennasFragment) {
    /**
     * Taken from the fragment so that log output from these menus goes to the same logger.
     */
    private val logger = f.logger

    private fun showAntennaDebugMenu(antenna: Antenna) {
        // A fragment with no activity is detached, so no dialog is shown and nothing is reported.
        val activity = f.activity ?: return

        activity.createIconAlertDialogBuilderFromIconProvider().apply {
            // These info rows have empty click handlers and only display values.
            addMenu(MenuIcon(TPIcons.debugInfo), "id:${antenna.id.toCommaSeparatedStringIfLong}") {}
            addMenu(MenuIcon(TPIcons.debugInfo), "Type:[${antenna::class.java}]") {}
            addMenu(MenuIcon(TPIcons.debugInfo), "toString:[${antenna}]") {}

            addMenu(MenuIcon(TPIcons.debugText), "JSONダンプ(ファイル)") {
                // JSON 内容をファイルに出力する
                showJsonDump(antenna)
            }

            setPositiveButton(CommonResources.string.common_ok)
        }.show()
    }

    private fun showEditAntennaMenu(antenna: Antenna) {

        f.requireContext().createIconAlertDialogBuilderFromIconProvider().apply {
            setAppIcon()
            setTitle("アンテナはまだ編集できないよう")

            setPositiveButton(PublicResourceIds.string.browser_open_browser_button) {
                // The server info lookup runs in the background, and the browser opens once it
                // finishes.
                f.viewLifecycleOwner.lifecycleScope.launch {
                    // The instance name drives both the server lookup and the fallback URL.
                    val instanceName = f.tabAccountIdWIN.instanceName
                    val serverInfo = instanceName.loadMkyServerInfoAsyncOrNull(logger, false)
                    val serverUrl = serverInfo?.uri ?: "https://${f.tabAccountIdWIN.instanceName.rawValue}"
                    val url = "$serverUrl/my/antennas/${antenna.id}"
                    logger.dd { "url=$url" }
                    // The safe call makes this do nothing when the activity is not a
                    // fennoRiaActivity.
                    f.fennoRiaActivity?.openExternalBrowser(url)
                }
            }
            setNegativeButton(CommonResources.string.common_cancel)
        }.show()
    }

    // JSON 内容をファイルに出力する
    private fun showJsonDump(antenna: Antenna) {
        f.viewLifecycleOwner.lifecycleScope.launch {
            // This context is used both for the toasts and for writing the dump.
            val context = f.requireContext()
            try {
                val repository =
                    MkyAntennasRepository(
                        f.tabAccountIdWIN,
                        logger,
                    )
                val jsonString = repository.loadJsonFromFile()

                // JSON内を検索して、一致するIDのアンテナを抽出する
                if (jsonString == null) {
                    Toast.makeText(context, "JSONファイルがありません", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // Each array element is read as text and parsed again as an object, so the matched
                // entry keeps its stored JSON form. The first entry whose id matches wins.
                val root = JSONArray(jsonString)
                var betterJsonString: String? = null
                for (position in 0 until root.length()) {
                    val item = root.getString(position)
                    val itemJson = JSONObject(item)
                    if (itemJson.getString("id") == antenna.id) {
                        betterJsonString = item
                        break
                    }
                }
                if (betterJsonString == null) {
                    Toast.makeText(context, "該当するアンテナがありません", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // Only the matched entry's text is written, labelled with the antenna id.
                JsonDumpUtil.doDump(
                    betterJsonString,
                    context,
                    logger,
                    antenna.id,
                    false,
                    "",
                    "output_misskey.json",
                )
            } catch (t: Throwable) {
                // Any failure goes to the view model's handler, including malformed JSON, an entry
                // without an "id" key and a write error.
                f.pagerFragmentViewModel.handleException(t)
            }
        }
    }

    fun showClickMenu(antenna: Antenna) {
        logger.dd { "[${antenna.id}]" }

        val activity = f.activity ?: return

        activity.createIconAlertDialogBuilderFromIconProvider().apply {
            setTitle(antenna.name)

            // キーワード
            run {
                val caption = SpannableStringBuilder().apply {
                    appendWith(activity.getString(PublicResourceIds.string.keywords))
                    appendWith(": ")
                    // The keywords form a list of groups. Words in a group are joined by spaces
                    // and groups by commas, so [["a","b"],["c"]] becomes "a b, c".
                    appendWith(antenna.keywords.joinToString(", ") { it.joinToString(" ") })
                }
                // This row is display-only, so tapping it does nothing.
                addMenu(MenuIcon(TPIcons.debugInfo), caption) { }
            }
            // アンテナを表示
            addMenu(MenuIcon(TPIcons.antennasView), antenna.name) {
                val fennoRiaActivity = f.fennoRiaActivity!!
                val tabAccountIdWIN = f.tabAccountIdWIN
                val launchMkyMainActivityPresenter = LaunchMkyMainActivityPresenter(
                    fennoRiaActivity,
                    tabAccountIdWIN
                )
                // A new presenter is built on each tap from the fragment's current activity and
                // account.
                launchMkyMainActivityPresenter.showAntenna(antenna)
            }

            // 編集
            addMenu(MenuIcon(TPIcons.editList), PublicResourceIds.string.menu_list_edit) {
                // This opens a second dialog rather than an editor.
                showEditAntennaMenu(antenna)
            }

            // The debug action is added only when TkConfig.debugMode is set, so regular users
            // never see it.
            if (TkConfig.debugMode) {
                addMenuByAction(MenuActionType.Debug) {
                    showAntennaDebugMenu(antenna)
                }
            }
        }.create().show()
    }
}
