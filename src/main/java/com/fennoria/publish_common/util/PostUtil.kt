/*
 * Rebuilds the attached-media list of a saved draft. It finds the draft by key and reads up to
 * four filename slots, each paired with its description entry.
 */
package com.fennoria.publish_common.util

import com.fennoria.publish_common.draft.Drafts
import com.fennoria.publish_common.model.AttachedMedia
import jp.quasatro.util.MyLogger

object PostUtil {

    // 添付ファイルの復元
    fun restoreAttachedFilesFromDraft(
        draftKey: Long,
        drafts: Drafts,
        logger: MyLogger
    ): ArrayList<AttachedMedia> {
        val list = arrayListOf<AttachedMedia>()

        // When no draft has this key, the empty list is returned.
        drafts.findIndexed { it.draftKey == draftKey }?.let { (draft, _) ->
            // 添付ファイル
            arrayOf(
                "attached_filename1",
                "attached_filename2",
                "attached_filename3",
                "attached_filename4"
            ).forEach {
                // Empty slots are skipped rather than kept as gaps, so a draft with only slots 1
                // and 3 filled yields a list of two entries.
                draft.getString(it)?.let { path ->
                    list.add(
                        AttachedMedia(path).apply {
                            // The description key is the slot name plus "_description", for
                            // example "attached_filename2_description", and may be absent.
                            description = draft.getString("${it}_description")
                        }
                    )
                }
            }
            logger.dd { "attached files: ${list.size}" }
        }
        logger.dd { "no attached files" }

        return list
    }
}
