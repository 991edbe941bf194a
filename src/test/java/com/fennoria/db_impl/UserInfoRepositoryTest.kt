/*
 * Checks that user info written by the repository can be read through the data store. The
 * repository saves the authors of parsed statuses, and a separate data store instance over the
 * same context reads them back. The second test drops the table under both and expects each to
 * work on an empty, recreated table instead of failing.
 */
package com.fennoria.db_impl

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import jp.quasatro.util.MyLogger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import twitter4j.TwitterObjectFactory

@RunWith(RobolectricTestRunner::class)
class UserInfoRepositoryTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val logger = MyLogger("")

    @Test
    fun authorsOfStatusesAreSavedOnceAndFoundByScreenName() {
        val retweet = TwitterObjectFactory.createStatus(
            """{"id":2,"text":"RT","created_at":"Wed Aug 27 13:08:45 +0000 2008",${user(10, "alice")},""" +
                """"retweeted_status":{"id":1,"text":"hi","created_at":"Wed Aug 27 13:08:45 +0000 2008",${user(20, "bob")}}}"""
        )
        val own = TwitterObjectFactory.createStatus("""{"id":3,"text":"me","created_at":"Wed Aug 27 13:08:45 +0000 2008",${user(10, "alice")}}""")

        // The retweet carries alice and, nested, bob, and the own status repeats alice. That is
        // three authors in but two distinct users, which both the returned count and the stored
        // row count show.
        assertEquals(2, UserInfoRepositoryImpl(context, logger).saveUserInfoInStatuses(listOf(retweet, own)))

        val userInfoDataStore = UserInfoDataStoreImpl(context, logger)
        assertEquals(2, userInfoDataStore.getUserInfoCount())
        // Of the two saved users, only bob matches "bo", well under the limit of 10.
        assertEquals(listOf("bob"), userInfoDataStore.getUserInfoList("bo", 10).map { it.screenName.rawValue })
    }

    @Test
    fun aMissingUserInfoTableIsCreatedAgain() {
        // The table is dropped through the shared writable database, so both counts below start
        // with no table and must come back as 0.
        MyDatabaseUtil.getWritableDatabaseWithRetry(context, logger)!!.execSQL("DROP TABLE user_info")

        assertEquals(0, UserInfoRepositoryImpl(context, logger).getNotDeletedUserInfoCount(1000L))
        assertEquals(0, UserInfoDataStoreImpl(context, logger).getUserInfoCount())
    }

    private fun user(id: Long, screenName: String) =
        """"user":{"id":$id,"screen_name":"$screenName","name":"$screenName","profile_image_url_https":"https://pbs.twimg.com/profile_images/1/${screenName}_normal.png"}"""
}
