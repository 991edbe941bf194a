/*
 * Builds the icon dialog shown when a Misskey channel in the channel list is clicked, with items
 * that open the channel or add it to a home tab. In debug mode it also offers a nested debug menu.
 * That menu lists the channel's fields and can dump the channel's entry from the JSON file that
 * MkyChannelsRepository loads. Each action reads the fragment's activity, account and view models
 * at click time, not when the dialog is built.
 */
package com.fennoria.pf_fediverse.mky_channels.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.common.R
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core_fediverse.repository.MkyChannelsRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_fediverse.mky_channels.MkyChannelsFragment
import com.fennoria.shared_core.util.JsonDumpUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import jp.quasatro.util.toCommaSeparatedStringIfLong
import kotlinx.coroutines.launch
import misskey4j.entity.Channel
import org.json.JSONArray
import org.json.JSONObject

class ShowMkyChannelsClickMenuPresenter(private val f: MkyChannelsFragment) {
    private val log: MyLogger = f.logger

    private fun showChannelDebugMenu(channel: Channel) {
        // When the fragment has no activity, no dialog is shown.
        val activity = f.activity ?: return
        val b = activity.createIconAlertDialogBuilderFromIconProvider()
        // These info rows have empty click handlers, so choosing one only shows the value and does
        // nothing else.
        b.addMenu(MenuIcon(TPIcons.debugInfo), "id:" + channel.id.toCommaSeparatedStringIfLong) { }
        b.addMenu(MenuIcon(TPIcons.debugInfo), "Type:[${channel.javaClass}]") { }
        b.addMenu(MenuIcon(TPIcons.debugInfo), "toString:[$channel]") { }
        b.addMenu(MenuIcon(TPIcons.debugInfo), "Color:[${channel.color}]") { }

        b.addMenu(MenuIcon(TPIcons.debugText), "JSONダンプ(ファイル)") {
            showJsonDump(channel)
        }
        b.setPositiveButton(R.string.common_ok)
        b.show()
    }

    private fun showJsonDump(channel: Channel) {
        // The work runs in the view lifecycle scope, so it is cancelled when the fragment's view
        // is destroyed.
        f.viewLifecycleOwner.lifecycleScope.launch {
            val ctx = f.requireContext()
            try {
                // The repository is built for this tab's account, and a null result from
                // loadJsonFromFile is treated as "no file".
                val repo = MkyChannelsRepository(f.tabAccountIdWIN, log)
                val jsonText = repo.loadJsonFromFile()

                if (jsonText == null) {
                    Toast.makeText(ctx, "JSONファイルがありません", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                // チャンネルがリストのどこにあるかをここで解析しておく
                val jsonArray = JSONArray(jsonText)
                // Each array element is read as text and parsed as its own object, and the first
                // id match wins; for example, a channel stored third gives channelPos 2, and no
                // match leaves -1.
                var channelPos = -1
                for (i in 0 until jsonArray.length()) {
                    val chJson = JSONObject(jsonArray.getString(i))
                    if (chJson.getString("id") == channel.id) {
                        channelPos = i
                        break
                    }
                }
                if (channelPos < 0) {
                    Toast.makeText(ctx, "該当するチャンネルがありません", Toast.LENGTH_SHORT).show()
                    return@launch
                }


                // Only the matching element's raw JSON text is dumped, keyed by the channel id and
                // written under the name output_misskey.json.
                JsonDumpUtil.doDump(
                    jsonArray.getString(channelPos),
                    ctx,
                    log,
                    channel.id,
                    false,
                    "",
                    "output_misskey.json"
                )
            } catch (e: Throwable) {
                // Any failure, such as unparsable JSON or an element without an "id" key, goes to
                // the pager view model's handler.
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }

    fun showClickMenu(channel: Channel) {
        // This is the public entry point, called when a channel row is clicked.
        log.dd { "[${channel.id}]" }

        val activity = f.activity ?: return
        val b = activity.createIconAlertDialogBuilderFromIconProvider()
        b.setTitle(channel.name)

        b.addMenu(MenuIcon(TPIcons.channelsView), channel.name) {
            LaunchMkyMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN).showChannel(channel)
        }

        b.addMenu(MenuIcon(TPIcons.addToHomeTab), com.fennoria.public_resource.R.string.menu_add_page_to_home) {
            // If the activity is gone when the item is chosen, the click is ignored.
            val fennoRiaActivity = f.fennoRiaActivity ?: return@addMenu
            val useCase = fennoRiaActivity.mainUseCaseProvider.getAddHomeTabUseCase(fennoRiaActivity)
            // The channel is added with the default account id plus the activity's current tab
            // account, and the list's pinned state is then refreshed.
            useCase.addMkyChannelToHome(
                channel.id,
                channel.name,
                AccountIdWIN.DEFAULT,
                fennoRiaActivity.viewModel.currentTabAccountIdWIN
            )
            f.viewModel.updatePinnedChannels()
        }

        // The Debug item exists only when the debug flag is on.
        if (TkConfig.debugMode) {
            b.addMenuByAction(MenuActionType.Debug) {
                showChannelDebugMenu(channel)
            }
        }

        b.create().show()
    }
}
