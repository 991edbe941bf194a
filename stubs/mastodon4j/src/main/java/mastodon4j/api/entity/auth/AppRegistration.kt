// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity.auth

import com.google.gson.annotations.SerializedName

class AppRegistration(
    @field:SerializedName("client_id") val clientId: String = "",
    @field:SerializedName("client_secret") val clientSecret: String = "",
)
