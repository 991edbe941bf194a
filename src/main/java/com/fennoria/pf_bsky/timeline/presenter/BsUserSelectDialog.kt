/*
 * Shows a pick-one dialog of Bluesky users, one menu row per user in list order. Each row carries
 * the display name or handle, an optional extra line, an avatar or fallback icon and a per-user
 * color label. Picking a row hands that user to the callback, then dismisses the dialog. show sets
 * extraTitles before building rows, which read it.
 */
package com.fennoria.pf_bsky.timeline.presenter

import android.content.Context
import android.text.SpannableStringBuilder
import com.fennoria.core_bsky.getDisplayNameOrHandle
import com.fennoria.core_bsky.toUserWrap
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.TPConfig
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic

class BsUserSelectDialog(private val instanceName: InstanceName) {
    /**
     * Assigned after the dialog is created; click handlers read it only when tapped, by which
     * point it holds the shown dialog.
     */
    private var mCurrentDialog: IconAlertDialog? = null
    private lateinit var extraTitles: Map<ActorDefsProfileViewBasic, CharSequence>

    private fun addUserMenuItem(
        builder: IconAlertDialogBuilder,
        user: ActorDefsProfileViewBasic,
        onSelectedAction: (user: ActorDefsProfileViewBasic) -> Unit
    ) {
        val userWrap = user.toUserWrap
        val menuTitleBuilder = SpannableStringBuilder()
        menuTitleBuilder.append(user.getDisplayNameOrHandle())
        // Only users present as keys get a second line under the name.
        if (extraTitles.containsKey(user)) {
            menuTitleBuilder.append("\n")
            menuTitleBuilder.append(extraTitles[user])
        }
        val menuIcon = userWrap.avatarUrl?.let {
            MenuIcon(url = it, rounded = TPConfig.useRoundedThumbnail.value)
        } ?: MenuIcon(TPIcons.user)
        builder.addMenu(icon = menuIcon, title = menuTitleBuilder) {
            onSelectedAction(user)
            mCurrentDialog?.dismiss()
        }.setLeftColorLabel(ColorLabel.getUserColor(instanceName, userWrap.id))
    }

    fun show(
        context: Context?,
        users: List<ActorDefsProfileViewBasic>,
        extraTitles: Map<ActorDefsProfileViewBasic, CharSequence> = emptyMap(),
        onSelectedAction: (user: ActorDefsProfileViewBasic) -> Unit
    ) {
        // With no context, nothing is built and earlier state is kept.
        if (context == null) return
        this.extraTitles = extraTitles
        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        for (user in users) {
            addUserMenuItem(builder, user, onSelectedAction)
        }
        val dialog = builder.create()
        dialog.show()
        mCurrentDialog = dialog
    }
}
