package com.fennoria.core_tw.util

import com.fennoria.db_api.model.TwUserInfo
import com.fennoria.domain.ScreenName
import twitter4j.User

/**
 * The user as a row of the user info table (as UserInfoDataStore.saveUsers stores them), stamped
 * now.
 */
val User.toTwUserInfo: TwUserInfo
    get() {
        val now = System.currentTimeMillis()
        return TwUserInfo(id.toString(), ScreenName(screenName), name, biggerProfileImageURLHttps, 0L, now, now)
    }
