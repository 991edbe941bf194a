/*
 * Builds the tap menu for one Misskey channel in the channels fragment. The menu can open the
 * channel, add it as a home tab and, in debug mode, open a debug submenu. The debug submenu shows
 * a few channel values as rows and can dump the channel's stored JSON. That dump reads the
 * repository's JSON file, finds the element whose "id" matches the channel and hands it to
 * JsonDumpUtil. Each dialog needs the fragment to be attached to an activity and is silently
 * skipped when it is not.
 */
package com.fennoria.pf_mky_channels_fragment.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mky_channels_fragment.MkyChannelsFragment
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.shared_core.repository.MkyChannelsRepository
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.JsonDumpUtil
import jp.quasatro.util.TkConfig
import jp.quasatro.util.getToCommaSeparatedStringIfLong
import kotlinx.coroutines.launch
import misskey4j.entity.Channel
import org.json.JSONArray
import org.json.JSONObject

class ShowMkyChannelsClickMenuPresenter(
    private val f: MkyChannelsFragment
) {
    /**
     * Shares the fragment's logger, so these messages land in the same log as the fragment's own.
     */
    private val logger = f.logger

    private fun showChannelDebugMenu(channel: Channel) {
        // Without an attached activity no dialog can be built, so the submenu is not shown.
        val activity = f.activity ?: return
        createIconAlertDialogBuilderFromIconProvider(activity).apply {
            // list
            addMenu("id:${channel.id.getToCommaSeparatedStringIfLong()}", TPIcons.debugInfo) {}
            addMenu("Type:[${channel::class.java}]", TPIcons.debugInfo) {}
            addMenu("toString:[$channel]", TPIcons.debugInfo) {}
            addMenu("Color:[${channel.color}]", TPIcons.debugInfo) {}
            // This is the only debug row with an action.
            addMenu("JSONダンプ(ファイル)", TPIcons.debugText) { showJsonDump(channel) }
            // ok
            setPositiveButton(R.string.common_ok)
            show()
        }
    }

    private fun showJsonDump(channel: Channel) {
        // The job runs in the view lifecycle scope, so it is cancelled once the fragment's view is
        // destroyed.
        f.viewLifecycleOwner.lifecycleScope.launch {
            val context = f.requireContext()
            try {
                val misskeyChannelService = MkyChannelsRepository(
                    f.tabAccountIdWIN,
                    logger
                )
                // A null result means there is no saved file, so the user gets a toast and no dump
                // is made.
                val jsonFromFile = misskeyChannelService.loadJsonFromFile()
                if (jsonFromFile == null) {
                    Toast.makeText(context, "JSONファイルがありません", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                var jsonObjectStr: String? = null
                // Each array element is read as a string and parsed again, and the first one whose
                // "id" equals the channel id wins. For an array of three with the match at index
                // 1, the loop stops there and index 2 is never parsed.
                val jsonArray = JSONArray(jsonFromFile)
                for (i in 0 until jsonArray.length()) {
                    val jsonInstrumentObj = jsonArray.getString(i)
                    if (JSONObject(jsonInstrumentObj).getString("id") == channel.id) {
                        jsonObjectStr = jsonInstrumentObj
                        break
                    }
                }

                // The file exists but holds no element with this id.
                if (jsonObjectStr == null) {
                    Toast.makeText(context, "該当するチャンネルがありません", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                JsonDumpUtil.doDump(jsonObjectStr, context, logger, channel.id, false, "", "output_misskey.json")

            } catch (e: Throwable) {
                // Any failure lands here, including malformed JSON or an element with no "id".
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            }
        }
    }

    fun showClickMenu(channel: Channel) {
        logger.dd("[${channel.id}]")
        val activity = f.activity ?: return

        // 項目一覧を表示
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle(channel.name)

        // チャンネルを開く
        builder.addMenu(channel.name, TPIcons.channelsView) {
            // Opens the channel in the main activity under this fragment's tab account.
            LaunchMkyMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
                .showChannel(channel)
        }

        // ホームタブに追加
        builder.addMenu(R.string.menu_add_page_to_home, TPIcons.addToHomeTab) {
            // After the tab is added, the pinned-channel state is refreshed so the fragment
            // matches the deck.
            val fennoRiaActivity = f.fennoRiaActivity ?: return@addMenu
            val addHomeTabUseCase =
                fennoRiaActivity.mainUseCaseProvider.getAddHomeTabUseCase(fennoRiaActivity)
            addHomeTabUseCase.addMkyChannelToHome(
                channel.id,
                channel.name,
                AccountIdWIN.DEFAULT,
                currentTabAccountIdWIN = fennoRiaActivity.viewModel.currentTabAccountIdWIN
            )
            f.viewModel.updatePinnedChannels()
        }

        // デバッグメニュー
        if (TkConfig.debugMode.value) {
            builder.addMenu(R.string.menu_debug, TPIcons.debugInfo) { showChannelDebugMenu(channel) }
        }

        // 表示
        builder.create().show()
    }
}
