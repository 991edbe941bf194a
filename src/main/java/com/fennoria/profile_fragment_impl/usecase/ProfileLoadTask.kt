/*
 * Fetches a profile with showUser, using the pane's SCREEN_NAME param or, without one, the
 * authenticated account's screen name. It then writes the user's raw JSON to mCacheFilename. On
 * the UI thread the result is used only if the fragment is alive, its account unchanged and this
 * task is still its current one. It is stored on the fragment, and if the activity is in the
 * foreground the view is rendered, the follow state is loaded for other users' profiles, and
 * unread counts are refreshed.
 */
package com.fennoria.profile_fragment_impl.usecase

import android.content.Context
import android.widget.Toast
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.profile_fragment_impl.ProfileFragment
import com.fennoria.timeline_fragment_impl.R
import jp.quasatro.util.MyLog
import twitter4j.Twitter
import twitter4j.TwitterObjectFactory
import twitter4j.User

class ProfileLoadTask(fragment: ProfileFragment, private val mCacheFilename: String) : MyTwitterAsyncTaskWithInstanceFragment<String?, Void?, User?, ProfileFragment>(fragment) {
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: ProfileFragment, vararg params: String?): User? {
        // パラメータなしの場合はログイン中ユーザのプロフィール
        val paramScreenName = f.paneInfo.getParam("SCREEN_NAME")
        val user = f.withLastTwitterRequestProfile("showUser") {
            twitter.showUser(paramScreenName ?: twitter.screenName)
        }

        // ユーザプロフィールを保存する
        val rawJSON: String = TwitterObjectFactory.getRawJSON(user)
        f.dumpTabAccountCacheFile(mContextRef.get(), mCacheFilename, rawJSON)

        return user
    }

    override fun onPostExecuteWithContextFragment(user: User?, context: Context, f: ProfileFragment) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        // タスク完了マーク
        // タスク設定を解除
        if (!f.unsetCurrentTask(this)) {
            return
        }

        try {
            if (user == null) {
                Toast.makeText(f.activity, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
            } else {
                f.user = user

                val activity = f.fennoRiaActivity
                // In the background f.user is already updated, but rendering, the relationship
                // load and the unread refresh are all skipped.
                if (activity == null || !activity.mIsForeground) {
                    MyLog.w("バックグラウンドなので終了する")
                    return
                }

                // 表示更新
                f.doRender()

                // screen nameが指定されている場合はAPIでフォロー状態をチェック
                val paramScreenName = f.paneInfo.getParam("SCREEN_NAME")
                // The comparison is exact string equality, so a param of "abc" against a tab
                // account of "ABC" is treated as another user.
                if (paramScreenName == null || paramScreenName == f.tabAccountScreenName) {
                    // パラメータが無い場合、もしくはパラメータがタブアカウントのscreennameと同じ場合、自分のプロフィールなのでフォロー状態をチェックしない
                    MyLog.d("no screenname (may be me?)")
                } else {
                    val userId = user.id

                    // フォロー状態をチェックする(非同期タスク実行)
                    val task = RelationshipLoadTask(f, userId)
                    task.parallelExecute()
                }

                // プロフィール更新に伴い、未読数も更新する
                f.mainActivityViewModel.unreadCountUpdated.call()
            }
        } catch (e: NullPointerException) {
            // A NullPointerException from any step above is only logged, and later steps in the
            // block are skipped.
            MyLog.e(e)
        }
    }
}
