/*
 * While composing a reply, offers to switch the posting account to the account that the replied-to
 * status was itself replying to, if that account is registered. confirm runs a chain of early
 * returns: a reply status id must be set, the status must be cached in DBCache, it must name a
 * reply target with a non-empty screen name and a positive user id, that name must differ from the
 * current one, and a registered account must match. Only then does a dialog appear, whose OK
 * button calls switchToOtherAccount; Cancel does nothing.
 */
package com.fennoria.compose.presenter

import android.content.DialogInterface
import com.fennoria.compose.R
import com.fennoria.compose.TweetComposeActivity
import com.fennoria.db_api.DBCache
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TPAccount
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog

class ConfirmAutoAccountChangeToReplyingUserOfInReplyToStatusPresenter(
    private val activity: TweetComposeActivity,
) {
    private fun showAccountAutoSelectConfirmDialog(account: TPAccount) {

        // 対象は既存アカウント
        MyLog.d("ConfirmAutoAccountChange: 返信Statusの返信先アカウントがあるので切替確認")
        val builder = MyAlertDialog.Builder(activity)
        // The title shows the change, for example "@me -> @other".
        builder.setTitle("@${activity.mScreenName} -> @${account.screenName}")
        builder.setMessage(R.string.account_change_confirm)
        // The switch happens only when the user taps OK, never without confirmation.
        builder.setPositiveButton(R.string.common_ok) { dialog, which
            ->
            // アカウント切替
            activity.switchToOtherAccount(account)
        }
        builder.setNegativeButton(R.string.common_cancel, null as DialogInterface.OnClickListener?)
        builder.create().show()
    }

    fun confirm() {
        // 返信先StatusからreplyToScreenNameのアカウントを取得して、
        // そのアカウントが保存されていたら自動的に切り替えるか確認する
        if (activity.mReplyData.inReplyToStatusId < 0) {
            // IDが無い
            MyLog.d("confirmAutoAccountChange: 返信Statusがないのでアカウント切替不要")
            return
        }
        val status = DBCache.sStatusCache.get(activity.mReplyData.inReplyToStatusId)
        if (status == null) {
            MyLog.w("ConfirmAutoAccountChange: 返信Statusが取得できないのでアカウント切替不可")
            return
        }

        val replyToScreenName = status.inReplyToScreenName?.let { ScreenName(it) }
        val replyToUserId = status.inReplyToUserId
        if (replyToScreenName == null || replyToScreenName.rawValue.isEmpty() || replyToUserId <= 0) {
            // リンクユーザーがない
            MyLog.d("ConfirmAutoAccountChange: 返信Statusに返信先がないのでアカウント切替不要")
            return
        }

        // Only the screen name is compared here; an account with the same user id under a
        // different name still passes to the search.
        if (activity.mScreenName == replyToScreenName) {
            // すでに同じアカウントに切替済み
            MyLog.d("ConfirmAutoAccountChange: 既にそのアカウントなのでアカウント切替不要")
            return
        }

        // 切替先アカウントを検索する
        var switchingAccount: TPAccount? = null
        for (account in activity.accountRepository.accounts) {
            // The first account matching either the user id or the screen name wins, in repository
            // order.
            if (account.accountId.valueAsLong == replyToUserId || account.screenName == replyToScreenName) {
                // 切替先インスタンス
                switchingAccount = account
                break
            }
        }

        if (switchingAccount == null) {
            // 対象アカウントがない
            MyLog.d("ConfirmAutoAccountChange: 返信Statusの返信先アカウントを持っていないのでアカウント切替不要")
            return
        }

        // アカウント切替確認ダイアログを表示して、アカウント切替を実行する
        showAccountAutoSelectConfirmDialog(switchingAccount!!)
    }
}
