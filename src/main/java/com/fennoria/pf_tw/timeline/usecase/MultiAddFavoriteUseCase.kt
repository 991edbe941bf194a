/*
 * Favorites a batch of tweet IDs one at a time through the v1 API, then updates the fragment's
 * timeline list with the returned statuses. start launches on the fragment's coroutine scope,
 * shows a progress dialog and runs the request loop on Dispatchers.Default. It closes the dialog
 * and, if the account did not change meanwhile, applies the results on the original context. The
 * loop reports progress back on the main dispatcher, and any thrown error goes to the pager view
 * model's handleException.
 */
package com.fennoria.pf_tw.timeline.usecase

import android.content.Context
import android.widget.Toast
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.v1
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Stats
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.pf_tw.timeline.TwitterFragmentViewModel
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.shared_core.util.FavLikeSelector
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

class MultiAddFavoriteUseCase(
        private val f: TwTimelineFragment,
        private val mIds: LongArray,
                             ) {
    /**
     * Created on first use, which is the show call in start.
     */
    private val progressDialogSupport: ProgressDialogSupport by lazy { ProgressDialogSupport() }
    private val logger: MyLogger = f.logger
    
    fun start() {
        // Without a context nothing is launched and no request is made.
        val context = f.safeGetContext() ?: return
        f.coroutineTarget.launch {
            logger.dd { "start" }
            try {
                // Created before the network work so that an account switch during the loop is
                // detected afterwards.
                val accountChangeDetector = AccountChangeDetector(f.accountProvider)
                val result = try {
                    progressDialogSupport.show(context, "Sending...")
                    Stats.useNetworkConnection {
                        withContext(Dispatchers.Default) {
                            val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
                            doInBackgroundWithInstanceFragment(twitter, f)
                        }
                    }
                } finally {
                    // Runs even when the loop throws, so the dialog never stays open after a
                    // failure.
                    progressDialogSupport.close()
                }
                logger.dd { "done, start after logic" }
                // Skips the toast and list update, though statuses already saved to the database
                // during the loop stay saved.
                if (accountChangeDetector.isAccountIdChanged()) return@launch
                // Acts as a cancellation checkpoint, and a cancellation thrown here reaches the
                // Throwable handler below.
                yield()
                onPostExecuteWithContextFragment(result, context, f)
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }
    
    /**
     * i counts finished requests, so three IDs show [0/3], [1/3], [2/3], then [3/3] after the
     * loop.
     */
    private suspend fun publishProgress(i: Int, max: Int) {
        withContext(Dispatchers.Main) {
            progressDialogSupport.setMessage("Sending...[" + i + "/" + max + "]")
        }
    }
    
    suspend fun doInBackgroundWithInstanceFragment(twitter: Twitter, fragment: LegacyTimelineFragment): java.util.ArrayList<twitter4j.Status> {
        // execute on background thread
        fragment.pagerFragmentViewModel.firebaseAnalyticsSelectItem("/twitter/MultiAddFavorite")
        
        // Throws before any request is sent, and start's catch passes the exception on.
        if (fragment.mainActivityViewModel.editionType.isついぺんリサーチ() || TPConfig.useOfficialAppForTweetOperation.value) {
            throw IllegalStateException("\u3064\u3044\u307a\u3093\u30ea\u30b5\u30fc\u30c1\u3067\u306f\u5b9f\u884c\u3067\u304d\u307e\u305b\u3093")
        }
        
        val ret = ArrayList<Status>()
        for (i in mIds.indices) {
            val id = mIds[i]
            
            // 進捗表示更新
            publishProgress(i, mIds.size)
            
            MyLog.dd("createFavorite($id)")
            // A null result is not collected, but the wait after it still happens.
            val status = fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(null, "createFavorite") {
                TPTwitterAPIGate(logger).call("v1.createFavorite") {
                    twitter.v1.createFavorite(id)
                }
            }
            if (status != null) {
                // 成功
                val timelineDefaultViewModel = fragment.twitterFragmentViewModel as TwitterFragmentViewModel
                timelineDefaultViewModel.saveToDatabaseForReplaceAction(status, fragment.viewModel)
                ret.add(status)
            }
            
            // 次のリクエストまで 1.1 秒待つ
            delay(1100)
        }
        // 進捗表示更新
        publishProgress(mIds.size, mIds.size)
        
        // Holds only successful results, so it can be shorter than mIds.
        return ret
    }
    
    private fun onPostExecuteWithContextFragment(ret: java.util.ArrayList<twitter4j.Status>?, context: Context, fragment: LegacyTimelineFragment) {
        if (ret == null) {
            fragment.pagerFragmentViewModel.handleException(null)

        } else {
            // トースト表示
            val msg = FavLikeSelector.favOrLike(R.string.created_favorite_message_favorite)
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            
            // 結果に含まれるステータスでリスト上の同じIDのステータスを置き換える
            for ((index, statusListData) in fragment.viewModel.mStatusList.withIndex()) {
                if (statusListData.type == ListData.Type.TW_STATUS) {
                    val database = statusListData.idAsLong
                    val status = ret.firstOrNull { it.id == database }
                    if (status != null) {
                        // ステータス更新
                        fragment.viewModel.mStatusList[index] = StatusListData(status.id, status)
                    }
                }
            }
            // Notified once, after all replacements.
            fragment.viewModel.notifyListDataChanged()
        }
        
        // Runs on both branches, after any list change.
        fragment.mainActivityViewModel.unreadCountUpdated.call()
    }
    
}
