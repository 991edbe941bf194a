// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity.auth

import com.google.gson.annotations.SerializedName

class AccessToken(
    @field:SerializedName("access_token") val accessToken: String = "",
)
