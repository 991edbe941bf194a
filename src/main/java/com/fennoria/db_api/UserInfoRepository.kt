package com.fennoria.db_api

import twitter4j.Status
import twitter4j.User

/**
 * The Twitter user_info table through twitter4j users (see UserInfoDataStore).
 */
interface UserInfoRepository {

    /**
     * Keeps the saveCount most recently updated users and deletes the rest.
     */
    fun deleteOldUserInfo(saveCount: Long)

    /**
     * The number of users deleteOldUserInfo(saveCount) would delete.
     */
    fun getNotDeletedUserInfoCount(saveCount: Long): Int

    /**
     * Saves the authors (and retweeted authors) of statuses; returns the number of users saved.
     */
    fun saveUserInfoInStatuses(statuses: List<Status>): Int

    /**
     * Returns the number of users saved.
     */
    fun saveUsers(users: List<User>): Int
}
