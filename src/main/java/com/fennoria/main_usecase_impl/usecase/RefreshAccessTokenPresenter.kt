/*
 * Handles a request to re-obtain an account's access token, choosing the action from the account's
 * service type. For Mastodon and Misskey accounts it shows a confirmation dialog, titled with the
 * account's screen name, asking the user to log in again as that account. Confirming starts that
 * service's login activity, with the account's raw instance name added as an extra. Twitter,
 * Taittsuu and Bluesky accounts only get a short toast saying the token cannot be re-obtained on
 * this service, and no activity is started.
 */
package com.fennoria.main_usecase_impl.usecase

import android.content.Intent
import android.widget.Toast
import com.fennoria.common.R as CommonResourceR
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_api.ActivityProvider

class RefreshAccessTokenPresenter(private val tp: FennoRiaInterface) {
    /**
     * Read from tp only on first use, and it is used only inside the Yes handlers, so Twitter,
     * Taittsuu and Bluesky requests never touch it.
     */
    private val activityProvider: ActivityProvider by lazy { tp.activityProvider }

    /**
     * Each service type named in the when gets its own branch, and no login activity starts
     * without the user tapping Yes.
     */
    fun refreshAccessToken(account: TPAccount) {
        when (account.serviceType) {
            ServiceType.Twitter -> {
                Toast.makeText(tp, "このサービスではアクセストークンの再取得はできません", Toast.LENGTH_SHORT).show()
            }
            ServiceType.Mastodon -> {
                val builder = createIconAlertDialogBuilderFromIconProvider(tp)
                builder.setTitle("@" + account.screenName)
                builder.setMessage(
                    "アクセストークンの再取得を行います。次の画面でこのアカウント(@" + account.screenName + ")で再ログインしてください"
                )
                // The handler checks the service type again when tapped; for an account that
                // reached this outer branch, only the Mastodon case matches.
                builder.setPositiveButton(
                    CommonResourceR.string.common_yes
                ) {
                    when (account.serviceType) {
                        ServiceType.Mastodon -> {
                            val intent = activityProvider.createLoginToMastodonActivityIntent(tp)
                            // The Mastodon path uses the key REFRESH_TARGET_INSTANCE_NAME while
                            // the Misskey path uses REFRESH_TARGET_SERVER_NAME, so the two keys
                            // must not be swapped.
                            intent.putExtra("REFRESH_TARGET_INSTANCE_NAME", account.instanceName.rawValue)
                            tp.startActivity(intent)
                        }
                        ServiceType.Misskey -> {
                            val intent = activityProvider.createLoginToMisskeyActivityIntent(tp)
                            intent.putExtra("REFRESH_TARGET_SERVER_NAME", account.instanceName.rawValue)
                            tp.startActivity(intent)
                        }
                        else -> {}
                    }
                }
                // Cancel has no handler attached, so backing out starts nothing.
                builder.setNegativeButton(CommonResourceR.string.common_cancel)
                builder.show()
            }
            ServiceType.Misskey -> {
                val builder = createIconAlertDialogBuilderFromIconProvider(tp)
                builder.setTitle("@" + account.screenName)
                builder.setMessage(
                    "アクセストークンの再取得を行います。次の画面でこのアカウント(@" + account.screenName + ")で再ログインしてください"
                )
                // This is the same dialog as the Mastodon branch; here the inner when reaches its
                // Misskey case, which sends the server name under REFRESH_TARGET_SERVER_NAME.
                builder.setPositiveButton(
                    CommonResourceR.string.common_yes
                ) {
                    when (account.serviceType) {
                        ServiceType.Mastodon -> {
                            val intent = activityProvider.createLoginToMastodonActivityIntent(tp)
                            intent.putExtra("REFRESH_TARGET_INSTANCE_NAME", account.instanceName.rawValue)
                            tp.startActivity(intent)
                        }
                        ServiceType.Misskey -> {
                            val intent = activityProvider.createLoginToMisskeyActivityIntent(tp)
                            intent.putExtra("REFRESH_TARGET_SERVER_NAME", account.instanceName.rawValue)
                            tp.startActivity(intent)
                        }
                        else -> {}
                    }
                }
                builder.setNegativeButton(CommonResourceR.string.common_cancel)
                builder.show()
            }
            // Like Twitter and Bluesky, this service gets only a short toast.
            ServiceType.Taittsuu -> {
                Toast.makeText(tp, "このサービスではアクセストークンの再取得はできません", Toast.LENGTH_SHORT).show()
            }
            ServiceType.Bluesky -> {
                Toast.makeText(tp, "このサービスではアクセストークンの再取得はできません", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
