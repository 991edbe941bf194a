/*
 * Asks the user to confirm muting or unmuting an account, then applies the choice. Each confirm
 * method checks MuteConfig for an existing user rule, so OK runs either the mute or the unmute
 * path, and shows the dialog with the user's icon through FragmentUtil. Each path edits
 * MuteConfig, saves it through TPConfig, refreshes every tab of the hosting activity, then
 * broadcasts the change on the fragment's event bus. The Twitter and Mastodon/Misskey variants
 * differ in the key stored and the identity passed on.
 */
package com.fennoria.pf_timeline_fragment_impl.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.MuteType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.shared_core.TPConfig
import jp.quasatro.ui.MyAlertDialog
import kotlinx.coroutines.launch

/**
 * Holds only the fragment, which supplies the activity, logger, event bus and lifecycle scope.
 */
class MuteUserPresenter(private val f: PagerFragmentImpl) {
    fun confirmTwitterUserMute(screenName: ScreenName) {
        val builder = MyAlertDialog.Builder(f.activity)
        // The lookup key is the name with an '@' prefix, so the same dialog works as a toggle
        // between mute and unmute.
        if (MuteConfig.any(MuteType.User, "@$screenName")) {
            // すでに「ミュート」設定済みの場合
            //  -> 確認して「ミュート解除」を行う
            builder.setMessage(R.string.cancel_mute_user_confirm_message)
            builder.setPositiveButton(R.string.common_ok) { _, _ ->
                doCancelUserMute(screenName)
            }
        } else {
            // 「ミュート」を行う
            builder.setMessage(R.string.mute_user_confirm_message)
            builder.setPositiveButton(R.string.common_ok) { _, _ ->
                doUserMute(screenName)
            }
        }
        builder.setNegativeButton(R.string.common_cancel)
        builder.setTitle("@$screenName")
        FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, screenName.withTwitterInstance, ServiceType.Twitter, f)
    }

    fun confirmMastodonOrMisskeyUserMute(screenNameWIN: ScreenNameWIN) {
        val builder = MyAlertDialog.Builder(f.activity)
        if (MuteConfig.any(MuteType.User, "@$screenNameWIN")) {
            // すでに「ミュート」設定済みの場合
            //  -> 確認して「ミュート解除」を行う
            builder.setMessage(R.string.cancel_mute_user_confirm_message)
            builder.setPositiveButton(R.string.common_ok) { _, _ ->
                doCancelUserMute(screenNameWIN)
            }
        } else {
            // 「ミュート」を行う
            builder.setMessage(R.string.mute_user_confirm_message)
            builder.setPositiveButton(R.string.common_ok) { _, _ ->
                doUserMute(screenNameWIN)
            }
        }
        builder.setNegativeButton(R.string.common_cancel)
        builder.setTitle("@$screenNameWIN")
        // Mastodon and Misskey names are both shown with ServiceType.Mastodon.
        FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, screenNameWIN, ServiceType.Mastodon, f)
    }

    private fun doUserMute(screenName: ScreenName) {
        // MuteConfig stores the rawValue string, while the broadcast carries the ScreenName object
        // itself.
        doMuteUserIn(screenName.rawValue)

        // 各タブに反映させるためブロードキャスト
        f.viewLifecycleOwner.lifecycleScope.launch {
            // Launched in the view lifecycle scope, so the coroutine is cancelled if the view is
            // destroyed first.
            f.eventBus.sendUserMuteStatusChanged(screenName)
        }
    }

    private fun doCancelUserMute(screenName: ScreenName) {
        doCancelUserMuteIn(screenName.rawValue)

        // 各タブに反映させるためブロードキャスト
        f.viewLifecycleOwner.lifecycleScope.launch {
            f.eventBus.sendUserMuteStatusChanged(screenName)
        }
    }

    private fun doUserMute(screenNameWIN: ScreenNameWIN) {
        // The rule is stored under toAcct, but listeners receive only the screenName part.
        doMuteUserIn(screenNameWIN.toAcct)

        // 各タブに反映させるためブロードキャスト
        f.viewLifecycleOwner.lifecycleScope.launch {
            f.eventBus.sendUserMuteStatusChanged(screenNameWIN.screenName)
        }
    }

    private fun doCancelUserMute(screenNameWIN: ScreenNameWIN) {
        doCancelUserMuteIn(screenNameWIN.toAcct)

        // 各タブに反映させるためブロードキャスト
        f.viewLifecycleOwner.lifecycleScope.launch {
            f.eventBus.sendUserMuteStatusChanged(screenNameWIN.screenName)
        }
    }

    private fun doMuteUserIn(acct: String) {
        // ミュート更新
        MuteConfig.addUser(acct)
        // The rule is changed in memory first, then saved, and only then are the tabs refreshed.
        TPConfig(f.logger).save()
        // This throws if the fragment has no FennoRiaActivity.
        f.fennoRiaActivity!!.updateAllTabs()
    }

    private fun doCancelUserMuteIn(acct: String) {
        // Same order as doMuteUserIn, so saving and refreshing also run after an unmute.
        MuteConfig.removeUser(acct)
        TPConfig(f.logger).save()
        f.fennoRiaActivity!!.updateAllTabs()
    }
}
