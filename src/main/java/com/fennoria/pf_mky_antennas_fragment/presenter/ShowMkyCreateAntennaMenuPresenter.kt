/*
 * Shows a dialog that reports how many antennas the list holds and, when it is known, the
 * account's antenna limit, then offers to open the server's antenna creation page in an external
 * browser. showMenu looks up the tab account's user in the fragment's lifecycle scope, builds the
 * message, and sets the positive button to resolve the server URI before opening the browser.
 */
package com.fennoria.pf_mky_antennas_fragment.presenter

import android.text.SpannableStringBuilder
import com.fennoria.core.repository.MkyUserRepository
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mky_antennas_fragment.MkyAntennasFragment
import com.fennoria.pf_mky_antennas_fragment.R
import com.fennoria.shared_core.loadMkyServerInfoAsyncOrNull
import com.fennoria.shared_core.util.appendWith
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import misskey4j.MisskeyException

class ShowMkyCreateAntennaMenuPresenter(
    private val f: MkyAntennasFragment,
) {
    private val logger = f.logger

    fun showMenu() {
        val tabAccountIdWIN = f.getTabAccountIdWIN()
        val instanceName = tabAccountIdWIN.instanceName

        // The dialog opens once the user lookup finishes. A MisskeyException leaves user null, so the
        // dialog still opens, just without the limit line.
        f.lifecycleScope.launch {
            val user = try {
                MkyUserRepository(logger, tabAccountIdWIN).getAsync(tabAccountIdWIN.accountId.value)
            } catch (e: MisskeyException) {
                logger.ee(e)
                null
            }
        val builder = f.requireContext().createIconAlertDialogBuilderFromIconProvider()
        builder.setIcon(R.drawable.ic_launcher)
        builder.setTitle("アンテナはまだ作れないよう")
        val message = SpannableStringBuilder()
        // The count is the size of the view model's item list at the moment the dialog is built.
        message.appendWith("・アンテナ数：" + f.viewModel.items.value.size + "個\n").relativeSize(0.8f)
        val limit = user?.policies?.antennaLimit
        if (limit != null) {
            message.appendWith("・作れるアンテナの数：" + limit + " 個").relativeSize(0.8f)
        }
        builder.setMessage(message)
        builder.setPositiveButton(R.string.browser_open_browser_button) {
            // runBlocking holds the click callback until the server info lookup returns, so the
            // browser opens only once the URL is settled.
            runBlocking {
                val meta = loadMkyServerInfoAsyncOrNull(instanceName, logger, false)
                val url = meta?.uri ?: ("https://" + instanceName.rawValue)
                val url2 = "$url/my/antennas/create"
                logger.dd("url=$url2")
                f.fennoRiaActivity?.openExternalBrowser(url2)
            }
        }
        builder.setNegativeButton(R.string.common_cancel)
        builder.show()
        }
    }
}
