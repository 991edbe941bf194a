/*
 * Checks that saving a reply with AppCacheTwitter.saveTweetStatuses pulls the statuses it answers
 * from the raw-data database into TwitterDBCache.sStatusCache. Statuses 1 and 2 are stored, with 2
 * replying to 1, and the cache is emptied. Status 3, replying to 2, is then saved, and both
 * ancestors must end up cached.
 */
package com.fennoria.core_tw

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fennoria.db_api.StatusDumpInfo
import com.fennoria.db_impl.RawDataRepositoryImpl
import com.fennoria.db_impl.openFreshDatabases
import com.fennoria.domain_tw.TwitterDBCache
import com.fennoria.timeline_repository.RepositoryTestApplication
import jp.quasatro.util.MyLogger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import twitter4j.TwitterObjectFactory

@RunWith(RobolectricTestRunner::class)
@Config(application = RepositoryTestApplication::class)
class AppCacheTwitterTest {

    /**
     * Builds a minimal tweet JSON; an in_reply_to_status_id of -1 marks the status at the root of
     * the chain.
     */
    private fun statusJson(id: Long, inReplyTo: Long) =
        """{"id":$id,"text":"t$id","created_at":"Wed Aug 27 13:08:45 +0000 2008","in_reply_to_status_id":$inReplyTo,""" +
            """"user":{"id":10,"screen_name":"alice","name":"Alice"}}"""

    @Test
    fun aReplysAncestorsStoredOnlyInTheDatabaseAreCached() {
        // Drops the helpers an earlier test left open, so this test writes to its own databases.
        openFreshDatabases()
        RawDataRepositoryImpl(ApplicationProvider.getApplicationContext<Context>(), MyLogger(""))
            .saveStatuses(arrayListOf(StatusDumpInfo(1L, statusJson(1L, -1)), StatusDumpInfo(2L, statusJson(2L, 1L))))
        // Emptying the cache means the ancestors can only come from the database.
        TwitterDBCache.sStatusCache.evictAll()

        AppCacheTwitter.saveTweetStatuses(TwitterObjectFactory.createStatus(statusJson(3L, 2L)))

        assertEquals("t2", TwitterDBCache.sStatusCache.get(2L)?.text)
        assertEquals("t1", TwitterDBCache.sStatusCache.get(1L)?.text)
    }
}
