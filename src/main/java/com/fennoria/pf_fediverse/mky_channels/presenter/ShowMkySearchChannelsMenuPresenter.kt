/*
 * Shows a "find channels" dialog whose message reports how many channels are currently loaded. Its
 * positive button resolves the server's base URL in a coroutine and opens its channels page in the
 * external browser.
 */
package com.fennoria.pf_fediverse.mky_channels.presenter

import android.text.SpannableStringBuilder
import com.fennoria.core_fediverse.loadMkyServerInfoAsyncOrNull
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_fediverse.mky_channels.MkyChannelsFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.appendWith
import androidx.lifecycle.lifecycleScope
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch

class ShowMkySearchChannelsMenuPresenter(private val f: MkyChannelsFragment) {
    private val log: MyLogger = f.logger

    fun showMenu() {
        val instanceName = f.tabAccountIdWIN.instanceName
        val ctx = this.f.requireContext()

        val b = ctx.createIconAlertDialogBuilderFromIconProvider()
        b.setAppIcon()
        b.setTitle("チャンネルを探そう")
        b.setMessage(
            SpannableStringBuilder().appendWith(
                "・チャンネル数：${f.viewModel.items.value.size}個\n"
            ).relativeSize(0.8f).spannable
        )
        b.setPositiveButton(R.string.browser_open_browser_button) {
            f.viewLifecycleOwner.lifecycleScope.launch {
                val meta = instanceName.loadMkyServerInfoAsyncOrNull(log, false)
                val url = meta?.uri ?: "https://${instanceName.rawValue}"
                val channelsUrl = "$url/channels"
                log.dd { "url=$channelsUrl" }
                // Nothing opens if the activity is gone by the time the URL is ready.
                f.fennoRiaActivity?.openExternalBrowser(channelsUrl)
            }
        }
        b.setNegativeButton(com.fennoria.common.R.string.common_cancel)
        b.show()
    }
}
