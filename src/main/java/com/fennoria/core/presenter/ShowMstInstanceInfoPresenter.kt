/*
 * Loads a Mastodon instance's info in the background behind a progress dialog and then shows it in
 * an alert dialog. show runs the load in a coroutine launched on tp and drops the result if the
 * active account changed meanwhile. Otherwise it passes the Instance to showDialog, which builds a
 * styled SpannableStringBuilder as the message. In debug mode the dialog also lists fedibird
 * capabilities and offers a button that opens showJson, which pretty-prints the JSON stored on
 * file.
 */
package com.fennoria.core.presenter

import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.R
import com.fennoria.core.FennoRiaInterface
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Stats
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.loadMstInstanceInfoAsyncOrThrow
import com.fennoria.shared_core.repository.MstInstanceInfoRepository
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.TPDialogUtil
import com.fennoria.shared_core.util.TPHtmlUtil
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.TkConfig
import jp.quasatro.util.toCommaSeparatedString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.api.entity.Instance
import org.json.JSONObject

class ShowMstInstanceInfoPresenter(
    private val tp: FennoRiaInterface
) {
    private val logger = tp.logger

    /**
     * Runs the load on Dispatchers.Default inside Stats.useNetworkConnection, with a "Loading..."
     * progress dialog. Any Throwable from loading or building the dialog goes to the common error
     * toast or dialog.
     */
    fun show(instanceName: InstanceName) {
        tp.launch {
            val innerTP = tp
            try {
                // Created before the load starts, so an account switch during the wait is detected
                // afterwards.
                val changeDetector = AccountChangeDetector(tp.accountProvider)

                val instance = CoroutineUtil.progressDialog(innerTP, "Loading...") {
                    Stats.useNetworkConnection {
                        withContext(Dispatchers.Default) {
                            instanceName.loadMstInstanceInfoAsyncOrThrow(logger, true)
                        }
                    }
                }

                logger.dd("done, start after logic")

                if (changeDetector.isAccountIdChanged) return@launch //アクティブアカウントが変化

                // Lets other pending coroutines run, and throws if this job was cancelled, before
                // any UI is built.
                yield()

                showDialog(instance, instanceName)
            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)

                CoroutineUtil.showCommonErrorMessageToastOrDialog(innerTP, e)
            }
        }
    }

    private fun showDialog(instance: Instance, instanceName: InstanceName) {
        val builder = createIconAlertDialogBuilderFromIconProvider(tp)
        val sb = SpannableStringBuilder()

        // タイトルにタイトルを設定
        builder.setTitle(instance.title)

        // An empty shortDescription becomes null, so the HTML description is parsed and shown
        // instead. Either text is bolded.
        sb.appendWith(instance.shortDescription.ifEmpty { null } ?: TPHtmlUtil.fromHtml(instance.description)).bold()
        sb.append("\n")
        sb.appendWith(instance.uri).url("https://${instance.uri}")
        sb.append("\n")
        sb.append("v${instance.version}")

        // Each count line is added only when that count is non-null, and is converted to Long
        // before formatting.
        instance.stats?.let { stats ->
            sb.append("\n")
            sb.append("\n")

            stats.userCount?.let {
                sb.appendWith("${it.toLong().toCommaSeparatedString} users\n").relativeSize(0.9f)
            }
            stats.statusCount?.let {
                sb.appendWith("${it.toLong().toCommaSeparatedString} toots\n").relativeSize(0.9f)
            }
        }

        // This line appears only when both configuration and statuses are present.
        instance.configuration?.statuses?.let { statuses ->
            sb.append("\n")
            sb.appendWith("Max toot length: ${statuses.maxCharacters}\n").relativeSize(0.9f)
        }

        if (TkConfig.debugMode.value) {
            val fedibirdCapabilitiesList = instance.getFedibirdCapabilitiesList()
            if (fedibirdCapabilitiesList.isNotEmpty()) {
                sb.append("\n")
                // Each capability goes on its own line, indented by two spaces.
                sb.appendWith("fedibird capabilities: \n" + fedibirdCapabilitiesList.joinToString("\n") { "  $it" } + "\n").relativeSize(0.9f)
            }
        }

        // 本文に配置
        builder.setMessage(sb)

        // OK ボタン
        builder.setPositiveButton(R.string.common_ok, null)

        if (TkConfig.debugMode.value) {
            builder.setNeutralButton("JSON(DEBUG)") {
                // The JSON comes from the repository's stored file, not from a new network
                // request.
                val repository = MstInstanceInfoRepository(tp.logger, instanceName)
                val json = repository.loadJsonFromFile()
                showJson(json!!)
            }
        }

        val dialog = builder.create()

        // サムネイル
        instance.thumbnail?.let {
            // The thumbnail is set as the dialog icon, using tp's lifecycle scope.
            TPDialogUtil.setImageIconWithDelay(dialog.alertDialog, tp, tp.lifecycleScope, it)
        }

        dialog.show()

        // The message view is looked up after show(). LinkMovementMethod makes the URL span
        // appended earlier clickable.
        val message = dialog.alertDialog.findViewById<TextView>(android.R.id.message) as TextView
        message.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun showJson(json: String) {
        val builder = createIconAlertDialogBuilderFromIconProvider(tp)
        // Re-serializes the JSON with an indent of three spaces per level.
        val msg = JSONObject(json).toString(3)
        builder.setMessage(msg)
        builder.setPositiveButton(R.string.common_ok)
        builder.show()
    }
}
