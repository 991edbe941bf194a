/*
 * Fills the mute-status cache and the link-complement retry map in AppCache, then checks that
 * clearAllCache empties both and that complemented media for the same id are gone.
 */
package com.fennoria.core

import com.fennoria.domain.MuteCheckResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppCacheTest {

    @Test
    fun clearAllCacheForgetsMuteDecisionsAndRetries() {
        AppCache.sMuteStatusIdCache.put("123", MuteCheckResult.Word)
        AppCache.sLinkComplementRetryInfoMap["https://example.com/"] = AppCache.RetryInfo(1, AppCache.RetryInfo.Status.RETRY)
        assertEquals(MuteCheckResult.Word, AppCache.sMuteStatusIdCache["123"])

        AppCache.clearAllCache()

        assertNull(AppCache.sMuteStatusIdCache["123"])
        assertNull(AppCache.sLinkComplementRetryInfoMap["https://example.com/"])
        // The id 123 matches the "123" mute entry put in above.
        assertNull(AppCache.getComplementedMedias(123L))
    }
}
