/*
 * Fills a TwBlocksTweetIdsRepository two ids past MAX_COUNT and checks that the store keeps only
 * the newest ids.
 */
package com.fennoria.core.repository

import com.fennoria.domain.AccountId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TwBlocksTweetIdsRepositoryTest {

    @Test
    fun addingPastTheLimitDropsTheOldestIds() {
        val repository = TwBlocksTweetIdsRepository(AccountId("10"))
        // Ids are added in rising order from 1 to MAX_COUNT + 2, so ids 1 and 2 are the oldest.
        for (id in 1L..TwBlocksTweetIdsRepository.MAX_COUNT + 2) {
            repository.add(id)
        }

        // The count stays capped at MAX_COUNT, with ids 1 and 2 evicted while 3 and the last id
        // remain.
        assertEquals(TwBlocksTweetIdsRepository.MAX_COUNT, repository.getCount())
        assertFalse(repository.store.contains(1L))
        assertFalse(repository.store.contains(2L))
        assertTrue(repository.store.contains(3L))
        assertTrue(repository.store.contains(TwBlocksTweetIdsRepository.MAX_COUNT + 2L))
    }
}
