/*
 * Shows a confirm dialog that toggles a user's mute: if MuteConfig already holds a User entry for
 * the name, OK unmutes, otherwise OK mutes. Twitter names go through the ScreenName overloads and
 * Mastodon or Misskey names through the ScreenNameWIN ones. Both paths reach doMuteUserIn or
 * doCancelUserMuteIn, which edit MuteConfig, save TPConfig and refresh every tab. Afterwards a
 * mute-status event is posted on the fragment's event bus from its view lifecycle scope.
 */
package com.fennoria.pf_core.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.MuteType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import jp.quasatro.ui.MyAlertDialog
import kotlinx.coroutines.launch

class MuteUserPresenter(
    private val f: PagerFragmentImpl
) {

    /**
     * ユーザーミュートの確認・設定・解除
     */
    fun confirmTwitterUserMute(screenName: ScreenName) {
        val dialogBuilder = MyAlertDialog.Builder(f.activity)
        // The current state decides what is offered: a User entry matching "@name" means the user
        // is already muted, so the dialog offers unmuting. Nothing changes until OK is pressed,
        // and Cancel only closes the dialog.
        if (MuteConfig.any(MuteType.User, "@$screenName")) {
            // 解除
            dialogBuilder.setMessage(R.string.cancel_mute_user_confirm_message)
            dialogBuilder.setPositiveButton(com.fennoria.common.R.string.common_ok) { _, _ ->
                doCancelUserMute(screenName)
            }
        } else {
            // 設定
            dialogBuilder.setMessage(R.string.mute_user_confirm_message)
            dialogBuilder.setPositiveButton(com.fennoria.common.R.string.common_ok) { _, _ ->
                doUserMute(screenName)
            }
        }
        dialogBuilder.setNegativeButton(com.fennoria.common.R.string.common_cancel)

        // The dialog is titled "@name" and styled with the colour and icon of the account given by
        // screenName.withTwitterInstance.
        FragmentUtil.createDialogWithAccountColorAndIcon(
            dialogBuilder,
            "@$screenName",
            screenName.withTwitterInstance,
            ServiceType.Twitter,
            f
        )
    }

    /**
     * ユーザーミュート: 設定する
     */
    private fun doUserMute(screenName: ScreenName) {
        doMuteUserIn(screenName.rawValue)

        // イベント通知
        f.viewLifecycleOwner.lifecycleScope.launch {
            f.eventBus.sendUserMuteStatusChanged(screenName)
        }
    }

    private fun doMuteUserIn(myScreenName: String) {
        // The order matters here: update the list, persist it, then refresh the tabs. This way
        // every tab re-filters against the saved mute list. The !! throws if the fragment has no
        // FennoRia activity.
        MuteConfig.addUser(myScreenName)
        TPConfig(f.logger).save()
        f.fennoRiaActivity!!.updateAllTabs()
    }

    /**
     * ユーザーミュート: 解除する
     */
    private fun doCancelUserMute(screenName: ScreenName) {
        doCancelUserMuteIn(screenName.rawValue)

        // イベント通知
        f.viewLifecycleOwner.lifecycleScope.launch {
            f.eventBus.sendUserMuteStatusChanged(screenName)
        }
    }

    fun confirmMastodonOrMisskeyUserMute(screenNameWIN: ScreenNameWIN) {
        val dialogBuilder = MyAlertDialog.Builder(f.activity)
        if (MuteConfig.any(MuteType.User, "@$screenNameWIN")) {
            // 解除
            dialogBuilder.setMessage(R.string.cancel_mute_user_confirm_message)
            dialogBuilder.setPositiveButton(com.fennoria.common.R.string.common_ok) { _, _ ->
                doCancelUserMute(screenNameWIN)
            }
        } else {
            // 設定
            dialogBuilder.setMessage(R.string.mute_user_confirm_message)
            dialogBuilder.setPositiveButton(com.fennoria.common.R.string.common_ok) { _, _ ->
                doUserMute(screenNameWIN)
            }
        }
        dialogBuilder.setNegativeButton(com.fennoria.common.R.string.common_cancel)

        // ServiceType.Mastodon is passed for Misskey users as well.
        FragmentUtil.createDialogWithAccountColorAndIcon(
            dialogBuilder,
            "@$screenNameWIN",
            screenNameWIN,
            ServiceType.Mastodon,
            f
        )
    }

    private fun doUserMute(screenName: ScreenNameWIN) {
        // The mute list stores the toAcct form, while the event below carries only the plain
        // screenName.
        doMuteUserIn(screenName.toAcct)

        // イベント通知
        f.viewLifecycleOwner.lifecycleScope.launch {
            f.eventBus.sendUserMuteStatusChanged(screenName.screenName)
        }
    }

    private fun doCancelUserMute(screenName: ScreenNameWIN) {
        doCancelUserMuteIn(screenName.toAcct)

        // イベント通知
        f.viewLifecycleOwner.lifecycleScope.launch {
            f.eventBus.sendUserMuteStatusChanged(screenName.screenName)
        }
    }

    /**
     * Mirrors doMuteUserIn in the same order (remove, save, refresh), so the tabs re-filter
     * against the saved list.
     */
    private fun doCancelUserMuteIn(myScreenName: String) {
        MuteConfig.removeUser(myScreenName)
        TPConfig(f.logger).save()
        f.fennoRiaActivity!!.updateAllTabs()
    }
}
