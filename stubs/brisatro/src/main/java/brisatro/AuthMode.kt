// Stand-in for brisatro.AuthMode of the Taittsuu client library: how a request is authorized.
package brisatro

enum class AuthMode {
    /** The API: the account's access token (X-Access-Token) and the app's API key (X-Api-Key). */
    AccessToken,

    /** The web pages: the signed-in session's cookie. */
    Cookie,
}
