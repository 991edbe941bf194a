/*
 * Builds and shows the per-user action menu for a Mastodon timeline. showUserSubMenu first loads
 * the follow relationship on the fragment's coroutine target, then showUserSubMenuIn builds an
 * icon alert dialog whose entries depend on that relation, on whether the user object is present,
 * and on how many Misskey/Mastodon accounts are registered. Each entry hands off to another
 * presenter and then calls safeCloseCurrentDialog. A domain/host pair derived from the account
 * drives the local-timeline entry and the server-info target.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.shared_core.repository.MstInstanceInfoRepository
import com.fennoria.shared_core.util.TPCalckeyUtil
import com.fennoria.domain.FediverseRelation
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.Stats
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.presenter.MuteUserPresenter
import com.fennoria.pf_fediverse.mst_timeline.MastodonFragmentViewModel
import com.fennoria.pf_fediverse.mst_timeline.ScreenNameMstUserWIN
import com.fennoria.pf_fediverse.mst_timeline.usecase.MstRelationshipLoader
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.SSUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Account

class ShowMstUserSubMenuPresenter(
        private val f: PagerFragmentImpl,
        private val mastodonFragmentViewModel: MastodonFragmentViewModel,
) {
    private val logger: MyLogger = f.logger

    private fun getDomainHostFromUser(account: Account?): Pair<String, String>? {
        if (account == null) {
            return null
        }
        val acct = account.acct ?: return null
        val uri = Uri.parse(account.url)
        val host = uri.host
        if (!acct.contains("@") || host == null) {
            return null
        }
        val domain = acct.substringAfter("@")
        logger.dd { "host=$host, domain=$domain, url=${account.url}" }
        return Pair(domain, host)
    }

    private fun showLocalTimeline(host: String) {
        f.viewLifecycleOwner.lifecycleScope.launch {
            // The context is taken before the try block so that the catch branch can still show
            // its toast.
            val context = f.requireContext()
            try {
                // Loading the instance info works as a probe: if it throws, the intent below is
                // never launched and the toast reports that the host is not a Mastodon instance.
                f.pagerFragmentViewModel.progressDialog("Loading...") {
                    Stats.useNetworkConnection {
                        // The repository load runs on the IO dispatcher, inside
                        // Stats.useNetworkConnection and behind the progress dialog.
                        withContext(Dispatchers.IO) {
                            val repository = MstInstanceInfoRepository(
                                logger,
                                InstanceName(host),
                            )
                            repository.loadAsync(
                                false
                            )
                        }
                    }
                }
                val intent = f.activityProvider.createMainActivityIntentForMstLocalTimeline(context, host)
                // If fennoRiaActivity or its launcher is null, nothing is launched and no message
                // is shown.
                f.fennoRiaActivity?.timelineLauncher?.launch(intent)
            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)
                Toast.makeText(context, R.string.not_to_be_an_instance_of_mastodon, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Expects the relation to be loaded already. It returns without showing anything when the
     * fragment has no activity.
     */
    internal fun showUserSubMenuIn(win: ScreenNameMstUserWIN, relation: FediverseRelation) {
        val activity = f.activity ?: return

        val dialog = activity.createIconAlertDialogBuilderFromIconProvider()
        dialog.setTitle("@" + win.screenNameWIN)

        // フォロー管理(Mastodon/Misskeyのアカウントが2つ以上ある場合のみ)
        if (f.accountRepository.getAccountCount(ServiceType.Misskey, ServiceType.Mastodon) >= 2) {
            dialog.addMenu(MenuIcon(TPIcons.accountMutualFollow), R.string.follow_management) {
                FragmentUtil.showAccountRelationManagerDialog(f, win.screenNameWIN)
                f.safeCloseCurrentDialog()
            }
        }

        // フォロー
        val user = win.user
        // The follow entry appears only when the user object exists and the relation is not
        // following. The unfollow entry further down checks the opposite, so a non-null user gets
        // exactly one of the two.
        if (user != null) {
            if (!relation.isFollowing) {
                dialog.addMenu(MenuIcon(TPIcons.followOnMastodon), R.string.follow_confirm_title) {
                    val followPresenter = MstFollowUnfollowPresenter(f)
                    // The first argument is true here and false in the unfollow entry. The other
                    // arguments are the same in both calls.
                    followPresenter.showFollowOrUnfollowConfirmDialog(
                            true,
                            win.screenNameWIN,
                            user.id,
                            false,
                            null
                    )
                    f.safeCloseCurrentDialog()
                }
            }
        }

        // ユーザーのタイムラインを表示
        dialog.addMenu(
                MenuIcon(TPIcons.profile),
                R.string.menu_user_show_timeline
        ) {
            val presenter = ShowMstUserTimelinePresenter(f)
            presenter.showUserTimeline(win, false)
            f.safeCloseCurrentDialog()
        }

        // ユーザーのローカルタイムラインを表示
        val domainHost = getDomainHostFromUser(user)
        // The title shows the domain (first), while the load uses the host (second). These can
        // differ when acct's domain is not the url's host.
        domainHost?.let {
            dialog.addMenu(
                    MenuIcon(TPIcons.users),
                    f.getString(R.string.menu_show_local_timeline_of_user, it.first)
            ) {
                showLocalTimeline(it.second)
                f.safeCloseCurrentDialog()
            }
        }

        // サーバー情報を表示
        val instanceName = domainHost?.second
                ?: f.pagerFragmentViewModel.tabAccountInstanceName.rawValue
        dialog.addMenu(MenuIcon(TPIcons.instanceInfo), R.string.menu_server_info) {
            ShowFediverseServerInfoPresenter(f, instanceName).showServerInfo()
            f.safeCloseCurrentDialog()
        }

        // ユーザーの画像タイムラインを表示
        val menuTitle = SSUtil.replaceToMastodonStyle(activity, R.string.menu_show_image_timeline)
        dialog.addMenu(MenuIcon(TPIcons.picture), menuTitle) {
            val presenter = ShowMstUserTimelinePresenter(f)
            presenter.showUserTimelineMediaOnly(win)
            f.safeCloseCurrentDialog()
        }
        // リストに追加
        if (win.user != null) {
            dialog.addMenu(
                    MenuIcon(TPIcons.addToList),
                    R.string.menu_add_list
            ) {
                val presenter = MstListMemberPresenter(f, mastodonFragmentViewModel)
                presenter.addListMember(win.user)
                f.safeCloseCurrentDialog()
            }
        }

        // アンフォロー
        if (user != null) {
            if (relation.isFollowing) {
                dialog.addMenu(MenuIcon(TPIcons.unfollowOnMastodon), R.string.unfollow_confirm_title) {
                    val followPresenter = MstFollowUnfollowPresenter(f)
                    followPresenter.showFollowOrUnfollowConfirmDialog(
                            false,
                            win.screenNameWIN,
                            user.id,
                            false,
                            null
                    )
                    f.safeCloseCurrentDialog()
                }
            }
        }
        // Mute is added on every path, whether or not the user object is present.
        dialog.addMenuByAction(MenuActionType.MuteUser) {
            val muteUserPresenter = MuteUserPresenter(f)
            muteUserPresenter.confirmMastodonOrMisskeyUserMute(win.screenNameWIN)
            f.safeCloseCurrentDialog()
        }

        // A null user means there is no avatar, so the dialog is shown without the user-icon
        // header.
        if (user == null) {
            dialog.show()
        } else {
            FragmentUtil.createDialogAndShowDialogWithUserIcon(dialog, user.avatar, f)
        }
    }

    fun showUserSubMenu(snu: ScreenNameMstUserWIN) {
        f.coroutineTarget.launch {

            // フォロー状態取得
            val targetUserIdStr =
                TPCalckeyUtil.aidToCalckeyIdIfCalckeyInstance(
                    snu.userId,
                    f.tabAccountIdWIN.instanceName
                ) // Calckey対策
            // A null relation ends the coroutine, and no menu is shown.
            val relation = MstRelationshipLoader(f).loadRelationshipAsync(
                snu.screenNameWIN.toAcct,
                targetUserIdStr,
                false,
            ) ?: return@launch

            showUserSubMenuIn(snu, relation)
        }
    }
}
