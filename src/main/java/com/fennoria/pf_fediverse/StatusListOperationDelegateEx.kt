/*
 * Extension helpers wrap a Misskey note or a Mastodon status in its list-data type, keyed by a
 * DataId made from the entity's id. Each helper inserts the item into the delegate's list at the
 * given position and returns the inserted object.
 */
package com.fennoria.pf_fediverse

import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.db_api.model.DataId
import com.fennoria.pf_core.StatusListOperationDelegate
import mastodon4j.api.entity.Status
import misskey4j.entity.Note

fun StatusListOperationDelegate.appendMkyNote(position: Int, note: Note): MkyNoteListData {
    logger.dd { "[${note.id}]" }
    // also returns the same instance that was added, so callers can keep working with the inserted
    // row.
    return (MkyNoteListData(DataId(note.id), note)).also {
        add(position, it)
    }
}

fun StatusListOperationDelegate.appendMstStatus(position: Int, status: Status): MstStatusListData {
    logger.dd { "[${status.id}]" }
    return (MstStatusListData(DataId(status.id), status)).also {
        add(position, it)
    }
}
