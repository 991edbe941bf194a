/*
 * Toggles whether retweets from the profile's user are shown. The background step sends the
 * inverted retweet flag with the current notification flag, re-reads the relationship, caches its
 * raw JSON and updates the tab account's no-retweets ID list. Post-execute picks the toast from
 * the old relationship, stores the new one and re-renders only while the activity is in the
 * foreground.
 */
package com.fennoria.timeline_fragment_impl.profile.usecase

import android.content.Context
import android.os.SystemClock
import android.widget.Toast

import com.fennoria.core.AppCache
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.profile.ProfileFragment

import jp.quasatro.util.MyLog

import twitter4j.Relationship
import twitter4j.Twitter
import twitter4j.TwitterObjectFactory

class RetweetTurnOnOffTask(profileFragment: ProfileFragment) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, Relationship, ProfileFragment>(profileFragment) {
    /**
     * Returns null without any request when the fragment lacks a relationship or user;
     * post-execute turns that null into the common failure toast.
     */
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: ProfileFragment, vararg params: String): Relationship? {
        val paneInfo = f.paneInfo

        if (f.relationship == null) {
            MyLog.ee("mRelationship is null")
            return null
        }
        if (f.user == null) {
            MyLog.ee("user is null")
            return null
        }

        val userId = f.user ?.id ?: return null
        val deviceNotification = f.relationship ?: throw NullPointerException()
        val phoneNotification = deviceNotification.isSourceNotificationsEnabled
        val retweet = f.relationship ?: throw NullPointerException()
        // 現在の設定を反転してリツイート表示を切り替える
        val isRetweetOn = !retweet.isSourceWantRetweets
        // Only the retweet flag changes: with isSourceWantRetweets true, false is sent, and the
        // notification flag is passed back unchanged.
        f.withLastTwitterRequestProfile("updateFriendship") {
            twitter.updateFriendship(userId, phoneNotification, isRetweetOn)
        }
        // The relationship returned by showFriendship after this 100 ms pause, not the flag that
        // was sent, is what gets cached, listed and returned.
        SystemClock.sleep(100)
        val relationship = f.withLastTwitterRequestProfile("showFriendship") {
            twitter.showFriendship(
                    f.tabAccountUserId.value, // source.id
                    userId                             // target.id
            )
        }

        val filename = f.getRelationshipCacheFilename(paneInfo)
        if (filename != null) {
            val relationshipRawJSON = TwitterObjectFactory.getRawJSON(relationship)
            val context = mContextRef.get()
            f.dumpTabAccountCacheFile(context, filename, relationshipRawJSON)
            MyLog.dd("saved[" + filename + "], wantRetweets[" + relationship.isSourceWantRetweets + "]")
        }


        // リツイートOFFのIDリストを保存する
        val manager = AppCache.getNoRetweetsIdsManager(f.tabAccountUserId)
        // The no-retweets list follows the server's answer, and saveBlocking writes it before the
        // task finishes, even when there is no cache filename.
        if (relationship.isSourceWantRetweets) {
            manager.remove(relationship.targetUserId)
        } else {
            manager.add(relationship.targetUserId)
        }
        manager.saveBlocking(mContextRef.get() ?: throw NullPointerException(), f.tabAccountUserId)

        return relationship
    }

    override fun onPostExecuteWithContextFragment(result: Relationship?, context: Context, f: ProfileFragment) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this))
            return

        try {
            if (result == null) {
                Toast.makeText(f.activity, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
                return
            }

            val paneInfo = f.paneInfo
            val screenName = paneInfo.getParam("SCREEN_NAME")

            val activity = f.activity ?: throw NullPointerException()
            val deviceNotification = f.relationship ?: throw NullPointerException()
            // f.relationship still holds the state from before the toggle, so true (retweets were
            // shown) selects hide_retweet_done; this read must stay before the assignment below.
            var isRetweetOn = deviceNotification.isSourceWantRetweets
            val stringResId = if (isRetweetOn) {
                R.string.hide_retweet_done
            } else {
                R.string.show_retweet_done
            }
            val message = activity.getString(stringResId, screenName)

            Toast.makeText(f.activity, message, Toast.LENGTH_SHORT).show()

            // The new relationship is stored even in the background; only the re-render and
            // onFennoRiaPageLoaded are skipped.
            f.relationship = result
            val fennoRiaActivity = f.fennoRiaActivity
            if (fennoRiaActivity == null || !fennoRiaActivity.mIsForeground) {
                MyLog.w("バックグラウンドなので終了する")
                return
            }
            f.doRender()
            fennoRiaActivity.onFennoRiaPageLoaded()
        } catch (e: NullPointerException) {
            MyLog.e(e)
        }
    }
}
