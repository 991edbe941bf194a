/*
 * Toggles whether retweets from the profiled user appear, then reads the relationship back from
 * the server and syncs local state. The background step flips the want-retweets flag, keeps the
 * notification setting, and sends the update. It then re-fetches the relationship, dumps its raw
 * JSON to the cache file, and updates and saves the no-retweets ID set. The UI step shows a toast,
 * stores the new relationship, re-emits the user to refresh the view, and signals an unread-count
 * update.
 */
package com.fennoria.profile_fragment_impl.usecase

import android.content.Context
import android.os.SystemClock
import android.widget.Toast
import com.fennoria.core.AppCache
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.profile_fragment_impl.ProfileFragment
import com.fennoria.timeline_fragment_impl.R
import jp.quasatro.util.MyLog
import twitter4j.Relationship
import twitter4j.Twitter
import twitter4j.TwitterObjectFactory

class RetweetTurnOnOffTask(profileFragment: ProfileFragment)
    : MyTwitterAsyncTaskWithInstanceFragment<String?, Void?, Relationship?, ProfileFragment>(profileFragment) {

    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: ProfileFragment,
        vararg params: String?
    ): Relationship? {
        // 現在の状態を読む
        val curRelationship = f.viewModel.relationship.value
        if (curRelationship == null) {
            MyLog.ee("relationship is null")
            return null
        }
        if (f.user == null) {
            MyLog.ee("user is null")
            return null
        }

        // リポストOFF/ONに設定する
        val targetUserId = f.user?.id ?: return null
        val notify = curRelationship.isSourceNotificationsEnabled
        // Inverts the current flag, so a source that now wants retweets (true) sends false and
        // turns them off.
        val wantRetweets = !curRelationship.isSourceWantRetweets

        f.lastTwitterRequestDelegate.withProfile("updateFriendship") {
            twitter.updateFriendship(targetUserId, notify, wantRetweets)
        }
        // Short pause after the update before the relationship is read back.
        SystemClock.sleep(100)

        // 成功したら関係情報を取得しなおして返す
        val relationship = f.lastTwitterRequestDelegate.withProfile("showFriendship") {
            twitter.showFriendship(f.tabAccountUserId.value, targetUserId)
        } as Relationship

        // dump relationship
        f.relationshipCacheFilename?.also {
            val rawJSON = TwitterObjectFactory.getRawJSON(relationship)
            f.dumpTabAccountCacheFile(mContextRef.get(), it, rawJSON)
            MyLog.dd("saved[$it], wantRetweets[${relationship.isSourceWantRetweets}]")
        }

        // ミュート設定を更新
        val noRetweetsIdsManager = AppCache.getNoRetweetsIdsManager(f.tabAccountUserId)
        // Follows the server's returned relationship rather than the requested value, so the local
        // set matches the server's answer.
        if (relationship.isSourceWantRetweets) {
            noRetweetsIdsManager.remove(relationship.targetUserId)
        } else {
            noRetweetsIdsManager.add(relationship.targetUserId)
        }
        // Saved synchronously here because this runs off the UI thread.
        noRetweetsIdsManager.saveBlocking(mContextRef.get()!!, f.tabAccountUserId)

        return relationship
    }

    override fun onPostExecuteWithContextFragment(result: Relationship?, context: Context, f: ProfileFragment) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        try {
            if (result == null) {
                Toast.makeText(f.activity, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
                return
            }

            // スクリーン名の取得
            val screenName = f.paneInfo.getTargetScreenName()

            // 成功メッセージの構築
            val relationship = f.viewModel.relationship.value
            // Read before the result is assigned below, so this is the state before the toggle:
            // true means retweets were just hidden and selects hide_retweet_done.
            val wantRetweets = if (relationship != null && relationship.isSourceWantRetweets) {
                true
            } else {
                false
            }
            val message = f.requireActivity().getString(
                if (wantRetweets) R.string.hide_retweet_done else R.string.show_retweet_done,
                screenName)

            // 表示
            Toast.makeText(f.activity, message, Toast.LENGTH_SHORT).show()

            // リレーションシップを反映する
            f.viewModel.relationship.value = result

            // override fragment's user, update ui
            val activity = f.fennoRiaActivity
            // In the background the new relationship is already stored, but the user re-emit and
            // the unread-count signal are skipped.
            if (activity == null || !activity.mIsForeground) {
                MyLog.w("バックグランドなので終了する")
                return
            }
            // Assigning the same value back re-emits it so that observers redraw the UI.
            f.viewModel.user.value = f.viewModel.user.value

            f.mainActivityViewModel.unreadCountUpdated.call()

        } catch (e: NullPointerException) {
            // A null dereference anywhere in the update is logged and swallowed, so the remaining
            // UI steps do not run.
            MyLog.e(e)
        }
    }
}
