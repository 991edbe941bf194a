package com.fennoria.shared_core.repository

import com.fennoria.domain.AccountId

/**
 * The cache files of one account, named per call. Reads ignore the age of the file (the caller
 * decides from getLastModified whether it is still of use).
 */
class AccountCacheFileDataStoreWrapper(private val accountId: AccountId) {

    private fun store(filename: String) = AccountCacheFileDataStore(accountId, filename, Long.MAX_VALUE)

    fun loadAsString(filename: String): String? = store(filename).loadAsString()

    fun saveAsString(filename: String, text: String) = store(filename).saveAsString(text)

    /**
     * Null when there is no such file.
     */
    fun getLastModified(filename: String): Long? = store(filename).lastModified.takeIf { it != 0L }

    fun delete(filename: String): Boolean = store(filename).delete()
}
