/*
 * Passes deletion, counting and status-based saving of user info straight to one
 * UserInfoDataStoreImpl built from the same context and logger. Only saveUsers does work of its
 * own: it turns twitter4j users into TwUserInfo rows before handing them over, and returns the
 * store's count.
 */
package com.fennoria.db_impl

import android.content.Context
import com.fennoria.db_api.UserInfoRepository
import com.fennoria.db_api.model.TwUserInfo
import com.fennoria.domain.ScreenName
import jp.quasatro.util.MyLogger
import twitter4j.Status
import twitter4j.User

/**
 * UserInfoRepository over the user_info store of UserInfoDataStoreImpl.
 */
class UserInfoRepositoryImpl(context: Context, logger: MyLogger) : UserInfoRepository {

    /**
     * Lets callers without a logger build the repository; a MyLogger is created for them.
     */
    constructor(context: Context) : this(context, MyLogger(""))

    /**
     * Built once per repository, so every method here works through the same store instance.
     */
    private val userInfoDataStore = UserInfoDataStoreImpl(context, logger)

    override fun deleteOldUserInfo(saveCount: Long) {
        userInfoDataStore.deleteOldUserInfo(saveCount)
    }

    override fun getNotDeletedUserInfoCount(saveCount: Long): Int {
        return userInfoDataStore.getNotDeletedUserInfoCount(saveCount)
    }

    override fun saveUserInfoInStatuses(statuses: List<Status>): Int {
        return userInfoDataStore.saveUserInfoInStatuses(statuses)
    }

    /**
     * Every user is counted, whether it was inserted or updated.
     */
    override fun saveUsers(users: List<User>): Int {
        // Read once per call, so every row of one batch gets the same value in both of the last
        // two TwUserInfo arguments.
        val now = System.currentTimeMillis()
        return userInfoDataStore.saveUsers(users.map {
            // The numeric id is stored as text, and the HTTPS URL of the bigger profile image is
            // used; the fifth argument is always 0L here.
            TwUserInfo(it.id.toString(), ScreenName(it.screenName), it.name, it.biggerProfileImageURLHttps, 0L, now, now)
        })
    }
}
