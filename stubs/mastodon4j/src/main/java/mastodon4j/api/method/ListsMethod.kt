// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.method

import mastodon4j.MastodonClient
import mastodon4j.MastodonRequest
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.MstList
import mastodon4j.api.entity.MstListRepliesPolicy
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException
import mastodon4j.delete
import mastodon4j.get
import mastodon4j.objectRequest
import mastodon4j.pageRequest
import mastodon4j.post
import mastodon4j.put
import mastodon4j.send

class ListsMethod(private val client: MastodonClient) {

    fun getLists(): MastodonRequest<Pageable<MstList>> =
        client.pageRequest(client.get("v1/lists"))

    // Callers use both forms; the getter is renamed so it does not clash with getLists().
    @get:JvmName("listsRequest")
    val lists: MastodonRequest<Pageable<MstList>>
        get() = getLists()

    fun getList(id: Long): MastodonRequest<MstList> =
        client.objectRequest(client.get("v1/lists/$id"))

    fun createList(title: String, repliesPolicy: MstListRepliesPolicy): MastodonRequest<MstList> =
        client.objectRequest(client.post("v1/lists", listOf("title" to title, "replies_policy" to repliesPolicy.value)))

    fun editList(id: Long, title: String, repliesPolicy: MstListRepliesPolicy): MastodonRequest<MstList> =
        client.objectRequest(client.put("v1/lists/$id", listOf("title" to title, "replies_policy" to repliesPolicy.value)))

    /**
     * Deletes the list at once.
     */
    @Throws(MastodonException::class)
    fun deleteList(id: Long) {
        client.send(client.delete("v1/lists/$id"))
    }

    fun getListAccounts(id: Long, range: Range = Range()): MastodonRequest<Pageable<Account>> =
        client.pageRequest(client.get("v1/lists/$id/accounts", range.toParameters()))

    fun getListTimeLine(id: Long, range: Range = Range()): MastodonRequest<Pageable<Status>> =
        client.pageRequest(client.get("v1/timelines/list/$id", range.toParameters()))

    /**
     * Adds the accounts to the list at once.
     */
    @Throws(MastodonException::class)
    fun addAccountsToList(id: Long, accountIds: Array<String>) {
        client.send(client.post("v1/lists/$id/accounts", accountIds.map { "account_ids[]" to it }))
    }

    /**
     * Removes the accounts from the list at once.
     */
    @Throws(MastodonException::class)
    fun removeAccountsFromList(id: Long, accountIds: Array<String>) {
        client.send(client.delete("v1/lists/$id/accounts", accountIds.map { "account_ids[]" to it }))
    }
}
