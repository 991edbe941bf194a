// Stand-in for brisatro.TaittsuuClient of the Taittsuu client library: the HTTP calls of one account.
package brisatro

import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Sends requests as one account: with AuthMode.AccessToken the account's access token and the
 * app's API key go in the X-Access-Token and X-Api-Key headers, with AuthMode.Cookie the web
 * session's cookie goes in the Cookie header. The answer is returned whatever its status; only a
 * failed connection throws.
 */
class TaittsuuClient internal constructor(
    private val accessToken: String,
    private val apiKey: String?,
    private val cookie: String?,
    private val okHttpClient: OkHttpClient,
) {
    /**
     * Parses the API's JSON into the entities (snake_case keys).
     */
    val serializer: Gson = TaittsuuObjectFactory.gson

    @Throws(TaittsuuException::class)
    fun get(authMode: AuthMode, url: String, body: RequestBody?): Response {
        return execute(authMode, Request.Builder().url(url).method("GET", body))
    }

    @Throws(TaittsuuException::class)
    fun post(authMode: AuthMode, url: String, body: RequestBody): Response {
        return execute(authMode, Request.Builder().url(url).post(body))
    }

    @Throws(TaittsuuException::class)
    fun delete(authMode: AuthMode, url: String, body: RequestBody): Response {
        return execute(authMode, Request.Builder().url(url).delete(body))
    }

    private fun execute(authMode: AuthMode, builder: Request.Builder): Response {
        when (authMode) {
            AuthMode.AccessToken -> {
                builder.header("X-Access-Token", accessToken)
                if (apiKey != null) {
                    builder.header("X-Api-Key", apiKey)
                }
            }
            AuthMode.Cookie -> {
                if (cookie != null) {
                    builder.header("Cookie", cookie)
                }
            }
        }
        try {
            return okHttpClient.newCall(builder.build()).execute()
        } catch (e: IOException) {
            throw TaittsuuException(e)
        }
    }
}
