/*
 * Favorites each tweet id in mIds one at a time on a coroutine while a progress dialog is shown,
 * then swaps the matching rows of the fragment's timeline list for the returned statuses. start
 * shows the dialog and runs doInBackgroundWithInstanceFragment on the IO dispatcher inside
 * Stats.useNetworkConnection. It then closes the dialog and passes the result to
 * onPostExecuteWithContextFragment, unless the account changed in the meantime. Any throwable goes
 * to a common error message.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.usecase

import android.content.Context
import android.widget.Toast
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.Stats
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.Status
import twitter4j.Twitter

class MultiAddFavoriteUseCase(private val f: TimelineFragment, private val mIds: LongArray) {
    /**
     * Created lazily on first use and shared by start, which shows and closes it, and
     * publishProgress, which updates its message.
     */
    private val progressDialogSupport by lazy { ProgressDialogSupport() }
    private val logger: MyLogger = f.logger

    /**
     * Called from the IO loop, so it switches to Main before touching the dialog; i counts
     * finished items, so three ids show 0/3, 1/3 and 2/3, then 3/3 after the loop.
     */
    private suspend fun publishProgress(i: Int, max: Int) {
        withContext(Dispatchers.Main) {
            progressDialogSupport.setMessage("Sending...[$i/$max]")
        }
    }

    suspend fun doInBackgroundWithInstanceFragment(twitter: Twitter, instanceFragment: TimelineFragment)
            : ArrayList<Status> {
        instanceFragment.pagerFragmentViewModel.firebaseAnalyticsSelectItem("/twitter/MultiAddFavorite")

        // Checked before any request is sent; start catches the exception and shows the common
        // error message.
        if (instanceFragment.mainActivityViewModel.editionType.isついぺんリサーチ() ||
            TPConfig.useOfficialAppForTweetOperation.value) {
            throw IllegalStateException("ついぺんリサーチでは実行できません")
        }

        val statusList = arrayListOf<Status>()

        val max = mIds.size
        for (i in 0 until max) {
            publishProgress(i, mIds.size)

            val id = mIds[i]
            MyLog.dd("createFavorite($id)")
            // A null result is skipped, so the returned list can be shorter than mIds.
            val newStatus = instanceFragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile<twitter4j.Status>(
                null,
                "createFavorite"
            ) {
                twitter.createFavorite(id)
            }

            if (newStatus != null) {
                instanceFragment.viewModel.saveToDatabaseForReplaceAction(newStatus)
                statusList.add(newStatus)
            }
            // Fixed pause after every request, including the last, so three ids take at least 3.3
            // seconds.
            delay(1100L)
        }
        publishProgress(mIds.size, mIds.size)

        return statusList
    }

    private fun onPostExecuteWithContextFragment(result: ArrayList<Status>?, context: Context, instanceFragment: TimelineFragment) {
        if (result == null) {
            CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
        } else {
            // 正常処理
            Toast.makeText(context, FavLikeSelector.favOrLike(R.string.created_favorite_message_favorite), Toast.LENGTH_SHORT).show()

            // Each STATUS row is matched against the results by id and replaced in place with a
            // new StatusListData; rows with no match stay unchanged.
            for ((listDataIndex, listData) in instanceFragment.viewModel.mStatusList.withIndex()) {
                if (listData.type == ListData.Type.STATUS) {
                    val id = listData.getIdAsLong()
                    val status = result.firstOrNull { it.id == id }
                    if (status != null) {
                        instanceFragment.viewModel.mStatusList[listDataIndex] = StatusListData(status.id, status)
                    }
                }
            }
            instanceFragment.viewModel.notifyListDataChanged()
        }

        // Runs on both the error and success branches.
        instanceFragment.mainActivityViewModel.unreadCountUpdated.call()
    }

    fun start() {
        // Without a context nothing is launched and no request is made.
        val context = f.safeGetContext() ?: return

        f.coroutineTarget.launch {
            logger.dd("start")
            try {
                val accountChangeDetector = AccountChangeDetector(f.accountProvider)
                // The finally closes the dialog even when the request throws; the exception then
                // reaches the outer catch.
                val result = try {
                    progressDialogSupport.show(context, "Sending...")
                    Stats.useNetworkConnection {
                        withContext(Dispatchers.IO) {
                            val instance = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
                            doInBackgroundWithInstanceFragment(instance, f)
                        }
                    }
                } finally {
                    progressDialogSupport.close()
                }
                logger.dd("done, start after logic")

                // The detector is created before the requests, so results from an account that was
                // switched away during them are dropped with no toast or list update.
                if (accountChangeDetector.isAccountIdChanged()) {
                    return@launch
                }

                // Gives cancellation a chance to stop the coroutine before it touches the UI.
                yield()
                onPostExecuteWithContextFragment(result, context, f)
            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
        }
    }
}
