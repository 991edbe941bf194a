/*
 * The values of the free edition (Google Play): store links, the OAuth callback URLs the login
 * screens register (the manifest's intent filters receive them), file names and the Twitter
 * consumer key.
 */
package com.fennoria

import com.fennoria.auth_api.FlavorConstants
import java.security.Provider
import javax.net.ssl.X509TrustManager

class FlavorConstantsFreeImpl : FlavorConstants {

    override val storeName: String = "Google Play"

    override val launcherDrawableRes: Int = R.drawable.ic_launcher

    override val mastodonCallbackUrl: String = "fennoria://mastodon-oauth-callback"
    override val mastodonAppName: String = "FennoRia"

    override val misskeyCallbackUrl: String = "fennoria://misskey-oauth-callback"
    override val misskeyAppName: String = "FennoRia"

    override val storeUrlHead: String = "https://play.google.com/store/apps/details?id="
    override val appPlayStoreUrl: String = storeUrlHead + "com.fennoria"
    override val lvcPlayStoreUrl: String = storeUrlHead + "jp.quasatro.lvc"
    override val googleTranslateAppStoreUrl: String = storeUrlHead + "com.google.android.apps.translate"
    override val emojiPicker4TMarketUrl: String = storeUrlHead + "jp.quasatro.emojipicker4t"
    override val myPackageName: String = "com.fennoria"
    override val externalFileDirname: String = "FennoRia"
    override val externalLogFilename: String = "fennoria_log.txt"
    override val appNameForExportFile: String = "FennoRia"

    override val blueskyCallbackUrl: String = "com.fennoria:/bluesky-oauth-callback"
    override val blueskyOAuthClientId: String = "https://fennoria.example/bluesky/client-metadata.json"

    /**
     * The app's registered consumer key and secret are not part of these sources; the local
     * stand-in servers do not check them.
     */
    override val twitterConsumerKey: String = "fennoria-free"

    override fun getConsumerSecret(key: String): String {
        return if (key == twitterConsumerKey) "fennoria-free-secret" else ""
    }

    override fun isEnableDMAPI(key: String): Boolean = key == twitterConsumerKey

    override fun isEnableV2API(key: String): Boolean = key == twitterConsumerKey

    override val taittsuuApiKey: String? = null

    override val conscryptProvider: Provider? = null
    override val conscryptTrustManager: X509TrustManager? = null

    override val twitterCallbackUrl: String = "fennoria://twitter-oauth-callback"
    override val twitterOAuth2CallbackUrl: String = "fennoria://twitter-oauth2-callback"
    override val twitterOAuth2ClientId: String = "fennoria-free"
}
