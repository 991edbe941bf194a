/*
 * Builds and shows a per-account menu dialog whose title is the account name, with a small OAuth
 * 2.0 icon when the account has OAuth 2.0 info. Its entries cover delete, per-service
 * re-authentication, icon reload and instance or server info, account colour and alias, and
 * debug-only OAuth 2.0 token entries. Each entry's action runs only when tapped. Several actions
 * dismiss the dialog passed in as currentDialog, and the colour, alias and token-refresh paths
 * then call reshow to open a fresh account list. Background work runs in tp.lifecycleScope, so it
 * is tied to the lifecycle of tp.
 */
package com.fennoria.main_usecase_impl.usecase

import org.koin.core.component.KoinComponent

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.presenter.ShowMkyServerInfoPresenter
import com.fennoria.core_fediverse.presenter.ShowMstInstanceInfoPresenter
import com.fennoria.core_fediverse.util.MastodonAccountLoader
import com.fennoria.core_fediverse.util.MisskeyAccountLoader
import com.fennoria.core_tw.TwitterInstanceProviderImpl
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.IconSize
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.UserWrap
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.AccountLoader
import com.fennoria.shared_core.util.AlertDialogBuilderWrapper
import com.fennoria.shared_core.util.appendWith
import com.fennoria.shared_core.util.getAccountAliasOrScreenName
import com.fennoria.shared_core.util.TPDialogUtil

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.fixBounds
import jp.quasatro.util.TkConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import twitter4j.TwitterException

/**
 * tp supplies the context, coroutine scope and providers; currentDialog is the dialog this menu
 * was opened from, may be null, and is what the actions and reshow dismiss.
 */
class ShowAccountSubMenuPresenter(private val tp: FennoRiaInterface, private val currentDialog: IconAlertDialog?) :
    KoinComponent {
    /**
     * Lazy, so the Twitter instance provider is created only when the debug token refresh actually
     * runs.
     */
    val twitterInstanceProvider by lazy { TwitterInstanceProviderImpl() }
    /**
     * Entries appear in the order addMenu is called below, so moving a block moves its menu row.
     */
    fun show(
        account: TPAccount,
        currentAccountIdWIN: AccountIdWIN,
        position: Int,
        accountList: MutableList<TPAccount>,
        userWrap: UserWrap?
    ) {
        val iconAlertDialogBuilder = tp.createIconAlertDialogBuilderFromIconProvider()
        val sb = SpannableStringBuilder()

        // タイトル: アカウント名 (+ OAuth 2.0 アイコン)
        if (account.serviceType.isTwitter) {
            // Twitter titles get an "@" prefix, e.g. "@alice", while other services use
            // getAccountAliasOrScreenName as is.
            sb.append("@" + account.screenName)
        } else {
            sb.append(account.getAccountAliasOrScreenName())
        }
        if (account.hasOAuth2Info) {
            sb.append(" ")
            val drawable = TPIcons.oauth2.toDrawable(tp, IconSize(24))
            // Bounds are fixed on the drawable before it is attached to the "o2" text.
            drawable.fixBounds()
            sb.appendWith("o2").drawable(drawable, 0f)
        }
        val subTitle = sb.toString()

        // アカウント削除
        iconAlertDialogBuilder.addMenu(MenuIcon(TPIcons.deleteAccount), R.string.account_delete) {
            // Refuses to delete the account currently in use, compared by AccountIdWIN, and shows
            // a toast instead.
            if (account.accountIdWIN == currentAccountIdWIN) {
                Toast.makeText(tp, R.string.cannot_delete_current_account, Toast.LENGTH_SHORT).show()
            } else {
                showAccountDeleteConfirmDialog(tp, account)
            }
        }

        // Taittsuu gets no re-auth entry; the other four services each add one login entry.
        when (account.serviceType) {
            ServiceType.Twitter -> {
                // Twitter 再認証
                iconAlertDialogBuilder.addMenu(MenuIcon(TPIcons.login), R.string.account_reauth) {
                    logger.ii("再認証開始")
                    // Twitter re-auth starts credential verification for this account id, then
                    // closes the originating dialog.
                    TwVerifyCredentialsUseCase(tp, account.accountId).start()
                    currentDialog?.dismiss()
                }
            }

            ServiceType.Mastodon -> {
                // Mastodon アクセストークンを更新する
                iconAlertDialogBuilder.addMenu(MenuIcon(TPIcons.login), R.string.account_reauth) {
                    logger.ii("再認証開始")
                    // Mastodon and Misskey share the same access-token refresh path.
                    RefreshAccessTokenPresenter(tp).refreshAccessToken(account)
                    currentDialog?.dismiss()
                }
            }

            ServiceType.Misskey -> {
                // Misskey アクセストークンを更新する
                iconAlertDialogBuilder.addMenu(MenuIcon(TPIcons.login), R.string.account_reauth) {
                    logger.ii("再認証開始")
                    RefreshAccessTokenPresenter(tp).refreshAccessToken(account)
                    currentDialog?.dismiss()
                }
            }

            ServiceType.Bluesky -> {
                iconAlertDialogBuilder.addMenu(MenuIcon(TPIcons.login), R.string.account_reauth) {
                    logger.ii("再ログイン開始")
                    // ブルースカイのログイン画面を開く
                    val i = tp.activityProvider.createLoginToBlueskyActivityIntent(tp)
                    // The target account name is passed as an extra so the Bluesky login screen
                    // re-logs that account, and the screen is launched through timelineLauncher.
                    i.putExtra("RE_LOGIN_TARGET_ACCOUNT_NAME", account.screenName.rawValue)
                    tp.timelineLauncher.launch(i)
                    currentDialog?.dismiss()
                }
            }

            ServiceType.Taittsuu -> {
                // 何もなし
            }
        }

        // サービスごとの個別メニュー
        when (account.serviceType) {
            ServiceType.Twitter,
            ServiceType.Taittsuu,
            ServiceType.Bluesky,
                -> Unit // 個別メニューは無し

            // Icon reload is offered only here, matching reloadIcon, which throws for every other
            // service.
            ServiceType.Mastodon,
            ServiceType.Misskey,
                -> {
                // アイコン再読み込み
                iconAlertDialogBuilder.addMenu(
                    MenuIcon(TPIcons.reload),
                    "アイコンのリロード",
                ) {
                    reloadIcon(account)
                    currentDialog?.dismiss()
                }
            }
        }

        when {
            // Subjectless when with no else: only Mastodon or Misskey accounts get an info entry,
            // and other services fall through silently.
            account.serviceType.isMastodon -> {
                // インスタンス情報表示
                iconAlertDialogBuilder.addMenu(
                    MenuIcon(TPIcons.debugInfo),
                    R.string.menu_instance_info,
                ) {
                    ShowMstInstanceInfoPresenter(tp, logger, tp.accountProvider).show(account.instanceName)
                }
            }

            account.serviceType.isMisskey -> {
                // サーバー情報表示
                iconAlertDialogBuilder.addMenu(
                    MenuIcon(TPIcons.debugInfo),
                    R.string.menu_server_info,
                ) {
                    ShowMkyServerInfoPresenter(tp).show(account.instanceName)
                }
            }
        }

        // アカウントの色変更
        val pieceOfColor = MenuIcon(
            TPIcons.colorSampleIcon,
            account.accountColor?.let { TPColor(it) } ?: TPColor.COLOR_TRANSPARENT
        )
        iconAlertDialogBuilder.addMenu(pieceOfColor, R.string.menu_change_account_color) {
            // After the colour dialog finishes, reshow rebuilds the account list so the new colour
            // is visible.
            tp.mainUseCaseProvider.showChangeAccountColorDialog(tp, account) { reshow() }
        }

        // アカウントの別名変更
        iconAlertDialogBuilder
            .addMenu(
                MenuIcon(TPIcons.changeAccountAlias),
                R.string.change_account_alias,
            ) {
                changeAccountAlias(account)
            }

        // OAuth 2.0 関連の動作確認用（デバッグモードのみ）
        if (TkConfig.debugMode && account.hasOAuth2Info) {
            val now = System.currentTimeMillis()
            val expiredAt = account.oauth2ExpiredAt!!
            // Both times are truncated to seconds before subtracting, e.g. expiredAt
            // 1_700_000_065_900 and now 1_700_000_000_100 give 65 sec; the result is negative once
            // expired. It assumes oauth2ExpiredAt is set whenever hasOAuth2Info is true.
            val expiredAfterSec = expiredAt / 1000 - now / 1000

            // Display-only row: the value is fixed when the menu is built, and tapping it does
            // nothing.
            iconAlertDialogBuilder.addMenu(
                MenuIcon(TPIcons.debugInfo),
                "OAuth 2.0 PKCE トークン残り時間: " + expiredAfterSec + "sec",
            ) { }

            iconAlertDialogBuilder.addMenu(
                MenuIcon(TPIcons.reload),
                "OAuth 2.0 PKCE トークンの強制リフレッシュ",
            ) {
                doTwitterPKCETokenRefresh(account)
            }
        }

        // The dialog is styled with the account's colour and icon, with subTitle shown under the
        // screen name.
        val dialog = TPDialogUtil.createDialogWithAccountColorAndIcon(
            tp,
            tp.lifecycleScope,
            logger,
            AlertDialogBuilderWrapper(iconAlertDialogBuilder),
            account,
            account.screenNameWIN,
            subTitle,
        )
        dialog.show()
    }

    /**
     * Deletes the cached account data store for this screen name, then reloads the account through
     * AccountLoader. Both steps run in the same coroutine, so the load always follows the
     * deletion.
     */
    private fun reloadIcon(account: TPAccount) {
        tp.lifecycleScope.launch {
            when (account.serviceType) {
                ServiceType.Mastodon -> {
                    val loader = MastodonAccountLoader(logger)

                    // キャッシュ削除
                    loader.makeMastodonAccountDataStore(screenNameWIN = account.screenNameWIN).delete()
                }

                ServiceType.Misskey -> {
                    val loader = MisskeyAccountLoader(logger)

                    // キャッシュ削除
                    loader.makeMisskeyAccountDataStore(screenNameWIN = account.screenNameWIN).delete()
                }

                // Not reachable from show, which adds the reload entry only for Mastodon and
                // Misskey; if reached, the exception is thrown inside the launched coroutine.
                ServiceType.Twitter,
                ServiceType.Bluesky,
                ServiceType.Taittsuu,
                    -> throw IllegalStateException("not supported")
            }

            // リロード
            AccountLoader(logger, tp).loadAsync(listOf(account), listOf(account.serviceType))
        }
    }

    private fun changeAccountAlias(account: TPAccount) {
        val mainUseCaseProvider = tp.mainUseCaseProvider

        // Opens the alias dialog and rebuilds the account list when it completes.
        mainUseCaseProvider.showChangeAccountAliasDialog(tp, account) { reshow() }
    }

    /**
     * Forces a Twitter OAuth 2.0 token refresh on the IO dispatcher, passing true as the second
     * argument. It then resumes in lifecycleScope to show the toast and reshow. Nothing happens if
     * the refresh returns false.
     */
    private fun doTwitterPKCETokenRefresh(account: TPAccount) {
        tp.lifecycleScope.launch {
            try {
                val completed = withContext(Dispatchers.IO) {
                    twitterInstanceProvider.refreshOAuth2TokenIfExpired(account.accountId, true)
                }
                if (completed) {
                    Toast.makeText(tp, "トークンリフレッシュ完了", Toast.LENGTH_SHORT).show()
                    reshow()
                }
            } catch (e: TwitterException) {
                // Only TwitterException is caught and forwarded to the event bus; any other
                // exception propagates out of the coroutine.
                tp.eventBus.handleException(e)
            }
        }
    }

    /**
     * Dismisses the originating dialog, then posts the new account list to the main looper so it
     * opens after the current callback returns.
     */
    private fun reshow() {
        currentDialog?.dismiss()
        Handler(Looper.getMainLooper()).post {
            // 改めてアカウント一覧を表示
            ShowAccountListPresenter(tp).show()
        }
    }

    /**
     * Taken from tp once, at construction.
     */
    private val logger = tp.logger

    /**
     * Asks for confirmation; Yes starts DeleteAccountUseCase in tp's lifecycle scope, and No has a
     * null listener, so it only closes the dialog.
     */
    private fun showAccountDeleteConfirmDialog(tp: FennoRiaInterface, account: TPAccount) {
        val builder = MyAlertDialog.Builder(tp)
        builder.setAppIcon()
        // Unlike the menu title in show, this title always uses "@" plus screenName for every
        // service.
        builder.setTitle("@" + account.screenName)
        builder.setMessage(R.string.account_delete_confirm)
        builder.setPositiveButton(com.fennoria.common.R.string.common_yes) { _dialog, _whichButton ->
            logger.d("DeleteAccountTask, execute")
            DeleteAccountUseCase(
                account = account,
                tp = tp,
                coroutineScope = tp.lifecycleScope,
                tabDataStore = tp.tabDataStore,
                accountRepository = tp.accountRepository,
            ).start()
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_no, null)

        val dialog = builder.create()
        dialog.show()
    }
}
