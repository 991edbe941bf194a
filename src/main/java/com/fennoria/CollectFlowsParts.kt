/*
 * The main screen's collectors of the event bus's other events (started by collectFlows): the auto
 * updater's messages, the new reply and new message marks, the tab updates, finished media
 * downloads and errors of background work.
 */
package com.fennoria

import android.view.View
import com.fennoria.shared_core.AutoUpdateMessageStatus
import com.fennoria.shared_core.util.CoroutineUtil
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * The auto updater's messages: Initial starts the text anew, Append adds a line, Rewrite replaces
 * the last line; the text so far is shown.
 */
internal suspend fun FennoRia.collectFlowsPart1() {
    val lines = mutableListOf<String>()
    eventBus.autoUpdateMessageEvent.collect { (message, status) ->
        when (status) {
            AutoUpdateMessageStatus.Initial -> {
                lines.clear()
                lines.add(message)
            }
            AutoUpdateMessageStatus.Append -> lines.add(message)
            AutoUpdateMessageStatus.Rewrite -> {
                if (lines.isNotEmpty()) lines.removeAt(lines.lastIndex)
                lines.add(message)
            }
        }
        logger.dd { "自動更新: $message ($status)" }
        showSnackbarWithLauncherIcon(lines.joinToString("\n"))
    }
}

/**
 * New replies show the reply buttons' new mark; updated tabs refresh the tab list's counts.
 */
internal suspend fun FennoRia.collectFlowsPart2() = coroutineScope {
    launch {
        eventBus.newReplyEvent.collect { hasNew ->
            logger.dd { "新着リプライ: $hasNew" }
            setReplyNewButtonVisibility(if (hasNew) View.VISIBLE else View.GONE)
        }
    }
    launch {
        eventBus.tabUpdatedEvent.collect {
            logger.dd { "タブ更新" }
            viewModel.unreadCountUpdated.call()
        }
    }
}

/**
 * Finished media downloads and errors of background work.
 */
internal suspend fun FennoRia.collectFlowsPart3() = coroutineScope {
    launch {
        eventBus.mediaDownloadEvent.collect { message ->
            showSnackbarOrToastWithDrawable(null, message)
        }
    }
    launch {
        eventBus.exceptionEvent.collect { e ->
            logger.ee(e)
            CoroutineUtil.showCommonErrorMessageToastOrDialog(this@collectFlowsPart3, e)
        }
    }
}

/**
 * New direct messages show the message buttons' new mark, read ones hide it.
 */
internal fun newMessageCollector(pane: FennoRia) = FlowCollector<Boolean> { hasNew ->
    pane.logger.dd { "新着メッセージ: $hasNew" }
    pane.setMessageNewButtonVisibility(if (hasNew) View.VISIBLE else View.GONE)
}
