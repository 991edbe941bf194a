package com.fennoria.db_api

import com.fennoria.db_api.model.FediverseUserInfo
import com.fennoria.domain.AccountIdWIN

/**
 * The fediverse_user_info table: users an account followed or mentioned, to suggest accts.
 */
interface FediverseUserInfoDataStore {

    fun saveMentionUserInfo(mentions: List<FediverseUserInfo>)

    fun getUserInfoList(prefix: String?, limit: Int, accountIdWIN: AccountIdWIN): List<FediverseUserInfo>

    fun deleteUserInfo(userId: String, accountIdWIN: AccountIdWIN): Boolean

    fun deleteAllUserInfo(accountIdWIN: AccountIdWIN)
}
