// Stand-in for brisatro.TaittsuuClientFactory of the Taittsuu client library: makes an account's client.
package brisatro

import okhttp3.OkHttpClient

object TaittsuuClientFactory {

    private val okHttpClient by lazy { OkHttpClient() }

    /**
     * A client for the account's access token, the app's API key (no X-Api-Key header when null)
     * and the web session cookie (for the web pages; may be null).
     */
    fun getInstance(token: String, apiKey: String?, cookie: String?): TaittsuuClient {
        return TaittsuuClient(token, apiKey, cookie, okHttpClient)
    }
}
