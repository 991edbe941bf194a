/*
 * One entry of the event log the app keeps for the user: periodic update results and post
 * results, per account. level follows from the type when an entry is created.
 */
package com.fennoria.domain

import java.util.concurrent.atomic.AtomicLong

data class EventLog(
    val id: Long,
    val level: Level,
    val accountId: AccountId,
    val type: EventType,
    val message: String,
    val count: Int,
    val url: String,
    val createdAt: Long,
    val elapsedTime: Long,
) {
    enum class Level(val rawValue: Int) {
        Debug(0),
        Info(1),
        Warn(2),
        Error(3),
        ;

        companion object {
            fun fromInt(rawValue: Int): Level = entries.firstOrNull { it.rawValue == rawValue } ?: Info
        }
    }

    enum class EventType(val rawValue: Int, val level: Level) {
        Unknown(0, Level.Warn),
        NewTweets(1, Level.Info),
        NoNewTweets(2, Level.Debug),
        NewTweetsFailed(3, Level.Error),
        NewReply(4, Level.Info),
        NoNewReply(5, Level.Debug),
        NewMessage(6, Level.Info),
        NoNewMessage(7, Level.Debug),
        TweetComposeSuccess(8, Level.Info),
        TweetComposeFailed(9, Level.Error),
        NewTootsOrNotes(10, Level.Info),
        NoNewTootsOrNotes(11, Level.Debug),
        NewTootsOrNotesFailed(12, Level.Error),
        TootComposeSuccess(13, Level.Info),
        TootComposeFailed(14, Level.Error),
        NoteComposeSuccess(15, Level.Info),
        NoteComposeFailed(16, Level.Error),
        NewBsPosts(17, Level.Info),
        NoNewBsPosts(18, Level.Debug),
        NewBsPostsFailed(19, Level.Error),
        BsPostComposeSuccess(20, Level.Info),
        BsPostComposeFailed(21, Level.Error),
        ;

        companion object {
            fun fromInt(rawValue: Int): EventType = entries.firstOrNull { it.rawValue == rawValue } ?: Unknown
        }
    }

    companion object {
        private val lastId = AtomicLong(0)

        /**
         * A new entry stamped now. Ids follow the clock but never repeat, so two entries made in the
         * same millisecond both stay.
         */
        fun create(
            accountId: AccountId,
            type: EventType,
            message: String,
            messageCount: Int,
            target: String,
            periodicJobExecutionTimeMSec: Long,
        ): EventLog {
            val now = System.currentTimeMillis()
            val id = lastId.updateAndGet { last -> maxOf(last + 1, now) }
            return EventLog(
                id = id,
                level = type.level,
                accountId = accountId,
                type = type,
                message = message,
                count = messageCount,
                url = target,
                createdAt = now,
                elapsedTime = periodicJobExecutionTimeMSec,
            )
        }
    }
}
