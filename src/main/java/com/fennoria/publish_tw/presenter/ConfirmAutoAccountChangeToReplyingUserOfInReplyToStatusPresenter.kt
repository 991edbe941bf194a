/*
 * When the composer is replying, checks whether the replied-to status was itself a reply to a user
 * the user owns an account for, and if so offers to switch to that account. confirm reads the
 * activity's reply data and the status cache, and returns quietly as soon as any piece is missing
 * or no switch is needed. A confirmation dialog is shown for the first matching account only, and
 * its OK button calls activity.switchToOtherAccount.
 */
package com.fennoria.publish_tw.presenter

import android.content.DialogInterface
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TPAccount
import com.fennoria.domain_tw.TwitterDBCache
import com.fennoria.public_resource.R
import com.fennoria.publish_tw.TweetComposeActivity
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog

class ConfirmAutoAccountChangeToReplyingUserOfInReplyToStatusPresenter(
    private val activity: TweetComposeActivity
) {

    private fun showAccountAutoSelectConfirmDialog(account: TPAccount) {
        MyLog.d("ConfirmAutoAccountChange: 返信Statusの返信先アカウントがあるので切替確認")
        val builder = MyAlertDialog.Builder(activity)
        // The title shows the move from the current to the target account, e.g. "@alice -> @bob".
        builder.setTitle("@${activity.mScreenName} -> @${account.screenName}")
        builder.setMessage(R.string.account_change_confirm)
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok) { _: DialogInterface, _: Int ->
            activity.switchToOtherAccount(account)
        }
        // Cancel has no listener, so the dialog just closes and the current account stays.
        builder.setNegativeButton(com.fennoria.common.R.string.common_cancel, null as DialogInterface.OnClickListener?)
        builder.create().show()
    }

    /**
     * 自動アカウント切替の確認を行う
     */
    fun confirm() {
        // 返信先ステータスIDを取得
        if (activity.mReplyData.inReplyToStatusId < 0) {
            MyLog.d("confirmAutoAccountChange: 返信Statusがないのでアカウント切替不要")
            return
        }

        // 返信先ステータスを取得
        val relateTweet =
            TwitterDBCache.sStatusCache.get(activity.mReplyData.inReplyToStatusId) ?: run {
                MyLog.w("ConfirmAutoAccountChange: 返信Statusが取得できないのでアカウント切替不可")
                return
            }

        // 返信先ユーザー名を取得
        val replyingUserScreenName = relateTweet.getInReplyToScreenName()?.let { ScreenName(it) }
        val replyingUserId = relateTweet.getInReplyToUserId()
        // Both a non-empty screen name and a positive id are required; if either is missing, no
        // switch is offered.
        if (replyingUserScreenName == null || replyingUserScreenName.rawValue.isEmpty() || replyingUserId <= 0) {
            MyLog.d("ConfirmAutoAccountChange: 返信Statusに返信先がないのでアカウント切替不要")
            return
        }

        if (activity.mScreenName == replyingUserScreenName) {
            MyLog.d("ConfirmAutoAccountChange: 既にそのアカウントなのでアカウント切替不要")
            return
        }

        // 所有アカウントで対象を利用しているアカウントがあるか
        for (account in activity.accountRepository.accounts) {
            // An account matches on either id or screen name; the first match in repository order
            // wins and ends the loop.
            if (account.accountId.valueAsLong == replyingUserId ||
                account.screenName == replyingUserScreenName
            ) {
                showAccountAutoSelectConfirmDialog(account)
                return
            }
        }
        MyLog.d("ConfirmAutoAccountChange: 返信Statusの返信先アカウントを持っていないのでアカウント切替不要")
    }
}
