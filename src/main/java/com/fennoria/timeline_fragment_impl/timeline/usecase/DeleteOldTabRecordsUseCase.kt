/*
 * Schedules a deferred cleanup of a timeline tab's stored records, launched on the fragment's
 * coroutineTarget and run on the IO dispatcher. After a 3-second delay, it aborts if the fragment
 * has lost its activity or lastItemDataId is -1. Otherwise it deletes the tab's records relative
 * to that id, then the user pinned-tweet records. While deleting, TAG is registered in
 * Stats.sRunningTaskSet and removed in a finally block, even if a deletion throws.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.domain.Stats
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class DeleteOldTabRecordsUseCase(private val f: TimelineFragment, private val mTabId: Long) {
    private val logger = f.logger
    fun execute() {
        f.coroutineTarget.launch {
            withContext(Dispatchers.IO) {
                // The activity check comes after the delay, so a fragment closed during those 3000
                // ms skips the deletion.
                delay(3000)
                if (f.activity == null) {
                    logger.dd("abort")
                } else {
                    val lastDataId = f.viewModel.lastItemDataId
                    // -1 means there is no usable last item, so nothing is deleted.
                    if (lastDataId != -1L) {
                        logger.dd("last data[$lastDataId]")
                        // mark the task as running while deleting
                        Stats.sRunningTaskSet.add(TAG)
                        try {
                            doDelete(lastDataId)
                        } finally {
                            Stats.sRunningTaskSet.remove(TAG)
                        }
                    } else {
                        logger.ee("no data or invalid id")
                    }
                }
            }
        }
    }

    private fun doDelete(lastDataId: Long) {
        f.run {
            // delete old records in tab
            logger.dd("delete old tab records start")
            // The safe calls make both deletions no-ops when the activity or repository is null,
            // though the done logs still print.
            fennoRiaActivity?.databaseRepository?.deleteOldTabRecords(mTabId, lastDataId)
            logger.dd("delete old tab records done")

            logger.dd("delete user pinned tweet records start")
            fennoRiaActivity?.databaseRepository?.deleteOldUserPinnedTweetRecords(null)
            logger.dd("delete user pinned tweet records done")
        }
    }

    companion object {
        /**
         * Used as the entry key in Stats.sRunningTaskSet while deletion runs.
         */
        private const val TAG = "DeleteOldTabRecordsTask"
    }
}
