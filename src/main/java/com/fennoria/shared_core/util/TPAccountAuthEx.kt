package com.fennoria.shared_core.util

import com.fennoria.domain.TPAccount

/**
 * Whether the account signed in with the web sign-in cookie (cookie login); false for no account.
 * The cookie decides it, as the Twitter instance of the account is built from it first.
 */
fun TPAccount?.isCookieAuth(): Boolean = !this?.twitterCookie.isNullOrEmpty()
