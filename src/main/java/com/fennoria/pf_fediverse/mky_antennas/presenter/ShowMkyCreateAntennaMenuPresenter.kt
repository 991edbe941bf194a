/*
 * Shows a dialog saying antennas can't be created in the app yet, listing the current antenna
 * count and, when known, the account's antenna limit. The positive button opens the server's
 * antenna creation page in an external browser. showMenu starts a coroutine on the fragment's
 * lifecycle scope and fetches the user before building the dialog, so the dialog appears only
 * after that fetch returns.
 */
package com.fennoria.pf_fediverse.mky_antennas.presenter

import android.text.SpannableStringBuilder
import com.fennoria.core_fediverse.loadMkyServerInfoAsyncOrNull
import com.fennoria.core_fediverse.repository.MkyUserRepository
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_fediverse.mky_antennas.MkyAntennasFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.appendWith
import androidx.lifecycle.lifecycleScope
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import misskey4j.MisskeyException

/**
 * アンテナ作成相談コマンド表示プレゼンター
 *
 * 　→当面、ブラウザ起動するだけ
 */
class ShowMkyCreateAntennaMenuPresenter(private val f: MkyAntennasFragment) {
    private val logger: MyLogger = f.logger

    fun showMenu() {
        val account = f.tabAccountIdWIN
        val instanceName = account.instanceName

        // アカウントのアンテナの制限数を取得する
        f.lifecycleScope.launch {
        val userMe = run {
            // A MisskeyException becomes null, so the dialog still opens and only leaves out the
            // limit line. The dialog is built after this fetch completes.
            try {
                MkyUserRepository(logger, account).getAsync(account.accountId.rawValue)
            } catch (e: MisskeyException) {
                logger.ee(e)
                null
            }
        }

        // アラートダイアログを表示
        val requireContext = f.requireContext()
        val builder = requireContext.createIconAlertDialogBuilderFromIconProvider()
        builder.setAppIcon()
        builder.setTitle("アンテナはまだ作れないよう")
        val msg = SpannableStringBuilder()
        // The count is the size of the view model's current item list at the moment the dialog is
        // built, e.g. 3 items gives "3個".
        msg.appendWith("・アンテナ数：${f.viewModel.items.value.size}個\n")
            .relativeSize(0.80F)
        // This is null when the fetch failed or the policies carry no limit, and then the limit
        // line is left out.
        val antennaLimitCount = userMe?.policies?.antennaLimit
        if (antennaLimitCount != null) {
            msg.appendWith("・作れるアンテナの数：$antennaLimitCount 個").relativeSize(0.80F)
        }
        builder.setMessage(msg)
        builder.setPositiveButton(R.string.browser_open_browser_button) {
            runBlocking {
                // サーバー設定から作成用ページ「https://インスタンスURL/my/antennas/create」のURLを開く
                val metaOrNull = instanceName.loadMkyServerInfoAsyncOrNull(logger, false)
                val instanceUrl = metaOrNull?.uri ?: ("https://" + instanceName.rawValue)
                val url = "$instanceUrl/my/antennas/create"
                logger.dd { "url=$url" }
                // Nothing opens when the fragment has no activity.
                f.fennoRiaActivity?.openExternalBrowser(url)
            }
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_cancel)
        builder.show()
        }
    }
}
