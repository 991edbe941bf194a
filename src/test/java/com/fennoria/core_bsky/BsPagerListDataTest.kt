/*
 * Round-trips a BsPager through BlueskyListDataToRecordDataConverter and
 * BsPagerListData.loadRecordData, checking what survives and how the pager's type is guessed.
 */
package com.fennoria.core_bsky

import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.RowType
import com.fennoria.domain.TabId
import com.fennoria.domain_bsky.BsPager
import com.fennoria.shared_core.util.PagerType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BsPagerListDataTest {

    private fun saveAndLoad(pager: BsPager): BsPagerListData? {
        // Converts the pager to the form saved for a tab row, then puts only its recordData into a
        // TabRecord with rid 42, the way loading receives it.
        val toSave = BlueskyListDataToRecordDataConverter.convert(BsPagerListData(pager), TabId(7L), 100L)!!
        assertEquals(RowType.BS_PAGER, toSave.rowType)
        val record = TabRecord().apply {
            rid = 42L
            data = toSave.recordData
        }
        return BsPagerListData.loadRecordData(record)
    }

    @Test
    fun cursorPagerIsStoredAndReadBack() {
        val loaded = saveAndLoad(BsPager(30, "cursor-abc"))!!

        assertEquals(BsPager(30, "cursor-abc"), loaded.pager)
        assertEquals("cursor-abc", loaded.id)
        // The record id comes from the TabRecord's rid, not from the pager.
        assertEquals(42L, loaded.recordId)
        // a cursor means an older page (or a gap) is to be fetched
        assertEquals(PagerType.PreviousOrGap, loaded.pager.guessPagerType)
    }

    @Test
    fun pagerWithoutCursorReadsBackAsTheFirstPage() {
        val loaded = saveAndLoad(BsPager())!!

        // BsPager() has no cursor and a default limit of 50, and the row id then reads -1.
        assertNull(loaded.pager.cursor)
        assertEquals(50, loaded.pager.limit)
        assertEquals("-1", loaded.id)
        assertEquals(PagerType.InitialOrFollowing, loaded.pager.guessPagerType)
        // Data that is not JSON gives null instead of throwing.
        assertNull(BsPagerListData.loadRecordData(TabRecord().apply { data = "not json" }))
    }
}
