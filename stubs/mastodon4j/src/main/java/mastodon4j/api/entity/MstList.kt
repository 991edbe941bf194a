// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName

class MstList(
    @field:SerializedName("id") val id: Long = 0L,
    @field:SerializedName("title") val title: String = "",
    @field:SerializedName("replies_policy") val repliesPolicyValue: String? = null,
) {
    val repliesPolicy: MstListRepliesPolicy?
        get() = MstListRepliesPolicy.fromString(repliesPolicyValue)
}
