package com.fennoria.main_usecase_impl

import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.fennoria.public_resource.R
import com.fennoria.shared_core.AutoUpdateMessageStatus
import com.fennoria.shared_core.EventBus
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Shows the progress of a periodic update run while the dialog is open: the messages the worker
 * sends through the event bus (Initial clears the text, Append adds a line, Rewrite replaces it).
 */
class ShowPeriodicUpdateWorkerViewerDialogPresenter(private val fragment: Fragment) : KoinComponent {
    private val eventBus: EventBus by inject()

    fun show() {
        val context = fragment.requireContext()
        val padding = TkUtil.dipToPixel(context, 16)
        val textView = TextView(context).apply {
            setPadding(padding, padding, padding, padding)
        }
        val scrollView = ScrollView(context).apply {
            addView(textView)
        }

        val dialog = MyAlertDialog.Builder(context)
            .setTitle(R.string.menu_auto_update_now)
            .setView(scrollView)
            .setPositiveButton(R.string.close_oauth_activity)
            .create()

        // Started undispatched so it listens before the caller sends the first message.
        val job = fragment.lifecycleScope.launch(start = CoroutineStart.UNDISPATCHED) {
            eventBus.autoUpdateMessageEvent.collect { (message, status) ->
                textView.text = when (status) {
                    AutoUpdateMessageStatus.Initial, AutoUpdateMessageStatus.Rewrite -> message
                    AutoUpdateMessageStatus.Append -> "${textView.text}\n$message"
                }
                scrollView.post { scrollView.fullScroll(ScrollView.FOCUS_DOWN) }
            }
        }
        dialog.setOnDismissListener { job.cancel() }
        dialog.show()
    }
}
