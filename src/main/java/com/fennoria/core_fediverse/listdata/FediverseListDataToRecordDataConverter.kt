/*
 * Turns a tab's list rows into records to save. convert chooses the row type from the list data's
 * type, casts the row to its concrete class for its record data, and passes tabid and rownum
 * through unchanged. Misskey rows get their table key from misskeyLongDid.
 */
package com.fennoria.core_fediverse.listdata

import com.fennoria.db_api.TabRecordToSave
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyFavoriteListData
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.listdata.MkyNotificationListData
import com.fennoria.db_api.listdata.MkyPagerListData
import com.fennoria.db_api.listdata.MkyUserReactionListData
import com.fennoria.domain.RowType
import com.fennoria.domain.TabId
import com.fennoria.shared_core.MisskeyIdConverter
import jp.quasatro.util.MyLogger

object FediverseListDataToRecordDataConverter {

    /**
     * The logger is created lazily, on the first Misskey row converted, and is then shared by
     * every later conversion.
     */
    private val logger by lazy { MyLogger("[FediverseListDataToRecordDataConverter]") }

    /**
     * The Misskey rows and the Mastodon pager, whose record data carries what the row needs to be
     * rebuilt (the Misskey id, the pager range). Misskey rows are keyed in the table by the long
     * form of their Misskey id; the original id stays in the record data. Other types yield null.
     */
    fun convert(listData: ListData, tabid: TabId, rownum: Long): TabRecordToSave? {
        // rownum is stored as given, so the caller decides the order in which the rows come back.
        return when (listData.type) {
            // The Mastodon pager keeps its own didForTableKey as its key, without going through
            // the id converter.
            ListData.Type.MST_PAGER -> {
                val recordData = listData.castAs(MstPagerListData::class.java).getRecordData()
                TabRecordToSave(tabid, RowType.MST_PAGER, listData.didForTableKey, recordData, rownum)
            }
            // Each castAs relies on the type tag matching the row's class; the Misskey branches
            // below follow the same pattern.
            ListData.Type.MKY_NOTE -> {
                val recordData = listData.castAs(MkyNoteListData::class.java).recordData
                TabRecordToSave(tabid, RowType.MKY_NOTE, misskeyLongDid(listData), recordData, rownum)
            }
            ListData.Type.MKY_FAVORITE -> {
                val recordData = listData.castAs(MkyFavoriteListData::class.java).recordData
                TabRecordToSave(tabid, RowType.MKY_FAVORITE, misskeyLongDid(listData), recordData, rownum)
            }
            ListData.Type.MKY_NOTIFICATION -> {
                val recordData = listData.castAs(MkyNotificationListData::class.java).recordData
                TabRecordToSave(tabid, RowType.MKY_NOTIFICATION, misskeyLongDid(listData), recordData, rownum)
            }
            ListData.Type.MKY_USER_REACTION -> {
                val recordData = listData.castAs(MkyUserReactionListData::class.java).getRecordData()
                TabRecordToSave(tabid, RowType.MKY_USER_REACTION, misskeyLongDid(listData), recordData, rownum)
            }
            ListData.Type.MKY_PAGER -> {
                val recordData = listData.castAs(MkyPagerListData::class.java).getRecordData()
                TabRecordToSave(tabid, RowType.MKY_PAGER, misskeyLongDid(listData), recordData, rownum)
            }
            else -> null
        }
    }

    /**
     * The Long is written as decimal text so that it can serve as the table key.
     */
    private fun misskeyLongDid(listData: ListData): String {
        // A new converter is made on each call, sharing the object's one logger, and its input is
        // listData.id.
        return MisskeyIdConverter(logger).misskeyIdToLongId(listData.id).toString()
    }
}
