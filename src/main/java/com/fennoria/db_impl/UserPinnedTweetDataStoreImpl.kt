package com.fennoria.db_impl

import android.content.Context
import android.database.SQLException
import com.fennoria.db_api.UserPinnedTweetDataStore
import com.fennoria.domain.ScreenName
import com.fennoria.domain.UserPinnedTweet
import jp.quasatro.util.MyLogger

/**
 * The user_pinned_tweet table: one row per screen name. closed holds the expired flag, created_at
 * the time the pinned tweet id was updated and updated_at the time it was last checked, which is
 * also what the 15-day purge in DatabaseRepositoryImpl looks at.
 */
class UserPinnedTweetDataStoreImpl(private val context: Context, private val logger: MyLogger) : UserPinnedTweetDataStore {

    override fun load(screenName: ScreenName): UserPinnedTweet? {
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            db.rawQuery(
                "SELECT user_id, pinned_tweet_id, closed, created_at, updated_at FROM user_pinned_tweet WHERE screen_name=?",
                arrayOf(screenName.rawValue)
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    UserPinnedTweet(
                        screenName = screenName,
                        userId = cursor.getLong(0),
                        pinnedTweetId = cursor.getLong(1),
                        isExpired = cursor.getInt(2).bool(),
                        updatedAt = cursor.getLong(3),
                        checkedAt = cursor.getLong(4)
                    )
                } else {
                    null
                }
            }
        }
    }

    /**
     * Replaces the row of the same screen name. Errors are only logged.
     */
    override fun save(userPinnedTweet: UserPinnedTweet) {
        logger.dd { "save[${userPinnedTweet.screenName}][${userPinnedTweet.pinnedTweetId}]" }
        MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            try {
                db.execSQL(
                    "INSERT OR REPLACE INTO user_pinned_tweet(screen_name, user_id, pinned_tweet_id, closed, created_at, updated_at) VALUES(?, ?, ?, ?, ?, ?)",
                    arrayOf<Any>(
                        userPinnedTweet.screenName.rawValue,
                        userPinnedTweet.userId,
                        userPinnedTweet.pinnedTweetId,
                        userPinnedTweet.isExpired.toInt(),
                        userPinnedTweet.updatedAt,
                        userPinnedTweet.checkedAt
                    )
                )
            } catch (e: SQLException) {
                logger.e(e)
            }
        }
    }
}
