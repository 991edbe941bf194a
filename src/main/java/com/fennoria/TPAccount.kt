package com.fennoria

/**
 * アカウント情報
 */
data class TPAccount (
        @JvmField var token: String? = null,
        @JvmField var tokenSecret: String? = null,
        @JvmField var userId: Long = 0L,   // アクセストークンに紐づく user_id (自分の user_id)
        @JvmField var screenName: String? = null,
        @JvmField var consumerKey: String? = null
)
