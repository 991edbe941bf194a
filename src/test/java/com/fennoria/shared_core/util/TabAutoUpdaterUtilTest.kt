/*
 * Checks that auto-updater fetch results survive conversion to JSON array text and back, and that
 * text which is not a JSON array gives no results. It also checks the short-title rule. The shared
 * result sets every constructor field, so the equality check after the round trip covers all of
 * them.
 */
package com.fennoria.shared_core.util

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.AutoUpdaterFetchResult
import com.fennoria.domain.TabId
import com.fennoria.shared_core.shortTitle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabAutoUpdaterUtilTest {

    private val result = AutoUpdaterFetchResult(
        accountIdWIN = AccountIdWIN.of("42", "mastodon.example"),
        title = "Home timeline of a very long account name\nsecond line",
        tabId = TabId(7),
        insertedCount = 3,
        notifiableTweetsCount = 2,
        rateLimit = "299/300",
        fetchTime = 120L,
        elapsedTime = 400L,
        fetchStartedAt = 1_700_000_000_000L,
    )

    @Test
    fun fetchResultsSurviveTheJsonText() {
        // The list becomes a JSON array, then its text, then is parsed back. Equality compares the
        // data fields.
        val text = TabAutoUpdaterUtil.fetchResultsToJsonArray(listOf(result)).toString()
        assertEquals(listOf(result), TabAutoUpdaterUtil.jsonArrayTextToFetchResults(text))
    }

    @Test
    fun textThatIsNoJsonArrayGivesNoResults() {
        // Broken text gives an empty list rather than an exception.
        assertTrue(TabAutoUpdaterUtil.jsonArrayTextToFetchResults("{broken").isEmpty())
    }

    @Test
    fun shortTitleIsTheFirstLineCutTo20Characters() {
        // Only the first line counts, and it is cut so the whole result is 20 characters: 19 kept
        // ("Home timeline of a ") plus the ellipsis. A title that already fits comes back
        // unchanged, with no ellipsis.
        assertEquals("Home timeline of a …", result.shortTitle)
        assertEquals("Home", result.copy(title = "Home").shortTitle)
    }
}
