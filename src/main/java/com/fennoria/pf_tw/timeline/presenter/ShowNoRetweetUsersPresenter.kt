/*
 * Shows, in a list dialog, the users the main account has turned retweets off for, and fetches
 * their profiles in pages. show loads the whole id list from the repository, then doLookup fetches
 * one slice of ids and appendUsers turns it into rows, with a load-more row when ids remain. The
 * first page builds the dialog through showNoRetweetsUsers; later pages only refresh the adapter.
 * Tapping the load-more row starts the next doLookup from the index it carries, and tapping a user
 * opens that user's timeline. userInfoList, adapter and noRetweetUserIds persist across these
 * calls, so every page lands in the same dialog.
 */
package com.fennoria.pf_tw.timeline.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.auth_api.AccountProvider
import com.fennoria.core.AppCache
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.dialog.ScreenNameSelectDialogAdapter
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.db_api.model.TPUserInfo
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.pf_tw.R
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.User
import java.util.LinkedList

class ShowNoRetweetUsersPresenter(private val activity: FennoRiaInterface) : KoinComponent {

    private val logger = MyLogger("ShowNoRetweetUsersPresenter")
    private val accountProvider: AccountProvider by inject()

    // Always the main account, whichever pane is active.
    private val accountId: AccountId by lazy { accountProvider.mainAccountId }

    /**
     * The adapter is built on this same list object, so appending here and calling
     * notifyDataSetChanged is enough to show new rows.
     */
    private val userInfoList = LinkedList<TPUserInfo>()
    private var adapter: ScreenNameSelectDialogAdapter? = null
    /**
     * Filled once by show; doLookup only reads slices of it by index.
     */
    private var noRetweetUserIds: LongArray = LongArray(0)

    fun show() {
        activity.lifecycleScope.launch {
            val repository = AppCache.getTwNoRetweetsIdsRepository(accountId)
            // loadAsync runs under a progress dialog, and its Boolean result decides whether to go
            // on; a false result stops here with nothing but the log line.
            val loaded = CoroutineUtil.progressDialog(activity, "Loading...") {
                repository.loadAsync(true)
            }
            logger.ii("loadNoRetweetsIds: onLoaded[$loaded]")
            if (!loaded) {
                return@launch
            }
            // An empty id list ends with a toast, and no dialog is opened.
            val ids = repository.store.toLongArray()
            if (ids.isEmpty()) {
                Toast.makeText(activity, "no users", Toast.LENGTH_SHORT).show()
                return@launch
            }
            noRetweetUserIds = ids
            doLookup(0)
        }
    }

    private fun doLookup(nextStartPos: Int) {
        // Inclusive end index, clamped to the last id.
        val nextEndPos = minOf(noRetweetUserIds.size - 1, nextStartPos + PAGE_SIZE - 1)
        // Example with 120 ids: a start of 100 gives an end of min(119, 149) = 119, so ids
        // 100..119 (20 of them) are copied. A start at or past the size makes the end fall below
        // the start, which yields an empty array.
        val lookupTargetUserIds =
            if (nextEndPos < nextStartPos) LongArray(0) else noRetweetUserIds.copyOfRange(nextStartPos, nextEndPos + 1)
        logger.dd("range:[$nextStartPos,$nextEndPos], ids[${lookupTargetUserIds.size}], size[${noRetweetUserIds.size}]")

        activity.lifecycleScope.launch {
            try {
                // The lookup runs in the network context behind a progress dialog; any exception
                // it throws lands in the catch below.
                val users = CoroutineUtil.progressDialog(activity, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        Twitter4JUtil.getTwitterInstance(accountId).lookupUsers(*lookupTargetUserIds)
                    }
                }
                // nextEndPos + 1 is the first index not yet fetched; it decides whether a
                // placeholder row follows.
                appendUsers(users, nextEndPos + 1)

                // The first page opens the dialog; later pages extend the same list.
                val currentAdapter = adapter
                if (currentAdapter == null) {
                    showNoRetweetsUsers()
                } else {
                    currentAdapter.notifyDataSetChanged()
                }
            } catch (e: Throwable) {
                logger.ee(e)
                // If a page fails after the dialog exists, the load-more row is added back at the
                // same start index so the user can tap it again. A failure on the first page
                // leaves adapter null, so only the log and the error toast follow.
                adapter?.let {
                    appendUsers(emptyList(), nextStartPos)
                    it.notifyDataSetChanged()
                }
                CoroutineUtil.showCommonTwitterErrorMessageToast(activity, e)
            }
        }
    }

    /**
     * Adds one row per fetched user, then, if ids remain from nextPos on, a placeholder row with
     * userId "0" whose createdAt holds nextPos.
     */
    private fun appendUsers(users: List<User>, nextPos: Int) {
        logger.dd("nextPos[$nextPos]")
        // Every row of one page shares this timestamp.
        val now = System.currentTimeMillis()
        for (user in users) {
            userInfoList.add(TPUserInfo().apply {
                userId = user.id.toString()
                fullAcct = user.screenName
                name = user.name
                profileUrl = user.biggerProfileImageURLHttps
                createdAt = now
                updatedAt = now
            })
        }
        // With 120 ids, the first page passes 50 and gets a load-more row. The third page passes
        // 120, so no placeholder is added.
        if (nextPos < noRetweetUserIds.size) {
            userInfoList.add(TPUserInfo().apply {
                userId = "0"    // 続き取得用の項目であることを示す
                fullAcct = ""
                name = "..."
                profileUrl = null
                createdAt = nextPos.toLong()    // nextPos を設定
                updatedAt = now
            })
        }
    }

    private fun showNoRetweetsUsers() {
        val builder = MyAlertDialog.Builder(activity)
        builder.setTitle(R.string.menu_show_no_retweet_users)
        // The adapter reads userInfoList directly rather than a copy.
        val newAdapter = ScreenNameSelectDialogAdapter(activity, android.R.layout.simple_list_item_1, userInfoList)
        adapter = newAdapter
        builder.setAdapter(newAdapter, null)
        builder.setPositiveButton(R.string.common_ok, null)

        val dialog = builder.create()
        // position is used straight as an index into userInfoList, which holds the rows in display
        // order.
        dialog.listView?.setOnItemClickListener { _, _, position, _ ->
            val info = userInfoList[position]
            if (info.userId == "0") {
                // The load-more row is removed before the lookup, so the new rows follow the users
                // already shown.
                userInfoList.removeAt(position)
                adapter?.notifyDataSetChanged()
                // createdAt is read back as the index where the next lookup starts.
                val nextStartPos = info.createdAt.toInt()
                logger.dd("new lookup [$nextStartPos], [$position]")
                doLookup(nextStartPos)
            } else {
                // A user row opens that user's timeline by screen name.
                LaunchTwMainActivityPresenter(activity).showUserTimeline(true, ScreenName(info.fullAcct))
            }
        }
        dialog.show()
    }

    companion object {
        /**
         * Number of ids sent in one lookupUsers call.
         */
        private const val PAGE_SIZE = 50
    }
}
