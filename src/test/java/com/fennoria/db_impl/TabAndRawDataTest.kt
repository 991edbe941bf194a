/*
 * Tests the tab store and the raw-data repository on fresh databases. Replacing a tab's records
 * drops raw data that no tab refers to, both in the SQLite store and with DBConfig switched to
 * Realm. Stored statuses read back, while broken JSON reads as absent. setUp reopens the databases
 * before each test, and tests that switch DBConfig.rawDataStoreType restore SQLite in a finally
 * block because that setting is global.
 */
package com.fennoria.db_impl

import android.content.Context
import androidx.collection.LruCache
import androidx.test.core.app.ApplicationProvider
import com.fennoria.db_api.DBConfig
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.RawDataStoreType
import com.fennoria.db_api.StatusDumpInfo
import com.fennoria.db_api.listdata.MstConversationListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.domain.TabKey
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabAndRawDataTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val logger = MyLogger("")
    private val rawDataRepository = RawDataRepositoryImpl(context, logger)

    @Before
    fun setUp() = openFreshDatabases()

    @Test
    fun replacingATabKeepsItsNewRecordsAndDropsRawDataNoTabUses() {
        storeConversationsThenKeepOnly102()

        val account = AccountIdWIN.of("1", "mastodon.example")
        val tabKey = TabKey("mst_conversations")
        val tabDataStore = TabDataStoreImpl(context, logger)
        // The tab exists after the replace, so getTabId returns a non-null id.
        val tabId = tabDataStore.getTabId(account, tabKey)!!
        // A limit of 10 is more than the row count, so the single remaining did, 102, is the whole
        // list.
        assertEquals(listOf("102"), tabDataStore.getTabRecordListOrderByInsertedOrder(tabId, 10).map { it.did.did })
        // 101 is in no tab after the second replace, so its raw JSON has been deleted.
        assertNull(rawDataRepository.loadJsonOf("101", RowType.MST_CONVERSATION))
        assertEquals("""{"id":"102"}""", rawDataRepository.loadJsonOf("102", RowType.MST_CONVERSATION))
        // a tab that was never stored counts -1, apart from an empty one
        assertEquals(-1, tabDataStore.getTabRecordCount(account, TabKey("mst_unknown")))
    }

    @Test
    fun replacingATabDropsTheRealmCopiesOfRecordsNoTabUses() {
        // Global setting; the finally block puts SQLite back even if an assertion fails.
        DBConfig.rawDataStoreType = RawDataStoreType.Realm
        try {
            storeConversationsThenKeepOnly102()

            assertNull(rawDataRepository.loadJsonOf("101", RowType.MST_CONVERSATION))
            assertEquals("""{"id":"102"}""", rawDataRepository.loadJsonOf("102", RowType.MST_CONVERSATION))
        } finally {
            DBConfig.rawDataStoreType = RawDataStoreType.SQLite
        }
    }

    @Test
    fun storedStatusesParseBackAndUnparsableJsonReadsAsNotFound() {
        // Status 2 is stored as text that cannot be parsed.
        rawDataRepository.saveStatuses(arrayListOf(StatusDumpInfo(1L, statusJson(1L, "hello")), StatusDumpInfo(2L, "{broken")))

        assertEquals("hello", rawDataRepository.loadStatus(1L)!!.text)
        // Both the broken JSON and an id never stored give null.
        assertNull(rawDataRepository.loadStatus(2L))
        assertNull(rawDataRepository.loadStatus(3L))
    }

    @Test
    fun anUnparsableStatusInTheRealmStoreDoesNotStopTheOthersLoading() {
        DBConfig.rawDataStoreType = RawDataStoreType.Realm
        try {
            rawDataRepository.saveStatuses(arrayListOf(StatusDumpInfo(1L, statusJson(1L, "hello")), StatusDumpInfo(2L, "{broken")))

            // Status 2, which cannot be parsed, comes first in the list, yet the status returned
            // is 1.
            val loaded = rawDataRepository.loadStatuses(1L, arrayListOf(2L, 1L), LruCache(10))
            assertEquals("hello", loaded!!.text)
        } finally {
            DBConfig.rawDataStoreType = RawDataStoreType.SQLite
        }
    }

    /**
     * Stores the raw data of conversations 101 and 102, puts both in a tab, then replaces the tab
     * with 102 alone.
     */
    private fun storeConversationsThenKeepOnly102() {
        // The raw JSON is saved under each conversation's id before the tab refers to them.
        rawDataRepository.saveJsonDumpDataListByString(
            listOf(JsonDumpDataByString("101", """{"id":"101"}"""), JsonDumpDataByString("102", """{"id":"102"}""")),
            RowType.MST_CONVERSATION
        )
        val account = AccountIdWIN.of("1", "mastodon.example")
        val tabKey = TabKey("mst_conversations")
        val databaseRepository = DatabaseRepositoryImpl(context, logger)

        runBlocking {
            // The first replace puts 101 and 102 in the tab; the second keeps only 102, so 101's
            // raw data loses its last reference.
            databaseRepository.replaceTabRecordsAndDeleteUnusedRecords(account, tabKey, listOf(conversation("101"), conversation("102")), true)
            databaseRepository.replaceTabRecordsAndDeleteUnusedRecords(account, tabKey, listOf(conversation("102")), true)
        }
    }

    /**
     * The conversation object is null, so only the id reaches the tab record.
     */
    private fun conversation(id: String) = MstConversationListData(DataId(id), null)

    /**
     * Gives a status JSON with the given id and text, which loadStatus parses back.
     */
    private fun statusJson(id: Long, text: String) =
        """{"id":$id,"text":"$text","created_at":"Wed Aug 27 13:08:45 +0000 2008",""" +
            """"user":{"id":10,"screen_name":"alice","name":"Alice","profile_image_url_https":"https://pbs.twimg.com/profile_images/1/a_normal.png"}}"""
}
