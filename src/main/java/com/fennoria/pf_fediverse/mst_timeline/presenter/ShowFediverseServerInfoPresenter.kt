/*
 * Shows a fediverse server's nodeinfo in a dialog. showServerInfo starts a coroutine on the
 * fragment and loads the NodeInfo on the IO dispatcher behind a progress dialog, then passes the
 * result to showServerInfoIn, which builds the dialog. The dialog lists host, software name and
 * version. A "detail" button is added only for the software families it recognizes, and in debug
 * mode a button opens the raw JSON through showJson. Any failure during loading or dialog building
 * is logged and handed to the pager view model.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import android.text.SpannableStringBuilder
import com.fennoria.common.R as CommonResources
import com.fennoria.core.presenter.ShowMkyServerInfoPresenter
import com.fennoria.core_fediverse.presenter.ShowMstInstanceInfoPresenter
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.mst_timeline.repository.NodeInfo
import com.fennoria.pf_fediverse.mst_timeline.repository.NodeInfoRepository
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class ShowFediverseServerInfoPresenter(
    private val f: PagerFragmentImpl,
    private val host: String,
) {
    private val logger: MyLogger = f.logger

    /**
     * Reads the stored nodeinfo JSON with runBlocking, so the thread that calls it waits for the
     * read; it is only invoked from the debug button's click handler. A second repository instance
     * is created only to supply nodeInfoUrl to the dump dialog.
     */
    private fun showJson() {
        val jsonText = runBlocking {
            NodeInfoRepository(logger, host).loadJsonFromFile()
        }
        // A null result means there is no JSON to show; it is logged and no dialog opens.
        if (jsonText == null) {
            logger.ee("jsonText is null")
            return
        }
        SharedUtil.showJsonDumpDialog(f.requireContext(), jsonText, NodeInfoRepository(logger, host).nodeInfoUrl)
    }

    /**
     * Must run while the fragment is attached, because requireContext throws otherwise.
     */
    private fun showServerInfoIn(nodeInfo: NodeInfo) {
        val context = f.requireContext()
        val builder = createIconAlertDialogBuilderFromIconProvider(context).apply {
            setTitle(context.getString(PublicResourceIds.string.menu_server_info) + " (nodeinfo)")
            setIcon(TPIcons.instanceInfo.toDrawable(context))
            setMessage(SpannableStringBuilder().apply {
                append("Host: $host")
                append("\n")
                append("Software: ${nodeInfo.software.name}")
                append("\n")
                append("Version: ${nodeInfo.software.version}")
            })
            setPositiveButton(CommonResources.string.common_ok)

            // The name is lowercased, so "Mastodon" and "mastodon" match alike. Any other software
            // name gets no negative button, leaving only OK and the debug button.
            when (nodeInfo.software.name.lowercase()) {
                "fedibird",
                "mastodon",
                -> {
                    setNegativeButton(PublicResourceIds.string.detail) {
                        // The activity is read when the button is clicked, and the non-null
                        // assertion throws if it is gone by then.
                        f.fennoRiaActivity!!.let {
                            ShowMstInstanceInfoPresenter(it, logger, f.accountProvider).show(InstanceName(host))
                        }
                    }
                }
                "misskey",
                "firefish",
                -> {
                    setNegativeButton(PublicResourceIds.string.detail) {
                        f.fennoRiaActivity!!.let {
                            ShowMkyServerInfoPresenter(it).show(InstanceName(host))
                        }
                    }
                }
            }

            if (TkConfig.debugMode) {
                setNeutralButton("JSON(DEBUG)") {
                    showJson()
                }
            }
        }
        builder.show()
    }

    /**
     * Entry point; the load, the dialog and the error handling all run inside the fragment's
     * coroutine.
     */
    fun showServerInfo() {
        f.launch {
            try {
                // onlyRefreshCache is false, so the repository is not forced to call the API. The
                // load runs on the IO dispatcher while the progress dialog is shown.
                val nodeInfo = f.pagerFragmentViewModel.progressDialog("Loading...") {
                    withContext(Dispatchers.IO) {
                        NodeInfoRepository(logger, host).loadAsync(onlyRefreshCache = false)
                    }
                }
                showServerInfoIn(nodeInfo)
            } catch (e: Throwable) {
                logger.ee(e)
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }
}
