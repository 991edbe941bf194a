/*
 * Builds the tap menu for one Bluesky chat message in a BsChatFragment and runs the chosen action.
 * showMenu turns the message union into a message view and expands its facets for the title and
 * the copied text. Translate and delete go to the fragment's viewModel, and delete passes through
 * a confirmation dialog first. In debug mode a further menu shows the id and rev, dumps the saved
 * conversation JSON (whole or one message), or calls getLog with the message's rev as cursor and
 * dumps the reply. Background work runs in the fragment's view lifecycle scope, and failures go to
 * the pager view model's handleException.
 */
package com.fennoria.pf_bsky.chat.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.BsFacetUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.core_bsky.repository.BsFileChatMessagesRepository
import com.fennoria.domain.Stats
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_bsky.chat.BsChatFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.JsonDumpUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoGetLogRequest
import work.socialhub.kbsky.model.chat.bsky.convo.ConvoDefsMessageUnion
import work.socialhub.kbsky.model.chat.bsky.convo.ConvoDefsMessageView
import com.fennoria.common.R as CommonR
import com.fennoria.core.R as CoreR

/**
 * Every dialog here needs f.activity, so each entry point returns quietly when the fragment has no
 * activity.
 */
class ShowBsMessageClickMenuPresenter(private val f: BsChatFragment) {
    private val logger: MyLogger = f.logger

    fun showMenu(message: ConvoDefsMessageUnion) {
        // When asMessageView gives null, no menu is shown at all; the rest of the class works only
        // with the message view.
        val message = message.asMessageView ?: return
        logger.dd { "id[${message.id}], rev[${message.rev}], text[${message.text}]" }
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        // The expanded text serves as both title and clipboard content, so what is copied matches
        // what the dialog shows.
        val expandText = BsFacetUtil.expandFacets(message.text, message.facets)
        builder.setTitle(expandText)
        builder.addMenu(MenuIcon(CoreR.drawable.ic_g_translate_4285f4_36dp), R.string.translate) {
            f.viewModel.translateMessage(message)
        }
        builder.addMenuByAction(MenuActionType.CopyContent) {
            TkUtil.setTextToClipboard(activity, expandText)
            Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
        }
        builder.addMenu(MenuIcon(TPIcons.delete), R.string.delete_for_me) {
            deleteConfirm(message)
        }
        // The debug entry is added only while TkConfig.debugMode is on, so normal builds show
        // three items.
        if (TkConfig.debugMode) {
            builder.addMenuByAction(MenuActionType.Debug) {
                showDebugMenu(message)
            }
        }
        builder.create().show()
    }

    /**
     * Deletion runs only from the OK button; cancel just closes the dialog.
     */
    private fun deleteConfirm(message: ConvoDefsMessageView) {
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setIcon(TPIcons.delete.toDrawable(activity))
        builder.setTitle(R.string.menu_list_delete)
        builder.setMessage(R.string.delete_chat_message_confirm_message)
        builder.setPositiveButton(CommonR.string.common_ok) {
            f.viewModel.deleteMessage(message)
        }
        builder.setNegativeButton(CommonR.string.common_cancel)
        builder.show()
    }

    private fun showDebugMenu(message: ConvoDefsMessageView) {
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider().apply {
            // These three rows have empty click handlers and only display values.
            addMenu(MenuIcon(TPIcons.debugInfo), "messageId:${message.id}") {
            }
            addMenu(MenuIcon(TPIcons.debugInfo), "rev:${message.rev}") {
            }
            addMenu(MenuIcon(TPIcons.debugInfo), "Type:[${ConvoDefsMessageView::class.java}]") {
            }
            addMenu(MenuIcon(TPIcons.debugText), "JSONダンプ(メッセージ一覧全体)") {
                showJsonDump(null)
            }
            addMenu(MenuIcon(TPIcons.debugText), "JSONダンプ(個別メッセージ)") {
                showJsonDump(message)
            }
            addMenu(MenuIcon(TPIcons.debugText), "getLog実行") {
                executeGetLog(message)
            }
            setPositiveButton(CommonR.string.common_ok)
        }
        builder.show()
    }

    /**
     * A null message dumps the whole saved file, while a message narrows the dump to the one entry
     * whose id matches.
     */
    private fun showJsonDump(message: ConvoDefsMessageView?) {
        f.viewLifecycleOwner.lifecycleScope.launch {
            val context = f.requireContext()
            try {
                val tabAccountId = f.tabAccountIdWIN
                // The repository is keyed by the tab account and the conversation id, so it reads
                // the file saved for this conversation.
                val repository = BsFileChatMessagesRepository(tabAccountId, f.viewModel.convoId, logger)
                // With no saved file, a notice is shown and the coroutine ends before any dump.
                var jsonOrg = repository.loadJsonFromFile() ?: run {
                    f.pagerFragmentViewModel.showSnackbarOrToast("JSONファイルがありません")
                    return@launch
                }
                // Stays empty for a whole-file dump; it is passed as the log tag to doDump.
                var messageId = ""
                if (message != null) {
                    // messages の配列から指定メッセージだけのJSONに絞り込む
                    jsonOrg = JSONObject(jsonOrg).let {
                        // A file without a messages array ends the coroutine with a notice.
                        val jsonMessages = it.optJSONArray("messages") ?: run {
                            f.pagerFragmentViewModel.showSnackbarOrToast("messagesがありません")
                            return@launch
                        }
                        var result = ""
                        // Each element is read as a string and reparsed; the scan stops at the
                        // first id match, so a later duplicate id is never dumped.
                        for (i in 0 until jsonMessages.length()) {
                            val jsonString = jsonMessages.getString(i)
                            val json = JSONObject(jsonString)
                            // An element without an id throws here, and the catch hands that to
                            // handleException.
                            if (json.getString("id") == message.id) {
                                messageId = message.id
                                result = jsonString
                                break
                            }
                        }
                        // An empty result means no id matched, so nothing is dumped.
                        if (result.isEmpty()) {
                            f.pagerFragmentViewModel.showSnackbarOrToast("該当する項目がありません")
                            return@launch
                        }
                        result
                    }
                }
                // Passed in the postUrl position of doDump, so no post URL goes with this dump.
                val tag = ""
                JsonDumpUtil.doDump(jsonOrg, context, logger, messageId, false, tag, "output_bluesky.json")
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }

    /**
     * The request uses the message's rev as cursor, so the log is asked for from this message's
     * revision on.
     */
    private fun executeGetLog(message: ConvoDefsMessageView) {
        f.viewLifecycleOwner.lifecycleScope.launch {
            val context = f.requireContext()
            try {
                val tabAccountId = f.tabAccountIdWIN

                var jsonString = ""
                // The request runs under a progress dialog and on Dispatchers.IO, keeping the
                // network call off the main thread.
                f.pagerFragmentViewModel.progressDialog("Loading...") {
                    Stats.useNetworkConnection {
                        withContext(Dispatchers.IO) {
                            LastBlueskyRequestDelegate(logger).withProfile("/b/getLog", "getLog") {
                                // Only the raw JSON of the response is kept, and it is written
                                // from inside the nested blocks.
                                jsonString = Bsky4JUtil.executeWithAutoRetry(tabAccountId, logger) { bluesky ->
                                    bluesky.chat().convo().getLog(ConvoGetLogRequest(bluesky.authProvider).also { request ->
                                        request.cursor = message.rev
                                    })
                                }.json
                            }
                        }
                    }
                }
                // If the blocks end without a response, jsonString keeps its empty start value and
                // nothing is dumped.
                if (jsonString.isEmpty()) {
                    f.pagerFragmentViewModel.showSnackbarOrToast("JSONファイルがありません")
                    return@launch
                }
                // This dump is tagged with the rev rather than the message id, and it uses the
                // same file name as showJsonDump.
                JsonDumpUtil.doDump(
                    json = jsonString,
                    context = context,
                    logger = logger,
                    logTag = message.rev,
                    debugEnabled = false,
                    postUrl = "",
                    filename = "output_bluesky.json"
                )

            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }
}
