/*
 * Checks how Fediverse list rows turn into tab records and back. It covers a Mastodon pager row's
 * id and its round trip through FediverseListDataToRecordDataConverter and
 * MstPagerListData.loadRecordData, the numeric did a Misskey note row is stored under, and where
 * MstStatusListData finds its status. The last test registers a RawDataRepository in Koin, so
 * tearDown stops Koin after each test and the next test can start it again.
 */
package com.fennoria.core_fediverse.listdata

import android.app.Application
import org.robolectric.annotation.Config
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.RowType
import com.fennoria.domain.TabId
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.domain_fediverse.MstPager
import mastodon4j.api.Range
import mastodon4j.api.entity.Status
import misskey4j.entity.Note
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FediverseListDataTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun pagerRowIsSavedAndReadBackFromItsTabRecord() {
        val pager = MstPagerListData(MstPager(Range(maxId = 1000L, sinceId = "900", limit = 40)))
        // placed just below the status its maxId names
        assertEquals("999", pager.id)

        val record = FediverseListDataToRecordDataConverter.convert(pager, TabId(3), 7L)!!
        assertEquals(RowType.MST_PAGER, record.rowType)
        assertEquals("999", record.did)

        // Only rid, rowType and data are set, so recordId comes from rid and the range comes from
        // the JSON in data.
        val loaded = MstPagerListData.loadRecordData(TabRecord().apply {
            rid = 12L
            rowType = record.rowType
            data = record.recordData
        })!!
        assertEquals(12L, loaded.recordId)
        assertEquals(1000L, loaded.pager.range.maxId)
        assertEquals("900", loaded.pager.range.sinceId)
        assertEquals(40, loaded.pager.range.limit)
        // minId was never set, so it must come back null rather than as a default.
        assertNull(loaded.pager.range.minId)

        // the newest page has no maxId
        assertEquals("-1", MstPagerListData(MstPager(Range(sinceId = "5"))).id)
        // Data that is not JSON gives null rather than an exception.
        assertNull(MstPagerListData.loadRecordData(TabRecord().apply { data = "not json" }))
    }

    @Test
    fun misskeyRowsAreKeyedByTheLongFormOfTheirId() {
        // an aid (10 chars) is base 36
        val note = MkyNoteListData(DataId("9a1b2c3d4e"), Note().apply { id = "9a1b2c3d4e" })
        // The did is the aid read as a base-36 number and printed in decimal, while
        // parseDidFromRecordData gives back the original string.
        val record = FediverseListDataToRecordDataConverter.convert(note, TabId(3), 0L)!!
        assertEquals(RowType.MKY_NOTE, record.rowType)
        assertEquals("9a1b2c3d4e".toLong(36).toString(), record.did)
        assertEquals("9a1b2c3d4e", MkyNoteListData.parseDidFromRecordData(TabRecord().apply { data = record.recordData })!!.did)
    }

    @Test
    fun statusComesFromTheCacheOrElseFromTheRawDataStore() {
        val stored = Status(id = "77")
        // The proxy fails its check on any call other than loadMstStatus, so the test also shows
        // that only this method is used; only id 77 is found.
        val rawDataRepository = Proxy.newProxyInstance(
            RawDataRepository::class.java.classLoader, arrayOf(RawDataRepository::class.java)
        ) { _, method, args ->
            check(method.name == "loadMstStatus")
            if (args[0] == "77") stored else null
        } as RawDataRepository
        // The factory returns the same captured proxy every time it is resolved.
        startKoin { modules(module { factory { rawDataRepository } }) }

        val fetched = Status(id = "76")
        // A status passed in directly is returned as it is, with no lookup.
        assertSame(fetched, MstStatusListData(fetched).status)

        // Removing 77 from the shared cache makes the next read go to the repository, whatever an
        // earlier test left in the cache.
        FediverseDBCache.sMstStatusCache.remove("77")
        assertSame(stored, MstStatusListData(DataId("77"), null).status)
        // 78 is neither cached nor known to the proxy, so status is null.
        assertNull(MstStatusListData(DataId("78"), null).status)
    }
}
