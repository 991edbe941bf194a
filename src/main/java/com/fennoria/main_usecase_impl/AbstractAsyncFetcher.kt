package com.fennoria.main_usecase_impl

import android.app.Activity
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Collects reserved items and fetches them in batches of at most capacity on the main screen's
 * lifecycle: a reserve starts the fetch loop when none runs, the loop waits DELAY_MS so that
 * reserves arriving together go into one batch, and runs while items are left. While a batch is
 * fetched, "<tag>.loading" is in Stats.sRunningTaskSet.
 */
abstract class AbstractAsyncFetcher<T>(
    private val tag: String,
    private val capacity: Int,
) {
    protected val logger = MyLogger("[$tag] ")

    /**
     * Items waiting to be fetched, in reserve order; an item reserved again while it waits is
     * kept once.
     */
    protected val ids = LinkedHashSet<T>()

    private var job: Job? = null

    /**
     * Fetches one batch; tpi is the main screen the items were reserved from.
     */
    protected abstract suspend fun oneFetcher(tpi: FennoRiaInterface, list: List<T>)

    protected fun reserveIn(activity: Activity, targets: List<T>) {
        val tpi = activity as? FennoRiaInterface
        if (tpi == null) {
            logger.ww("not the main screen: ${activity.javaClass.simpleName}")
            return
        }
        synchronized(ids) {
            ids.addAll(targets)
        }
        logger.dd { "reserved[${targets.size}], waiting[${ids.size}]" }

        if (job?.isActive == true) {
            return
        }
        job = tpi.lifecycleScope.launch {
            while (true) {
                delay(DELAY_MS)
                val list = takeBatch()
                if (list.isEmpty()) {
                    break
                }
                Stats.sRunningTaskSet.add("$tag.loading")
                try {
                    oneFetcher(tpi, list)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logger.ee(e)
                } finally {
                    Stats.sRunningTaskSet.remove("$tag.loading")
                }
            }
        }
    }

    private fun takeBatch(): List<T> = synchronized(ids) {
        val list = ids.take(capacity)
        ids.removeAll(list.toSet())
        list
    }

    companion object {
        const val DELAY_MS = 500L
    }
}
