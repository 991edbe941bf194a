/*
 * Runs a retweet, unretweet, favorite or unfavorite on one status in the background for a timeline
 * fragment, saves the outcome to the database, then shows a toast and patches the fragment's
 * in-memory status list. The task works under the action's account when one is given, otherwise
 * under the pane account. A 404 on an undo action still saves the original status and rethrows;
 * post-execute then treats the status as already deleted and updates the list from the original
 * status. The companion's reflectToTimeline finds list entries by status id, removes or replaces
 * them, and for unfavorites also clears the favorite tab's database record.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.Context
import android.widget.Toast

import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.MenuAction
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPAccount
import com.fennoria.shared_core.presenter.ShowTwitterExceptionMessagePresenter
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment

import twitter4j.Twitter
import twitter4j.TwitterException

class CommonActionTask(
    f: TimelineFragment,
    private val mStatus: twitter4j.Status?,
    private val mAction: MenuAction,
    private val mAccount: TPAccount?,
    private val firebaseAnalytics: FirebaseAnalyticsCompat,
) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, twitter4j.Status?, TimelineFragment>(f, mAccount?.accountId ?: f.paneAccountId) {
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: TimelineFragment, vararg params: String): twitter4j.Status? {

        // A null status gives a null result with no stored exception, so post-execute ends in the
        // generic error toast.
        if (mStatus == null) {
            logger.e("CommonActionTask: status is null")
            return null
        }

        var result: twitter4j.Status? = null
        try {
            firebaseAnalytics.selectItem("/twitter/$mAction", f.requireContext())

            result = when (mAction) {
                MenuAction.Retweet -> f.lastTwitterRequestDelegate.withProfile("retweetStatus") { twitter.retweetStatus(mStatus.id) }
                // Uses the user's own retweet id when the status carries one (any value other than
                // -1), otherwise the status id itself.
                MenuAction.RemoveRetweet -> f.lastTwitterRequestDelegate.withProfile("unRetweetStatus") {
                    // 自分のリツイートに対して解除する場合は current_user_retweet の id を使う
                    if (mStatus.currentUserRetweetId != -1L) { // retweetID があり
                        logger.dd("unRetweetStatus, current_user_retweet.id[${mStatus.currentUserRetweetId}]")
                        twitter.unRetweetStatus(mStatus.currentUserRetweetId)
                    } else { // retweetID なし(通常のツイートステータス)
                        logger.dd("unRetweetStatus, status.id[${mStatus.id}]")
                        twitter.unRetweetStatus(mStatus.id)
                    }
                }
                MenuAction.AddFavorite -> f.lastTwitterRequestDelegate.withProfile("createFavorite") { twitter.createFavorite(mStatus.id) }
                MenuAction.RemoveFavorite -> f.lastTwitterRequestDelegate.withProfile("destroyFavorite") { twitter.destroyFavorite(mStatus.id) }
                else -> {
                    // Any other action returns null before the database save, and post-execute
                    // reports that as an error.
                    return null
                }
            }

            // DB保存
            val context = f.activity
            // The save runs on the background thread, so the database holds the change before
            // post-execute touches the list.
            f.saveToDatabaseForCommonAction(context, result, mAction)
        } catch (e: TwitterException) {
            // 404 Not Found の場合は保存だけしてあげる
            when (mAction) {
                MenuAction.RemoveRetweet, MenuAction.RemoveFavorite -> {
                    // A 404 while undoing means it is already gone, so the original status is
                    // saved as if the undo had succeeded.
                    if (e.resourceNotFound()) {
                        f.saveToDatabaseForCommonAction(f.activity, mStatus, mAction)
                    }
                }
                else -> {
                    // RetweetやFavorite追加の場合は省略
                }
            }
            // 呼び出し元にも例外伝搬
            throw e
        }
        return result
    }

    override fun onPostExecuteWithContextFragment(result: twitter4j.Status?, context: Context, f: TimelineFragment) {
        // Post-execute is skipped entirely if the fragment died or its Twitter account changed
        // while the task ran.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return

        // Only the task still registered as current goes on; a superseded task ends without a
        // toast or a list update.
        if (f.unsetCurrentTask(this)) { // このスレッド＝現在処理中のスレッド？
            // 取り消し対象が既に削除済み(404)か
            val alreadyDeleted: Boolean = when (mAction) {
                // True only for an undo action whose stored exception is a 404; for example,
                // RemoveFavorite with a 404 gives true and Retweet with a 404 gives false.
                MenuAction.RemoveRetweet, MenuAction.RemoveFavorite ->
                    if (mTwitterException?.resourceNotFound() == true) {
                        true
                    } else {
                        false
                    }
                else -> false
            }

            // Either a response or an already-deleted undo counts as success; anything else shows
            // an error.
            if (result != null || alreadyDeleted) {
                // Toastを表示
                var messageId = 0
                when (mAction) {
                    MenuAction.Retweet -> {
                        messageId = R.string.retweeted_message
                        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show()
                    }
                    MenuAction.RemoveRetweet -> {
                        messageId =
                            if (alreadyDeleted)
                                R.string.already_deleted_message
                            else
                                R.string.remove_retweeted_message
                        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show()
                    }
                    MenuAction.AddFavorite -> {
                        // FavLikeSelector picks the favorite-worded or like-worded resource from
                        // the favorite-worded id.
                        messageId = FavLikeSelector.favOrLike(R.string.created_favorite_message_favorite)
                        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show()
                    }
                    MenuAction.RemoveFavorite -> {
                        messageId = FavLikeSelector.favOrLike(R.string.destroyed_favorite_message_favorite)
                        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show()
                    }
                    else -> {}
                }

                // リスト表示更新
                val currentAccountId = f.mTabAccountId
                val affectedAccountId = mAccount?.accountId
                // The list is patched only when no account was given or the action's account is
                // the tab's current account.
                if (affectedAccountId == null || affectedAccountId == currentAccountId) {
                    if (!alreadyDeleted) {
                        // アクションの結果は、APIの応答を使ってリストに反映
                        // RT解除の場合は mStatus を使う
                        if (mAction != MenuAction.RemoveRetweet) {
                            // For RemoveRetweet the entry is matched by the status the user acted
                            // on rather than the API response.
                            reflectToTimeline(f, result, mAction)
                        } else {
                            reflectToTimeline(f, mStatus, mAction)
                        }
                    } else {
                        // APIの応答がnullの場合と同じなのでAPIに使ったステータスを擬似的に返す
                        reflectToTimeline(f, mStatus, mAction)
                    }
                }
            } else {
                showErrorMessage(context)
            }
            // The unread count update fires after both success and error, but only for the current
            // task.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    /**
     * Initialized from the fragment during construction, so it is ready before doInBackground
     * runs.
     */
    private val logger = f.logger

    private fun showErrorMessage(context: Context) {
        // Twitter4J例外があり、それが403エラーの場合は二重実行エラーとみなす
        when (mAction) {
            MenuAction.Retweet -> {
                // A 403 on a retweet is shown as a duplicate-retweet error.
                if (mTwitterException?.statusCode == 403) {
                    ShowTwitterExceptionMessagePresenter.showDuplicateRetweetErrorMessage(context, true)
                    return
                }
            }
            MenuAction.AddFavorite -> {
                // A 403 on adding a favorite is shown as a duplicate-favorite error, worded by
                // FavLikeSelector.
                if (mTwitterException?.statusCode == 403) {
                    ShowTwitterExceptionMessagePresenter.showErrorMessage(
                        context,
                        context.getString(
                            FavLikeSelector.favOrLike(
                                R.string.cannot_favorite_duplicate_status_favorite,
                            ),
                        ),
                        true,
                    )
                    return
                }
            }
            else -> {
            }
        }
        // Other actions, and other status codes, fall through to the shared error toast.
        showCommonTwitterErrorMessageToast()
    }

    companion object {
        /**
         * 共通アクションに対してタイムラインからの反映処理
         */
        fun reflectToTimeline(
            f: TimelineFragment,
            status: twitter4j.Status?,
            action: MenuAction,
        ) {
            // A retweet leaves the list untouched; only the final notifyListDataChanged runs.
            if (action == MenuAction.Retweet) {
                // RTの場合は何もしない
                f.logger.d("reflectToTimeline: RT完了")
            } else {
                // リストを走査して該当ツイートを置き換え

                // 対象のインデックスを取得して後で更新(走査中に更新できない)
                val targetIndexList = f.viewModel.mStatusList
                    .mapIndexed { index, listData -> // add index(position) to pair
                        index to listData
                    }
                    .mapNotNull { pair ->
                        val listData = pair.second
                        // Keeps (index, entry) pairs for STATUS entries whose id matches; for
                        // example, entries [STATUS 10, other, STATUS 20] with status id 20 give
                        // [(2, entry20)]. A null status matches nothing.
                        if (listData.type == ListData.Type.STATUS) {
                            if (status != null && listData.getId() == status.id) {
                                // 一致したらリストに追加
                                pair
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    }

                // Pairs are collected first because the list can't change during the scan. Removal
                // is by entry, not by index, so earlier removals don't break later ones, and
                // replacement keeps list positions unchanged.
                targetIndexList.forEach { pair ->
                    // pairからインデックスと既存ListDataを取得
                    val position = pair.first
                    val existListData = pair.second

                    // listDataを新しいコマンド結果（のステータス）に置き換え
                    when (action) {
                        MenuAction.Delete, MenuAction.RemoveRetweet -> {
                            f.viewModel.mStatusList.remove(existListData)
                            f.viewModel.mLoadedIdSet.remove(existListData.getId())
                        }
                        else -> {
                            // The new entry keeps the old id and indent level, and carries the new
                            // status.
                            val newListData = StatusListData(existListData.getId(), status)
                            newListData.setIndentLevel(existListData.getIndentLevel())
                            f.viewModel.mStatusList[position] = newListData
                        }
                    }
                }

                // Fav取り消しならアクションによる変更をDB反映
                if (action == MenuAction.RemoveFavorite) {
                    val statusId = status!!.id
                    // The removed id is published to the shared view model, then the status is
                    // deleted from the main account's favorite tab records.
                    f.mainActivityViewModel.favoriteDataRemoved.value = statusId
                    val accountId = f.accountProvider.getMainAccountId()
                    val tabKey = PaneInfoImpl(PaneType.FAVORITE).tabKey
                    // Returning here also skips the notifyListDataChanged call at the end,
                    // although the in-memory list may already have changed.
                    if (tabKey == null) {
                        f.logger.ee("tabKey is null")
                        return
                    }
                    f.tabRepository.deleteStatusRecord(accountId, tabKey, statusId)
                    f.logger.dd("removed status in db")
                }
            }

            // リスト換装を通知
            f.viewModel.notifyListDataChanged()
        }
    }
}
