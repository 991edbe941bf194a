package com.fennoria.shared_api

/**
 * Why the login screen is shown: first account, another account, or a new login of an account.
 */
enum class LoginType(val value: String) {
    NewAccount("new_account"),
    AddAccount("add_account"),
    Reauth("reauth"),
    ;

    companion object {
        /**
         * An unknown value gives NewAccount.
         */
        fun fromValue(value: String): LoginType {
            return entries.firstOrNull { it.value == value } ?: NewAccount
        }
    }
}
