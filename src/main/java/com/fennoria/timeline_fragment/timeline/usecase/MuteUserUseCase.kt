/*
 * Toggles a user's mute state through a confirmation dialog. confirmUserMute checks the lookup set
 * and offers either muting or unmuting. The chosen action updates both Mute.users and
 * Mute.usersSet, saves the config and rebuilds every tab. Both collections hold the screen name
 * with an "@" prefix, so callers pass the bare name.
 */
package com.fennoria.timeline_fragment.timeline.usecase

import android.content.DialogInterface
import com.fennoria.shared_core.TPConfig
import com.fennoria.domain.Mute
import com.fennoria.timeline_fragment.MyFragmentImpl
import com.fennoria.timeline_fragment.R
import jp.quasatro.ui.MyAlertDialog

class MuteUserUseCase(val f: MyFragmentImpl) {

    /**
     * Removes the same "@"-prefixed key from both collections. If it were left in the set, the
     * user would still count as muted.
     */
    private fun doCancelUserMute(screenName: String) {
        Mute.users.remove("@$screenName")
        Mute.usersSet.remove("@$screenName")
        TPConfig.save(this.f.activity)

        // view再構築
        this.f.fennoRiaActivity!!.updateAllTabs()
    }

    private fun doUserMute(screenName: String) {
        Mute.users.add("@$screenName")

        // 高速検索用Setを更新する
        Mute.usersSet.add("@$screenName")

        // ミュート設定を保存する
        TPConfig.save(this.f.activity)

        // view再構築
        this.f.fennoRiaActivity!!.updateAllTabs()
    }

    fun confirmUserMute(screenName: String) {
        var builder: MyAlertDialog.Builder
        val postiveStringId: Int
        val clickListener: DialogInterface.OnClickListener
        // The set, not the list, decides which dialog appears. A name that is in users but absent
        // from usersSet is offered muting again.
        if (Mute.usersSet.contains("@$screenName")) {
            // 本当にミュート解除するか確認する
            builder = MyAlertDialog.Builder(f.activity)
                .setTitle("@$screenName")
                .setMessage(R.string.cancel_mute_user_confirm_message)
            postiveStringId = R.string.common_ok
            clickListener =
                DialogInterface.OnClickListener { dialog: DialogInterface?, id: Int ->
                    doCancelUserMute(screenName)
                }
        } else {
            // 本当にミュートするか確認
            builder = MyAlertDialog.Builder(f.activity)
                .setTitle("@$screenName")
                .setMessage(R.string.mute_user_confirm_message)
            postiveStringId = R.string.common_ok
            clickListener =
                DialogInterface.OnClickListener { dialog: DialogInterface?, id: Int ->
                    doUserMute(screenName)
                }
        }
        builder.setPositiveButton(postiveStringId, clickListener)
            .setNegativeButton(R.string.common_cancel)
            .show()
    }
}
