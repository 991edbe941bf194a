/*
 * Builds debug dialogs for a timeline fragment's tweet or direct message and runs the chosen
 * action. Each dialog keeps a list of labels and a parallel list of Runnables, so the tapped index
 * picks the handler at the same position. Dump actions pass an id and dump type to
 * JsonDumpForDebugTask, optionally with a mail message. The record-delete path edits the
 * fragment's shared mStatusList, mLoadedIdSet and mLastLoadedTime, refreshes the adapter, clears
 * ImageCache and schedules image-file deletion three seconds later on the fragment's handler.
 */
package com.fennoria.timeline_fragment.timeline.presenter

import com.fennoria.common.ImageCache
import com.fennoria.shared_core.util.TPImageUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.timeline.TimelineFragment
import com.fennoria.timeline_fragment.timeline.usecase.JsonDumpForDebugTask
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import jp.quasatro.util.StorageUtil
import jp.quasatro.util.TkUtil
import twitter4j.DirectMessage
import twitter4j.Status

/**
 * Holds only the fragment reference; every list, repository and handler it touches belongs to f.
 */
class ShowTweetDebugMenuPresenter(private val f: TimelineFragment) {

    /**
     * Removes the first entry whose id equals the status id from the list, the loaded-id set and
     * the tab table. It does nothing at all if the fragment has no activity.
     */
    private fun deleteDataRecordForDebug(status: Status) {
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        // from list
        var index = 0
        // Iterating a copy lets removeAt change mStatusList without disturbing the loop. index
        // matches positions in the copy up to the match, and break stops the loop right after the
        // removal.
        for (data in f.mStatusList.toList()) {
            if (data.id == status.id) {
                f.mStatusList.removeAt(index)
                f.mLoadedIdSet.remove(status.id)

                // DB delete
                val recordId = data.recordId
                // A recordId of -1 skips the tab-table delete, while the list and id-set removals
                // above still happen.
                if (recordId != -1L) {
                    fennoRiaActivity.tabRepository.deleteTabRecord(recordId)
                }
                MyLog.d("deleteDataRecordForDebug: deleted")
                break
            }

            index++
        }

        // update timestamp
        val latestData = f.mStatusList.firstOrNull()
        // The first entry's createdAt becomes mLastLoadedTime. An empty list or an entry without a
        // status leaves it unchanged.
        latestData?.castAs(StatusListData::class.java)?.status?.let {
            f.mLastLoadedTime = it.createdAt.time
            // Integer division floors each step: 150000 ms gives 150 s, then 2 min.
            val elapsedMin = (System.currentTimeMillis() - f.mLastLoadedTime) / 1000 / 60
            MyLog.d("deleteDataRecordForDebug: mLastLoadedTime updated (elapsed:${elapsedMin}min)")
        }

        // Refresh
        f.mAdapter?.notifyDataSetChanged()
        ImageCache.clear() // キャッシュ破棄

        // パージ対象の画像キャッシュを削除
        f.mHandler.postDelayed({
            // Runs after the delay, so it scans mStatusList as it stands three seconds after the
            // removal.
            deleteLocalImageFilesOnThisTabForDebug()
        }, 3000)
    }

    // このタブで使用する画像ファイルをすべて消す
    private fun deleteLocalImageFilesOnThisTabForDebug() {
        // Does nothing when the app image cache directory is unavailable. For each STATUS entry,
        // each media URL that resolves to an actual URL yields a filename prefix. Every file the
        // regex filter built from that prefix plus ".+" returns is deleted.
        StorageUtil.getInternalStorageAppImageCacheDirectoryAsFile(f.activity)?.let { appDir ->
            f.mStatusList.forEach {
                if (it.type == ListData.Type.STATUS) {
                    val status = it.castAs(StatusListData::class.java).status

                    f.mediaUrlDispatcher.getMediaUrls(status).forEach { mediaUrl ->
                        val actualMediaUrl = f.mediaUrlDispatcher.getActualMediaUrl(mediaUrl.url, false)
                        if (actualMediaUrl != null) {
                            val prefix = TPImageUtil.makeLocalImageCacheFilenameWithoutSizePrefix(actualMediaUrl)
                            MyLog.d("deleteDataRecordForDebug: image file searching... [${prefix}][${actualMediaUrl}]")

                            val list = appDir.listFiles(TkUtil.getFileRegexFilter("$prefix.+"))
                            if (list != null && list.isNotEmpty()) {
                                list.forEach { file ->
                                    file.delete()
                                    MyLog.d("deleteDataRecordForDebug: image file deleted[${file.name}]")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun dumpJsonForDebug(targetId: Long, type: JsonDumpForDebugTask.Type, sendMail: Boolean, message: String) {
        // Only builds and starts the task with the fragment's rawDataRepository; the dump and any
        // mail happen inside the task.
        JsonDumpForDebugTask(f, targetId, type, sendMail, message, rawDataRepository = f.rawDataRepository).parallelExecute()
    }

    fun showDebugMenu(data: Status) {
        val builder = MyAlertDialog.Builder(f.activity)
        builder.setTitle("Debug")
        // Texts and handlers must be appended in pairs so their positions stay aligned.
        val itemTexts = ArrayList<CharSequence>()
        val itemHandlers = ArrayList<Runnable>()

        // JSON
        itemTexts.add("JSONダンプ(tweet)")
        itemHandlers.add(Runnable { dumpJsonForDebug(data.id, JsonDumpForDebugTask.Type.Tweet, false, "") })
        itemTexts.add("JSONダンプ(tweet)+デバッグメール送信")
        itemHandlers.add(Runnable {
            dumpJsonForDebug(
                targetId = data.id,
                type = JsonDumpForDebugTask.Type.Tweet,
                sendMail = true,
                message = "json data, id[${data.id}], user[${data.user.screenName}]"
            )
        })
        // The profile item is added only when the status has a user, so the delete item lands at
        // index 3 or 2.
        data.user?.let { user ->
            itemTexts.add("JSONダンプ(profile) @${user.screenName}")
            itemHandlers.add(Runnable { dumpJsonForDebug(targetId = user.id, type = JsonDumpForDebugTask.Type.Profile, sendMail = false, message = "") })
        }

        itemTexts.add("物理レコード削除")
        itemHandlers.add(Runnable { deleteDataRecordForDebug(data) })

        // An index past the handler list is ignored instead of throwing.
        builder.setItems(itemTexts.toTypedArray()) { _, which ->
            if (which < itemHandlers.size) {
                itemHandlers[which].run()
            }
        }
        builder.setPositiveButton(R.string.common_ok, null)
        builder.create().show()
    }

    /**
     * Same dialog pattern as showDebugMenu, offering only the two DM_EVENT dumps keyed by the
     * message id.
     */
    fun showDebugMenuForDM(dm: DirectMessage) {
        val builder = MyAlertDialog.Builder(f.activity)
        builder.setTitle("Debug")
        val itemTexts = ArrayList<CharSequence>()
        val itemHandlers = ArrayList<Runnable>()

        // JSON
        itemTexts.add("JSONダンプ")
        itemHandlers.add(Runnable { dumpJsonForDebug(dm.id, JsonDumpForDebugTask.Type.DM_EVENT, false, "") })
        itemTexts.add("JSONダンプ+デバッグメール送信")
        itemHandlers.add(Runnable {
            dumpJsonForDebug(
                targetId = dm.id,
                type = JsonDumpForDebugTask.Type.DM_EVENT,
                sendMail = true,
                message = "json data, id[${dm.id}], from[${dm.senderId}] to[${dm.recipientId}]"
            )
        })

        builder.setItems(itemTexts.toTypedArray()) { _, which ->
            if (which < itemHandlers.size) {
                itemHandlers[which].run()
            }
        }
        builder.setPositiveButton(R.string.common_ok, null)
        builder.create().show()
    }
}
