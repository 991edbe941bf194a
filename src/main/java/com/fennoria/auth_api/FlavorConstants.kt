/*
 * Gathers the values that differ per build flavor: store links, OAuth callback URLs and app names
 * per service, export and log file names, Twitter consumer credentials and an optional TLS
 * provider with its trust manager. Most members are abstract, and only two have default bodies
 * that derive from other members.
 */
package com.fennoria.auth_api

import java.security.KeyManagementException
import java.security.Provider

import javax.net.ssl.X509TrustManager

interface FlavorConstants {
    val storeName: String
    val launcherDrawableRes: Int

    val mastodonCallbackUrl: String
    val mastodonAppName: String

    val misskeyCallbackUrl: String
    val misskeyAppName: String

    val storeUrlHead: String
    val appPlayStoreUrl: String
    val lvcPlayStoreUrl: String
    val googleTranslateAppStoreUrl: String
    val emojiPicker4TMarketUrl: String
    val myPackageName: String
    val externalFileDirname: String
    val externalLogFilename: String
    val appNameForExportFile: String

    /**
     * Unless overridden, Bluesky posts use the external file directory name as their via name.
     */
    val blueskyViaName: String
        get() = externalFileDirname

    val blueskyCallbackUrl: String
    val blueskyOAuthClientId: String

    fun getConsumerSecret(key: String): String
    fun isEnableDMAPI(key: String): Boolean
    fun isEnableV2API(key: String): Boolean

    val taittsuuApiKey: String?

    val conscryptProvider: Provider?
    @get:Throws(KeyManagementException::class)
    val conscryptTrustManager: X509TrustManager?

    val twitterCallbackUrl: String
    val twitterOAuth2CallbackUrl: String
    val twitterOAuth2ClientId: String

    val twitterConsumerKey: String

    /**
     * Checks whether the V2 API is enabled for this flavor's own built-in consumer key.
     */
    fun isEnableV2APIDefaultConsumeKey(): Boolean {
        return isEnableV2API(twitterConsumerKey)
    }
}
