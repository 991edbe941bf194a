/*
 * Rebuilds the attachment list of a saved draft from its four fixed filename keys.
 */
package com.fennoria.compose.util

import com.fennoria.compose.draft.Draft
import com.fennoria.compose.draft.Drafts
import com.fennoria.compose.model.AttachedMedia

import jp.quasatro.util.MyLogger

object PostUtil {
    /**
     * Draftから添付画像ファイル情報を取り出す.
     */
    fun restoreAttachedFilesFromDraft(draftKey: Long, drafts: Drafts, logger: MyLogger): ArrayList<AttachedMedia> {
        val attachedFiles = arrayListOf<AttachedMedia>()

        // An unknown draftKey yields an empty list, the same as a draft without attachments.
        val indexedDraft = drafts.findIndexed { it.draftKey == draftKey }
        if (indexedDraft != null) {
            val draft = indexedDraft.first
            // Order follows the keys and missing slots are skipped, so files in slots 1 and 3 give
            // a two-item list. Each description is read from the key plus "_description" and may
            // be null.
            for (key in arrayOf("attached_filename1", "attached_filename2", "attached_filename3", "attached_filename4")) {
                val filePath = draft.getString(key)
                if (filePath != null) {
                    attachedFiles.add(AttachedMedia(filePath).also {
                        it.description = draft.getString("${key}_description")
                    })
                }
            }
            logger.dd("attached files: ${attachedFiles.size}")
            return attachedFiles
        }

        logger.dd("no attached files")
        return attachedFiles
    }
}
