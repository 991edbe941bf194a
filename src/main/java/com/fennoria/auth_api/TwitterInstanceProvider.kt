package com.fennoria.auth_api

import com.fennoria.domain.TPAccount
import twitter4j.Twitter

/**
 * Builds the Twitter instance of an account.
 */
interface TwitterInstanceProvider {

    fun getTwitterInstance(account: TPAccount): Twitter
}
