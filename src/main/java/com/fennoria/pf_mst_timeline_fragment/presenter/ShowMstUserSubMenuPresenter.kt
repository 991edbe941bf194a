/*
 * Builds and shows the action menu for a Mastodon-style user. showUserSubMenu first converts the
 * user ID when the tab's instance is Calckey. It then loads the relationship and only then calls
 * showUserSubMenuIn, which adds dialog entries based on how many accounts are registered, whether
 * the user object is present and whether the account already follows the user. Each menu action
 * hands off to another presenter and then closes the current dialog. The local-timeline entry goes
 * through showLocalTimeline, which checks that the host serves instance info before opening its
 * timeline.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.widget.Toast
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.Stats
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.mst_core.SSUtil
import com.fennoria.pf_mst_timeline_fragment.MastodonFragmentViewModel
import com.fennoria.pf_mst_timeline_fragment.ScreenNameMstUserWIN
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.presenter.MuteUserPresenter
import com.fennoria.pf_timeline_fragment_impl.usecase.MstRelationshipLoader
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.shared_core.repository.MstInstanceInfoRepository
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.TPCalckeyUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Relationship

class ShowMstUserSubMenuPresenter(
    private val f: PagerFragmentImpl,
    private val mastodonFragmentViewModel: MastodonFragmentViewModel,
) {
    /**
     * Shares the fragment's logger, so messages from this presenter appear alongside the
     * fragment's own.
     */
    private val logger = f.logger

    private fun showLocalTimeline(reqHost: String) {
        // The view lifecycle scope cancels this work when the fragment's view is destroyed.
        f.viewLifecycleOwner.lifecycleScope.launch {
            val context = f.requireContext()
            try {
                // インスタンス情報を取得できるか確認する
                CoroutineUtil.progressDialog(context, "Loading...") {
                    Stats.useNetworkConnection {
                        withContext(Dispatchers.IO) {
                            // The loaded info is discarded; the load only serves as a check,
                            // because any throwable here skips the intent and goes to the catch
                            // block's toast.
                            MstInstanceInfoRepository(logger, InstanceName(reqHost)).loadAsync(false)
                        }
                    }
                }
                // 対象ホストのLocal TLを開く
                val intent = f.activityProvider.createMainActivityIntentForMstLocalTimeline(context, reqHost)
                // If the activity or its launcher is null, the timeline is silently not opened.
                f.fennoRiaActivity?.timelineLauncher?.launch(intent)
            } catch (t: Throwable) {
                logger.ee("catch")
                logger.ee(t)
                Toast.makeText(context, R.string.not_to_be_an_instance_of_mastodon, Toast.LENGTH_SHORT).show()
            }
        }
    }

    internal fun showUserSubMenuIn(snu: ScreenNameMstUserWIN, relationship: Relationship) {
        // Returns without showing a dialog when the fragment is no longer attached to an activity.
        val activity = f.activity ?: return

        // ダイアログ
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("@" + snu.screenNameWIN)

        // (1) アカウントリレーション
        if (f.accountRepository.getAccountCount(ServiceType.Misskey, ServiceType.Mastodon) >= 2) {
            builder.addMenu(R.string.follow_management, TPIcons.accountMutualFollow) {
                FragmentUtil.showAccountRelationManagerDialog(f, snu.screenNameWIN)
                f.safeCloseCurrentDialog()
            }
        }

        // (2) フォロー
        val user = snu.user
        // Follow here and unfollow in step (6) are mutually exclusive through isFollowing, and
        // both need a non-null user because user.id is passed on.
        if (user != null && !relationship.isFollowing) {
            builder.addMenu(R.string.follow_confirm_title, TPIcons.followOnMastodon) {
                MstFollowUnfollowPresenter(f).showFollowOrUnfollowConfirmDialog(
                    true,
                    snu.screenNameWIN,
                    user.id,
                    false
                )
                f.safeCloseCurrentDialog()
            }
        }

        // (3) ユーザータイムライン
        builder.addMenu(R.string.menu_user_show_timeline, TPIcons.profile) {
            ShowMstUserTimelinePresenter(f).showUserTimeline(snu, false)
            f.safeCloseCurrentDialog()
        }


        // (3-1) ユーザーのホストのLocal TL
        run {
            if (user != null) {
                val acct = user.acct
                if (acct != null) {
                    val baseUrl = user.url.toUri()
                    val host = baseUrl.host
                    // An acct without "@" belongs to a local account, so it gets no entry; an
                    // unparsable URL whose host is null is also skipped.
                    if (acct.contains("@") && host != null) {
                        // substringAfter splits at the first "@".
                        val domainName = acct.substringAfter("@")
                        logger.dd("host=$host, domain=$domainName, url=${user.url}")

                        // 他ホストのユーザーの場合のみ、そのホストのLocal TLを開くメニューを表示する
                        builder.addMenu(
                            f.getString(R.string.menu_show_local_timeline_of_user, domainName),
                            TPIcons.users
                        ) {
                            showLocalTimeline(host)
                            f.safeCloseCurrentDialog()
                        }
                    }
                }
            }
        }


        // (4) 画像のみのタイムライン
        builder.addMenu(
            SSUtil.replaceTootsBoostFavorites(activity, R.string.menu_show_image_timeline),
            TPIcons.picture
        ) {
            ShowMstUserTimelinePresenter(f).showUserTimelineMediaOnly(snu)
            f.safeCloseCurrentDialog()
        }

        // (5) リストメンバーに追加
        if (snu.user != null) {
            builder.addMenu(R.string.menu_add_list, TPIcons.addToList) {
                MstListMemberPresenter(f, mastodonFragmentViewModel).addListMember(snu.user)
                f.safeCloseCurrentDialog()
            }
        }

        // (6) フォロー解除
        if (user != null && relationship.isFollowing) {
            builder.addMenu(R.string.unfollow_confirm_title, TPIcons.unfollowOnMastodon) {
                MstFollowUnfollowPresenter(f).showFollowOrUnfollowConfirmDialog(
                    false,
                    snu.screenNameWIN,
                    user.id,
                    false
                )
                f.safeCloseCurrentDialog()
            }
        }

        // (7) ミュート
        builder.addMenu(R.string.menu_user_mute, TPIcons.mute) {
            // 確認する
            MuteUserPresenter(f).confirmMastodonOrMisskeyUserMute(snu.screenNameWIN)
            f.safeCloseCurrentDialog()
        }

        // 表示
        if (user == null) {
            // Without a user object there is no avatar, so the plain builder dialog is shown.
            builder.show()
        } else {
            // When the user object is present, the dialog is shown with the user's avatar as its
            // icon.
            FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, user.avatar, f)
        }
    }

    fun showUserSubMenu(snu: ScreenNameMstUserWIN) {
        f.coroutineTarget.launch {
            // Calckeyの場合はユーザーIDを変換する
            val reqUserId = TPCalckeyUtil.aidToCalckeyIdIfCalckeyInstance(snu.userId, f.tabAccountIdWIN.instanceName)
            // A null relationship ends the coroutine, so the menu is never shown in that case.
            val ret = MstRelationshipLoader(f).loadRelationshipAsync(reqUserId) ?: return@launch
            showUserSubMenuIn(snu, ret)
        }
    }

}
