package com.fennoria.shared_core

import androidx.collection.LruCache
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName

/**
 * One instance of T per account (repositories kept per account), created on first use by
 * createInstance. At most maxSize instances are kept; the least recently used is dropped.
 */
class AccountInstanceContainer<T : Any>(
    maxSize: Int,
    private val createInstance: (AccountIdWIN) -> T,
) {
    private val instances = LruCache<AccountIdWIN, T>(maxSize)

    @Synchronized
    fun get(accountIdWIN: AccountIdWIN): T {
        return instances[accountIdWIN]
            ?: createInstance(accountIdWIN).also { instances.put(accountIdWIN, it) }
    }

    fun getForTwitter(accountId: AccountId): T {
        return get(AccountIdWIN(accountId, InstanceName.twitter))
    }

    @Synchronized
    fun forEach(action: (AccountIdWIN, T) -> Unit) {
        instances.snapshot().forEach { (accountIdWIN, instance) -> action(accountIdWIN, instance) }
    }
}
