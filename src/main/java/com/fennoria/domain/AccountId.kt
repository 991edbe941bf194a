/*
 * Wraps the id of an account as the service gives it (a number for Twitter, a string for
 * Mastodon, Misskey and Bluesky). "-1" (DEFAULT) stands for "no account given", which callers
 * resolve to the main account.
 */
package com.fennoria.domain

data class AccountId(val rawValue: String) {

    val value: String
        get() = rawValue

    /**
     * Twitter ids are numbers; only those may be read this way.
     */
    val valueAsLong: Long
        get() = rawValue.toLong()

    fun withInstance(instanceName: InstanceName): AccountIdWIN = AccountIdWIN(this, instanceName)

    val withTwitterInstance: AccountIdWIN
        get() = withInstance(InstanceName.twitter)

    @get:JvmName("isDefaultAccountIdValue")
    val isDefaultAccountId: Boolean
        get() = this == DEFAULT

    fun isDefaultAccountId(): Boolean = isDefaultAccountId

    fun isNotDefaultAccountId(): Boolean = !isDefaultAccountId

    @get:JvmName("isQuasatroOrFennoRiaAccountValue")
    val isQuasatroOrFennoRiaAccount: Boolean
        get() = rawValue in DEVELOPER_ACCOUNT_IDS

    /**
     * True for the developers' own accounts, which may see debug-only features.
     */
    fun isQuasatroOrFennoRiaAccount(): Boolean = isQuasatroOrFennoRiaAccount

    override fun toString(): String = rawValue

    companion object {
        @JvmField
        val DEFAULT = AccountId("-1")

        // The developers' accounts, as the design previews use them.
        private val DEVELOPER_ACCOUNT_IDS = setOf("1565770557", "109963443434037779")
    }
}
