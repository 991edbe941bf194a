/*
 * Pairs an account id with the instance the account lives on, since ids are only unique within
 * one server. toString gives "id@instance" for logs.
 */
package com.fennoria.domain

data class AccountIdWIN(
    val accountId: AccountId,
    val instanceName: InstanceName,
) {
    @get:JvmName("isDefaultAccountIdValue")
    val isDefaultAccountId: Boolean
        get() = accountId.isDefaultAccountId

    fun isDefaultAccountId(): Boolean = isDefaultAccountId

    fun isNotDefaultAccountId(): Boolean = !isDefaultAccountId

    override fun toString(): String = "$accountId@$instanceName"

    companion object {
        @JvmField
        val DEFAULT = AccountIdWIN(AccountId.DEFAULT, InstanceName.twitter)

        fun of(accountId: String, instanceName: String): AccountIdWIN =
            AccountIdWIN(AccountId(accountId), InstanceName(instanceName))
    }
}
