package com.fennoria.db_api

import com.fennoria.db_api.model.TwUserInfo

/**
 * The Twitter user_info table, which feeds the screen name suggestions.
 */
interface UserInfoDataStore {

    /**
     * Keeps the countToKeep most recently updated users and deletes the rest.
     */
    fun deleteOldUserInfo(countToKeep: Long)

    fun deleteUserInfo(userId: String): Boolean

    /**
     * The number of users deleteOldUserInfo(countToKeep) would delete.
     */
    fun getNotDeletedUserInfoCount(countToKeep: Long): Int

    fun getUserInfoCount(): Int

    fun getUserInfoList(screenName: String?, maxCount: Int): ArrayList<TwUserInfo>

    /**
     * Returns the number of users saved.
     */
    fun saveUsers(users: List<TwUserInfo>): Int
}
