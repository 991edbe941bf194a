package com.fennoria.core_tw

import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.auth_api.TwitterInstanceProvider
import com.fennoria.domain.AccountId
import com.fennoria.domain.TPAccount
import com.fennoria.shared_core.util.SharedTwitterConsumerKeyUtil
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.HttpClient
import twitter4j.HttpClientConfiguration
import twitter4j.HttpClientFactory
import twitter4j.HttpRequest
import twitter4j.OAuth2TokenProvider
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterFactory
import twitter4j.auth.Authorization
import twitter4j.conf.ConfigurationBuilder

/**
 * Builds the Twitter instance of an account from what the account holds:
 * - a web sign-in cookie (cookie login): the requests carry the cookie and its ct0 as the CSRF
 *   token, as the web client sends them
 * - an OAuth 1.0a access token: signed with the account's consumer key (the current one when the
 *   account has none) and its secret
 * - otherwise the OAuth 2.0 (PKCE) access token as a bearer token
 */
class TwitterInstanceProviderImpl : TwitterInstanceProvider, KoinComponent {

    private val accountRepository: AccountRepository by inject()
    private val flavorConstants: FlavorConstants by inject()
    private val logger = MyLogger("[TwitterInstanceProvider]: ")

    override fun getTwitterInstance(account: TPAccount): Twitter {
        val cookie = account.twitterCookie
        return when {
            !cookie.isNullOrEmpty() -> {
                logger.dd { "cookie[@${account.screenName}]" }
                createCookieInstance(cookie)
            }

            account.token.isNotEmpty() -> {
                val consumerKey = account.consumerKey.ifEmpty { SharedTwitterConsumerKeyUtil.getCurrentConsumerKey() }
                logger.dd { "oauth1[@${account.screenName}]" }
                TwitterFactory(
                    newConfigurationBuilder()
                        .setOAuthConsumerKey(consumerKey)
                        .setOAuthConsumerSecret(SharedTwitterConsumerKeyUtil.getConsumerSecret(consumerKey))
                        .setOAuthAccessToken(account.token)
                        .setOAuthAccessTokenSecret(account.tokenSecret)
                        .build()
                ).instance
            }

            else -> {
                logger.dd { "oauth2[@${account.screenName}]" }
                createOAuth2Instance(account)
            }
        }
    }

    /**
     * The instance that sends the account's OAuth 2.0 (PKCE) access token as a bearer token.
     */
    fun createOAuth2Instance(account: TPAccount): Twitter {
        return TwitterFactory(
            newConfigurationBuilder()
                .setOAuthConsumerKey("dummy")
                .setOAuthConsumerSecret("dummy")
                .setOAuth2TokenType("dummy")
                .setOAuth2AccessToken(account.oauth2AccessToken.orEmpty())
                .setApplicationOnlyAuthEnabled(true)
                .build()
        ).instance
    }

    private fun newConfigurationBuilder(): ConfigurationBuilder {
        // getRawJSON で生のJSONを保存するため JSON store を有効にする
        return ConfigurationBuilder()
            .setJSONStoreEnabled(true)
            .setTweetModeExtended(true)
    }

    /**
     * The cookie goes with every request as default headers of an HTTP client of this cookie's own
     * (twitter4j shares one client between instances of the same settings).
     */
    private fun createCookieInstance(cookie: String): Twitter {
        val conf = newConfigurationBuilder().build()
        val twitter = TwitterFactory(conf).getInstance(CookieAuthorization)
        val http = synchronized(sCookieHttpClients) {
            sCookieHttpClients.getOrPut(cookie) { createCookieHttpClient(conf.httpClientConfiguration, cookie) }
        }
        val fieldHttpClient = Class.forName("twitter4j.TwitterBaseImpl").getDeclaredField("http")
        fieldHttpClient.isAccessible = true
        fieldHttpClient.set(twitter, http)
        return twitter
    }

    private fun createCookieHttpClient(conf: HttpClientConfiguration, cookie: String): HttpClient {
        // twitter4j が選ぶものと同じ実装クラスで新しく作る
        val clazz = HttpClientFactory.getInstance(conf).javaClass
        val http = clazz.getConstructor(HttpClientConfiguration::class.java).newInstance(conf) as HttpClient
        http.addDefaultRequestHeader("Cookie", cookie)
        val ct0 = cookie.split(";").map { it.trim() }.firstOrNull { it.startsWith("ct0=") }?.substringAfter("ct0=")
        if (ct0 != null) {
            http.addDefaultRequestHeader("x-csrf-token", ct0)
        }
        return http
    }

    /**
     * Refreshes the account's OAuth 2.0 token pair when it has expired (or always with force) and
     * stores the new one. False when the account has no OAuth 2.0 token or it is still valid.
     */
    @Throws(TwitterException::class)
    fun refreshOAuth2TokenIfExpired(accountId: AccountId, force: Boolean): Boolean {
        val account = accountRepository.getAccountByAccountId(accountId.withTwitterInstance) ?: return false
        if (!account.hasOAuth2Info) {
            logger.ww("no oauth2 info[@${account.screenName}]")
            return false
        }
        val now = System.currentTimeMillis()
        val expiredAt = account.oauth2ExpiredAt ?: 0L
        if (!force && expiredAt > now) {
            logger.dd { "not expired[@${account.screenName}], ${(expiredAt - now) / 1000}sec left" }
            return false
        }

        val result = OAuth2TokenProvider(ConfigurationBuilder().build())
            .refreshToken(flavorConstants.twitterOAuth2ClientId, account.oauth2RefreshToken!!)
            ?: throw TwitterException("cannot refresh access token")
        logger.ii("refreshed[@${account.screenName}], expiresIn[${result.expiresIn}]")
        return accountRepository.updateAccountOAuth2Info(
            accountId,
            result.accessToken,
            result.refreshToken,
            result.scope,
            now + result.expiresIn * 1000,
        )
    }

    /**
     * Cookie sign-in sends no Authorization header: the cookie is in the client's headers.
     */
    private object CookieAuthorization : Authorization {
        private fun readResolve(): Any = CookieAuthorization

        override fun getAuthorizationHeader(req: HttpRequest?): String? = null

        override fun isEnabled(): Boolean = true
    }

    companion object {
        private val sCookieHttpClients = HashMap<String, HttpClient>()
    }
}
