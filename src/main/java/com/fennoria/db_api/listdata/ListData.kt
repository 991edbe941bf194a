/*
 * Base class for every row in a tab's list. It pairs a Type tag with a DataId and carries mutable
 * display state, such as read status, indent, selection and pager loading, that is set after
 * construction.
 */
package com.fennoria.db_api.listdata

import com.fennoria.db_api.model.DataId

abstract class ListData(val type: Type, private val did: DataId) {
    enum class ReadStatus {
        Unread,
        Read,
    }

    enum class Type {
        TW_STATUS,
        TW_PAGER,
        TW_TOKEN_PAGER,
        TW_MODERN_PAGER,
        TW_SEARCH_NEXT_QUERY,
        TW_CURSOR,
        TW_PAGE,
        TW_USER,
        TW_RT_USER,
        ONE_STATUS_LOADER,
        DUMMY_SPACER,
        SEARCH_AROUND_TWEETS_PAGER,
        FUNCTION_BUTTON,
        SIMPLE_LABEL,

        TW_TWEET,

        BS_STATUS,
        BS_USER,
        BS_NOTIFICATION,
        BS_FEED,
        BS_PAGER,

        TAI_STATUS,
        TAI_NEWS,
        TAI_PAGER,
        TAI_NOTIFICATION,
        TAI_USER,

        MST_STATUS,
        MST_NOTIFICATION,
        MST_CONVERSATION,
        MST_ANNOUNCEMENT,
        MST_PAGER,
        MST_USER,
        MST_LIST,
        MST_TAG,

        MKY_PAGER,
        MKY_NOTE,
        MKY_FAVORITE,
        MKY_USER_REACTION,
        MKY_NOTIFICATION,
        MKY_USER,
        MKY_ANNOUNCEMENT,
        MKY_LIST,
        ;

        /**
         * This widens isPager by two types, so a function button counts here even though it is not
         * a pager.
         */
        fun isPagerOrFunctionButton(): Boolean {
            return when (this) {
                SEARCH_AROUND_TWEETS_PAGER, FUNCTION_BUTTON -> true
                else -> isPager()
            }
        }

        fun isPager(): Boolean {
            return when (this) {
                TW_PAGER, TW_SEARCH_NEXT_QUERY, TW_CURSOR, TW_PAGE, TW_TOKEN_PAGER, TW_MODERN_PAGER, BS_PAGER, MST_PAGER, MKY_PAGER -> true
                else -> false
            }
        }
    }

    /**
     * Stays at -1 until a record id is assigned.
     */
    var recordId: Long = -1L
    var readStatus = ReadStatus.Unread
    open val didForTableKey: String
        get() = id
    /**
     * A did of "-1" maps straight to -1L without calling asLong, and any other did is converted by
     * asLong.
     */
    open val idAsLong: Long
        get() = if (did.did != "-1") did.asLong()
        else -1L
    open val key: String
        get() = id
    var indentLevel = 0
    var selected = false
    open val pinnedTweet = false

    /**
     * An empty did becomes "-1", so id is never empty. didForTableKey and key default to it unless
     * a subclass overrides them.
     */
    val id: String
        get() = if (did.did != "") did.did else "-1"

    var pagerLoading = false

    /**
     * If this is not an instance of clazz, error throws an IllegalStateException carrying the type
     * name.
     */
    fun <T> castAs(clazz: Class<T>): T {
        if (!clazz.isInstance(this)) {
            error(type.toString())
        }
        return clazz.cast(this)!!
    }

    inline fun <reified T> castAs(): T = castAs(T::class.java)
}
