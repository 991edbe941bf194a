/*
 * Shows a dialog describing a Misskey server. `show` launches a coroutine on the lifecycle scope
 * and keeps a progress dialog up while it loads the online user count and then the server `Meta`
 * plus its raw JSON. It closes the progress dialog whatever the outcome, then either shows a toast
 * or hands both results to `showDialog`. In debug mode the info dialog gains a button that opens
 * the JSON in a second dialog. Any throwable in the coroutine is logged and passed to a shared
 * error reporter.
 */
package com.fennoria.core.presenter

import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.R
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Stats
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.repository.MkyOnlineUsersCountRepository
import com.fennoria.shared_core.repository.MkyServerInfoRepository
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.shared_core.util.TPDialogUtil
import com.fennoria.shared_core.util.TPHtmlUtil
import jp.quasatro.util.toCommaSeparatedString
import jp.quasatro.util.ProgressDialogSupport
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.entity.Meta
import org.json.JSONObject

class ShowMkyServerInfoPresenter(
    private val tp: FennoRiaInterface,
) {
    private val logger = tp.logger

    /**
     * Loads the `Meta` first, then reads the stored JSON, and returns null when that JSON read
     * yields null, discarding the loaded `Meta`.
     */
    suspend fun loadServerInfo(instanceName: InstanceName): Pair<Meta, String>? {
        val repository = MkyServerInfoRepository(logger, instanceName)
        val misskeyAsServer = repository.loadAsync(false)
        val json = repository.loadJsonFromFile() ?: return null
        return Pair(misskeyAsServer, json)
    }

    private fun showDialog(
        misskeyAsServer: Meta,
        json: String,
        onlineUsersCount: Long?,
        instanceName: InstanceName
    ) {

        val dialog = createIconAlertDialogBuilderFromIconProvider(tp).apply {

            // Collects the styled body text, which becomes the dialog message once all optional
            // sections are appended.
            val mainText = SpannableStringBuilder()

            // タイトル
            setTitle(misskeyAsServer.name)

            // 説明
            mainText.appendWith(TPHtmlUtil.fromHtml(misskeyAsServer.description)).bold()
            // Two newlines leave a blank line between the bold description and the maintainer
            // line.
            mainText.append("\n")
            mainText.append("\n")

            // maintainer
            mainText.appendWith("maintainer: ${misskeyAsServer.maintainerName}")
            mainText.append("\n")

            // version
            mainText.append("Misskey v${misskeyAsServer.version}\n")

            // max-note-text-length
            misskeyAsServer.maxNoteTextLength?.let {
                // The separating newline is added only when the value exists, so a missing field
                // leaves no empty gap.
                mainText.append("\n")
                mainText.appendWith("Max note length: $it\n").relativeSize(0.9f)
            }

            // online-users
            onlineUsersCount?.let {
                mainText.append("\n")
                mainText.appendWith("Online users: ${it.toCommaSeparatedString}\n").relativeSize(0.9f)
            }

            // message
            setMessage(mainText)

            // OK Button
            setPositiveButton(R.string.common_ok, null)

            // The raw JSON button is offered only when `TkConfig.debugMode` is on.
            if (TkConfig.debugMode) {
                setNeutralButton("JSON(DEBUG)") {
                    showJson(json)
                }
            }
        }.create()

        // The icon is applied to the already created dialog through the lifecycle scope, and only
        // when the server reports an icon URL.
        misskeyAsServer.iconUrl?.let {
            TPDialogUtil.setImageIconWithDelay(dialog.alertDialog, tp, tp.lifecycleScope, it)
        }

        // `findViewById` on the message view runs after `show()`, because `AlertDialog` builds its
        // views when shown; the movement method then makes links from the HTML description
        // clickable.
        dialog.show()

        // リンクを有効化する
        (dialog.alertDialog.findViewById<View>(android.R.id.message) as TextView).movementMethod = LinkMovementMethod.getInstance()
    }


    private fun showJson(json: String) {
        // Re-parses the JSON string and re-serialises it with an indent of 3 for display.
        val dialog = createIconAlertDialogBuilderFromIconProvider(tp).apply {
            // 表示メッセージ
            val message = JSONObject(json).toString(3) // indentを3にして改行を多めに

            setMessage(message)
            setPositiveButton(R.string.common_ok)
        }
        dialog.show()
    }

    fun show(instanceName: InstanceName) {
        tp.lifecycleScope.launch {
            try {
                val progressMessageRepository = ProgressDialogSupport()
                // Declared outside the inner try so both values can be used after the `finally`
                // block.
                val onlineUsersCount: Long?
                val misskeyAsServer: Pair<Meta, String>?
                try {
                    progressMessageRepository.show(tp, "Loading...(1/2)")
                    // Step 1 of 2; a null count simply omits the online users line from the
                    // dialog.
                    onlineUsersCount = MkyOnlineUsersCountRepository(instanceName, logger).loadAsync(false)
                    progressMessageRepository.setMessage("Loading...(2/2)")
                    misskeyAsServer = Stats.useNetworkConnection {
                        // The server info load runs on the IO dispatcher, keeping it off the main
                        // thread.
                        withContext(Dispatchers.IO) {
                            loadServerInfo(instanceName)
                        }
                    }
                } finally {
                    // Closes the progress dialog on success and failure alike, before any
                    // exception reaches the outer catch.
                    progressMessageRepository.close()
                }
                logger.dd("done, start after logic")
                // Suspends briefly so other queued work runs first, and throws if the coroutine
                // has been cancelled.
                yield()
                // Null here means the stored JSON could not be read.
                if (misskeyAsServer == null) {
                    Toast.makeText(tp, "Failed to load instance info", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                showDialog(misskeyAsServer.first, misskeyAsServer.second, onlineUsersCount, instanceName)
            } catch (e: Throwable) {
                // Catches failures from either load step or from building the dialog.
                logger.ee("catch")
                logger.ee(e)
                CoroutineUtil.showCommonErrorMessageToastOrDialog(tp, e)
            }
        }
    }
}
