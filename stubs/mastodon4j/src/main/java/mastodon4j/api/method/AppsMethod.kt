// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.method

import mastodon4j.MastodonClient
import mastodon4j.MastodonRequest
import mastodon4j.api.Scope
import mastodon4j.api.entity.auth.AccessToken
import mastodon4j.api.entity.auth.AppRegistration
import mastodon4j.form
import mastodon4j.oauthUrl
import mastodon4j.objectRequest
import mastodon4j.url
import okhttp3.FormBody
import okhttp3.Request

class AppsMethod(private val client: MastodonClient) {

    /**
     * Registers the app. The values go into the form as given, so the caller encodes what needs it
     * (the app name).
     */
    fun createApp(clientName: String, redirectUris: String, scope: Scope, website: String): MastodonRequest<AppRegistration> {
        val body = FormBody.Builder()
            .addEncoded("client_name", clientName)
            .addEncoded("redirect_uris", redirectUris)
            .addEncoded("scopes", scope.toString().replace(" ", "+"))
            .addEncoded("website", website)
            .build()
        return client.objectRequest(Request.Builder().url(client.url("v1/apps")).post(body))
    }

    /**
     * The page where the user authorizes the app. The redirect URI goes into the URL as given.
     */
    fun getOAuthUrl(clientId: String, scope: Scope, redirectUri: String): String =
        client.oauthUrl("authorize") + "?client_id=" + clientId +
            "&scope=" + scope.toString().replace(" ", "+") +
            "&redirect_uri=" + redirectUri +
            "&response_type=code"

    fun getAccessToken(
        clientId: String,
        clientSecret: String,
        redirectUri: String,
        code: String,
        grantType: String,
    ): MastodonRequest<AccessToken> {
        val body = form(
            listOf(
                "client_id" to clientId,
                "client_secret" to clientSecret,
                "redirect_uri" to redirectUri,
                "code" to code,
                "grant_type" to grantType,
            )
        )
        return client.objectRequest(Request.Builder().url(client.oauthUrl("token")).post(body))
    }
}
