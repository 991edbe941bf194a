/*
 * Drives the OAuth 2.0 prompts of a Twitter timeline tab. Each path ends, if the user agrees, in
 * startOAuth2Activity, which launches the authorization screen through the fragment's activity
 * result launcher. A TwitterException with status 400 or 401 opens a confirm dialog that clears
 * the account's stored OAuth 2.0 info before authorization restarts. Other errors fall back to the
 * common error message. The mismatch dialog and the no-token snackbar also lead to authorization,
 * and dialogs are titled with the account's @screen name and shown with its user icon.
 */
package com.fennoria.pf_tw.timeline.presenter

import com.fennoria.domain.ServiceType
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_tw.R
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLogger
import twitter4j.TwitterException
import com.google.android.material.snackbar.Snackbar
import com.fennoria.shared_core.R as CommonR

class OAuth2Presenter(private val f: TwTimelineFragment) {
    val logger: MyLogger = f.logger

    private fun showReauthOAuth2ConfirmDialog(e: TwitterException) {
        val context = f.requireContext()
        val headerMessage = f.getString(R.string.failed_to_authorize_to_twitter_and_confirm_to_reauthorize)
        // Appends the exception's message below a separator, so the server's reason appears under
        // the explanation.
        val errorMessage = "\n\n----\n" + e.message
        val message = headerMessage + errorMessage
        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        builder.run {
            setMessage(message)
            setPositiveButton(CommonR.string.common_ok) {
                // Stored OAuth 2.0 info for this account is cleared (no expiry: no token) before
                // authorization restarts.
                f.accountRepository.updateAccountOAuth2Info(f.tabAccountId, "", "", "", null)
                startOAuth2Activity()
            }
            setNegativeButton(CommonR.string.common_cancel)
            // The screen name is looked up by the tab's account id and is used for both the title
            // and the icon lookup below.
            val screenName = f.accountRepository.getAccountByAccountId(
                f.tabAccountId.withTwitterInstance
            )?.screenName
            setTitle("@$screenName")

            FragmentUtil.createDialogAndShowDialogWithUserIcon(
                builder,
                screenName!!.withTwitterInstance,
                ServiceType.Twitter,
                f
            )
        }
    }

    private fun startOAuth2Activity() {
        val context = f.requireContext()
        val intent = f.activityProvider.createOAuth2ActivityIntent(
            context
        )
        f.oauth2ActivityLauncher.launch(intent)
    }

    fun showMisAccountAuthDialog(newScreenName: String) {
        val context = f.requireContext()
        val curScreenName = f.accountRepository.getAccountByAccountId(
            f.tabAccountId.withTwitterInstance
        )?.screenName
        // The format string receives the newly authorized name first and the tab's current name
        // second.
        val message = f.getString(
            R.string.authorized_account_not_match_to_current_account,
            newScreenName,
            curScreenName
        )
        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        builder.run {
            setMessage(message)
            setPositiveButton(CommonR.string.common_ok) {
                startOAuth2Activity()
            }
            setNegativeButton(CommonR.string.common_cancel)
            setTitle("@$curScreenName")

            FragmentUtil.createDialogAndShowDialogWithUserIcon(
                this,
                curScreenName!!.withTwitterInstance,
                ServiceType.Twitter,
                f
            )
        }
    }

    /**
     * OAuth 2.0 PKCE トークンがない場合、メッセージ表示とOAuth 2.0をかけるのエリアを表示する
     */
    fun showOAuth2RequestSnackBarIfNoToken(): Boolean {
        // OAuth 2.0 PKCE トークン確認
        val tabAccount = f.pagerFragmentViewModel.tabAccount ?: return false
        // Returns false both when the tab account is unknown and when it already holds OAuth 2.0
        // info, so a true result means the no-token path was taken.
        if (tabAccount.hasOAuth2Info) {
            // トークンあり
            return false
        }

        // トークンなし
        logger.dd("OAuth 2.0 PKCE トークンなし")
        // The snackbar is only shown while fennoRiaActivity is non-null, but true is returned
        // either way.
        f.fennoRiaActivity?.apply {
            // ブックマーク表示が必要な旨とOAuth 2.0認証を促すエリアを表示する
            val message = f.getString(R.string.require_authorization_for_bookmark)
            val actionTitle = f.getString(R.string.authorize)
            // Uses the fragment's view as the anchor, and the action button starts authorization
            // directly without a further dialog.
            Snackbar.make(f.requireView(), message, Snackbar.LENGTH_LONG).setAction(actionTitle) {
                // OAuth 2.0 PKCE認証実行
                startOAuth2Activity()
            }.show()
        }
        return true
    }

    fun showReauthOAuth2ConfirmDialogOrCommonErrorMessageToast(ex: Throwable) {
        // For example, status 401 opens the reauthorize dialog, while 403 or a non-Twitter
        // exception goes to the common toast or dialog.
        if (ex is TwitterException && (ex.statusCode == 400 || ex.statusCode == 401)) {
            showReauthOAuth2ConfirmDialog(ex)
            return
        }
        CoroutineUtil.showCommonErrorMessageToastOrDialog(f.activity, ex)
    }
}
