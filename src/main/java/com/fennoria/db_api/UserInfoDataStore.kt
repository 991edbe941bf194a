package com.fennoria.db_api

import com.fennoria.db_api.model.TwUserInfo
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.UserMentionEntity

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

    /**
     * Saves the authors (and retweeted authors) of statuses; returns the number of users saved.
     */
    fun saveUserInfoInStatuses(statuses: List<Status>): Int

    /**
     * Marks the mentioned users as just mentioned; users not stored yet are looked up (cache, then
     * twitter) and added.
     */
    fun saveMentionUserInfo(mentions: Array<UserMentionEntity>, twitter: Twitter)
}
