// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.method

import mastodon4j.MastodonClient
import mastodon4j.MastodonRequest
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.CredentialAccount
import mastodon4j.api.entity.MstList
import mastodon4j.api.entity.Relationship
import mastodon4j.api.entity.Status
import mastodon4j.api.entity.Suggestion
import mastodon4j.form
import mastodon4j.get
import mastodon4j.listRequest
import mastodon4j.objectRequest
import mastodon4j.pageRequest
import mastodon4j.patch
import mastodon4j.post
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

class AccountsMethod(private val client: MastodonClient) {

    fun getAccount(id: String): MastodonRequest<Account> =
        client.objectRequest(client.get("v1/accounts/$id"))

    fun getVerifyCredentials(): MastodonRequest<CredentialAccount> =
        client.objectRequest(client.get("v1/accounts/verify_credentials"))

    // Callers use both forms; the getter is renamed so it does not clash with getVerifyCredentials().
    @get:JvmName("verifyCredentialsRequest")
    val verifyCredentials: MastodonRequest<CredentialAccount>
        get() = getVerifyCredentials()

    fun updateCredential(
        displayName: String?,
        note: String?,
        fieldNames: List<String>,
        fieldValues: List<String>,
    ): MastodonRequest<Account> {
        val parameters = ArrayList<Pair<String, String>>()
        displayName?.let { parameters.add("display_name" to it) }
        note?.let { parameters.add("note" to it) }
        fieldNames.forEachIndexed { index, name ->
            parameters.add("fields_attributes[$index][name]" to name)
            parameters.add("fields_attributes[$index][value]" to (fieldValues.getOrNull(index) ?: ""))
        }
        return client.objectRequest(client.patch("v1/accounts/update_credentials", form(parameters)))
    }

    fun updateAvatar(file: File, mimeType: String): MastodonRequest<Account> = updateImage("avatar", file, mimeType)

    fun updateHeader(file: File, mimeType: String): MastodonRequest<Account> = updateImage("header", file, mimeType)

    private fun updateImage(name: String, file: File, mimeType: String): MastodonRequest<Account> {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(name, file.name, file.asRequestBody(mimeType.toMediaType()))
            .build()
        return client.objectRequest(client.patch("v1/accounts/update_credentials", body))
    }

    fun getFollowers(id: String, range: Range = Range()): MastodonRequest<Pageable<Account>> =
        client.pageRequest(client.get("v1/accounts/$id/followers", range.toParameters()))

    fun getFollowing(id: String, range: Range = Range()): MastodonRequest<Pageable<Account>> =
        client.pageRequest(client.get("v1/accounts/$id/following", range.toParameters()))

    fun getStatuses(
        id: String,
        onlyMedia: Boolean = false,
        excludeReplies: Boolean = false,
        pinned: Boolean = false,
        range: Range = Range(),
    ): MastodonRequest<Pageable<Status>> {
        val parameters = range.toParameters() + listOfNotNull(
            if (onlyMedia) "only_media" to "true" else null,
            if (excludeReplies) "exclude_replies" to "true" else null,
            if (pinned) "pinned" to "true" else null,
        )
        return client.pageRequest(client.get("v1/accounts/$id/statuses", parameters))
    }

    /**
     * reblogs, when given, turns the boosts of a followed account on or off.
     */
    fun postFollow(id: String, reblogs: Boolean? = null): MastodonRequest<Relationship> =
        client.objectRequest(client.post("v1/accounts/$id/follow", listOfNotNull(reblogs?.let { "reblogs" to it.toString() })))

    fun postUnFollow(id: String): MastodonRequest<Relationship> =
        client.objectRequest(client.post("v1/accounts/$id/unfollow"))

    fun postBlock(id: String): MastodonRequest<Relationship> =
        client.objectRequest(client.post("v1/accounts/$id/block"))

    fun postUnblock(id: String): MastodonRequest<Relationship> =
        client.objectRequest(client.post("v1/accounts/$id/unblock"))

    fun getRelationships(ids: List<String>): MastodonRequest<List<Relationship>> =
        client.listRequest(client.get("v1/accounts/relationships", ids.map { "id[]" to it }))

    fun search(query: String, limit: Int? = null, resolve: Boolean = false): MastodonRequest<List<Account>> {
        val parameters = listOfNotNull(
            "q" to query,
            limit?.let { "limit" to it.toString() },
            "resolve" to resolve.toString(),
        )
        return client.listRequest(client.get("v1/accounts/search", parameters))
    }

    fun lookup(acct: String): MastodonRequest<Account> =
        client.objectRequest(client.get("v1/accounts/lookup", listOf("acct" to acct)))

    fun getSuggestions(): MastodonRequest<List<Suggestion>> =
        client.listRequest(client.get("v2/suggestions"))

    fun getListsContainingThisAccount(id: String): MastodonRequest<Pageable<MstList>> =
        client.pageRequest(client.get("v1/accounts/$id/lists"))
}
