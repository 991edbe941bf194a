/*
 * Fetches a Mastodon instance's info off the main thread behind a progress dialog, then shows it
 * in an alert dialog. show runs in the activity's lifecycle scope, loads the Instance on the IO
 * dispatcher, and passes it to showDialog. showDialog builds a styled text of description, link,
 * version, stats and limits, adds debug-only extras, and makes links clickable once the dialog is
 * shown. Any failure in loading or showing is logged and passed to the event bus.
 */
package com.fennoria.core_fediverse.presenter

import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.fennoria.auth_api.AccountProvider
import com.fennoria.common.R
import com.fennoria.core_fediverse.loadMstInstanceInfoAsyncOrThrow
import com.fennoria.shared_core.repository.MstInstanceInfoRepository
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Stats
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.TPDialogUtil
import com.fennoria.shared_core.util.TPHtmlUtil
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import jp.quasatro.util.toCommaSeparatedString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.api.entity.Instance
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

// Mastodon インスタンス情報ダイアログ
class ShowMstInstanceInfoPresenter(
    private val activity: AppCompatActivity,
    private val logger: MyLogger,
    private val accountProvider: AccountProvider,
) : KoinComponent {

    /**
     * Injected through Koin; it receives every exception caught in show.
     */
    private val eventBus: EventBus by inject()

    fun show(instanceName: InstanceName) {
        activity.lifecycleScope.launch {
            try {
                // Created before loading starts, so the account check below compares against the
                // account active when the request began.
                val detector = AccountChangeDetector(accountProvider)
                val instance = CoroutineUtil.progressDialog(activity, "Loading...") {
                    Stats.useNetworkConnection {
                        withContext(Dispatchers.IO) {
                            loadMstInstanceInfoAsyncOrThrow(instanceName, logger, true)
                        }
                    }
                }

                logger.dd { "done, start after logic" }

                // If the user switched accounts while loading, the result is dropped and no dialog
                // appears.
                if (detector.isAccountIdChanged()) return@launch

                // Gives the coroutine a cancellation point after loading, so it can stop here, for
                // example when the activity's lifecycle ends, before touching the UI.
                yield()

                showDialog(instance, instanceName)
            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)
                eventBus.handleException(e)
            }
        }
    }

    private fun showDialog(instance: Instance, name: InstanceName) {
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        val ssb = SpannableStringBuilder()

        builder.setTitle(instance.title)

        // 短い説明がなければ HTML の説明文を使う
        ssb.appendWith(instance.shortDescription.ifEmpty { null } ?: TPHtmlUtil.fromHtml(instance.description)).bold()
        ssb.append("\n")
        ssb.appendWith(instance.uri).url("https://" + instance.uri)
        ssb.append("\n")
        ssb.append("v" + instance.version)

        val stats = instance.stats
        // The stats block is added only when stats exist, after a blank line; each count line
        // appears only when its value is non-null.
        if (stats != null) {
            ssb.append("\n")
            ssb.append("\n")
            val userCount = stats.userCount
            if (userCount != null) {
                ssb.appendWith(userCount.toLong().toCommaSeparatedString + " users\n").relativeSize(0.9f)
            }
            val statusCount = stats.statusCount
            if (statusCount != null) {
                ssb.appendWith(statusCount.toLong().toCommaSeparatedString + " toots\n").relativeSize(0.9f)
            }
        }

        // The length limit appears only when both configuration and its statuses section are
        // present.
        val statuses = instance.configuration?.statuses
        if (statuses != null) {
            ssb.append("\n")
            ssb.appendWith("Max toot length: " + statuses.maxCharacters + "\n").relativeSize(0.9f)
        }

        // Debug builds also list each capability on its own line, indented by two spaces, and only
        // if the list is non-empty.
        if (TkConfig.debugMode) {
            val capabilities = instance.fedibirdCapabilitiesList
            if (capabilities.isNotEmpty()) {
                ssb.append("\n")
                ssb.appendWith("fedibird capabilities: \n" + capabilities.joinToString("\n") {
                    "  $it"
                } + "\n").relativeSize(0.9f)
            }
        }

        builder.setMessage(ssb)
        builder.setPositiveButton(R.string.common_ok, null)
        if (TkConfig.debugMode) {
            // Debug-only button that reads the stored JSON for the same instance name and shows it
            // in a dump dialog.
            builder.setNeutralButton("JSON(DEBUG)") {
                activity.lifecycleScope.launch {
                    val repository = MstInstanceInfoRepository(logger, name)
                    val json = repository.loadJsonFromFile()
                    SharedUtil.showJsonDumpDialog(activity, json!!)
                }
            }
        }

        val dialog = builder.create()
        // The icon is attached only when the instance has a thumbnail, loaded with a delay in the
        // activity's scope.
        instance.thumbnail?.let {
            val alertDialog = dialog.alertDialog
            TPDialogUtil.setImageIconWithDelay(alertDialog, activity, activity.lifecycleScope, it)
        }
        dialog.show()
        // The message view is looked up after show, because the dialog's views are created then;
        // without LinkMovementMethod the URL span would not respond to taps.
        dialog.alertDialog.findViewById<TextView>(android.R.id.message)!!.movementMethod = LinkMovementMethod.getInstance()
    }
}
