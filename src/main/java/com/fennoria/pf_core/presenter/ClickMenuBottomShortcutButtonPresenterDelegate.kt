/*
 * Manages up to seven bottom shortcut buttons in a tap menu, backed by the parallel arrays
 * functions and twiccaPluginPackageNames in tapMenuButtonConfigRepository. showTapMenuConfigMenu
 * highlights the tapped button and offers add, remove, move and change actions. Each action edits
 * both arrays at the same index, saves through TPConfig and redraws with
 * setupBottomShortcutButtons. Assigned actions are kept packed to the left, and the first NONE
 * ends the assigned run. Cancelling any dialog also redraws, which clears the highlight.
 */
package com.fennoria.pf_core.presenter

import android.content.Context
import android.content.pm.ResolveInfo
import android.view.View
import android.widget.ImageButton
import com.fennoria.core.R
import com.fennoria.core.domain.ButtonIconDescription
import com.fennoria.domain.IconSize
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.TapMenuShortcutButtonAction
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.TapMenuButtonConfigRepository
import com.fennoria.shared_core.util.TPImageUtil
import com.fennoria.core.util.TwiccaUtil
import com.fennoria.common.R as CommonR
import com.fennoria.public_resource.R as PublicResourceR

/**
 * isEnableFunction filters actions both in the menu and on the buttons. setupBottomShortcutButton
 * draws one button, and resolveIconDescription supplies the icon and label for menu entries.
 */
class ClickMenuBottomShortcutButtonPresenterDelegate(
    private val f: PagerFragmentImpl,
    private val layout: View,
    val tapMenuButtonConfigRepository: TapMenuButtonConfigRepository,
    private val isEnableFunction: (TapMenuShortcutButtonAction?) -> Boolean,
    private val setupBottomShortcutButton: (
        index: Int,
        activity: Context?,
        function: TapMenuShortcutButtonAction,
        button: ImageButton
    ) -> Unit,
    private val resolveIconDescription: (
        func: TapMenuShortcutButtonAction
    ) -> ButtonIconDescription
) {
    private val logger = f.logger
    /**
     * Plugin activities offered in the change menu; when null or empty, no plugin entries are
     * added.
     */
    var mResolveInfoList: List<ResolveInfo>? = null
    /**
     * Index i here pairs with functions[i], so both repository arrays must hold at least seven
     * entries for setupBottomShortcutButtons.
     */
    val buttonIds = intArrayOf(R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7)

    private fun addFunction() {
        val buttonAssigned = getTapMenuAssignedButtonCount()
        if (buttonAssigned >= 7) {
            return
        }
        // The new action goes into the first empty slot; for example, with 3 assigned it is
        // written to index 3.
        showChangeFunctionMenu(buttonAssigned, false)
    }

    /**
     * Counts leading non-NONE entries. [REPLY, COPY, NONE, ...] gives 2, and an array with no NONE
     * gives its full size.
     */
    private fun getTapMenuAssignedButtonCount(): Int {
        for (i in 0 until tapMenuButtonConfigRepository.functions.size) {
            if (tapMenuButtonConfigRepository.functions[i] == TapMenuShortcutButtonAction.NONE) {
                return i
            }
        }
        return tapMenuButtonConfigRepository.functions.size
    }

    private fun moveFunction(index: Int, toLeft: Boolean) {
        val assignedButtons = getTapMenuAssignedButtonCount()
        // Zero or one assigned button leaves nothing to move.
        if (assignedButtons <= 1) {
            return
        }
        if (toLeft) {
            // This is a swap, not a rotation. With [A,B,C,D], moving A left gives [D,B,C,A].
            if (index == 0) {
                // 先頭ボタンを左に移動するときは末尾とswapする
                swapFunctionButton(0, assignedButtons - 1)
            } else {
                swapFunctionButton(index - 1, index)
            }
        } else {
            // With [A,B,C,D], moving D right swaps it with the first slot, giving [D,B,C,A].
            if (index == assignedButtons - 1) {
                // 末尾ボタンを右に移動するときは先頭とswapする
                swapFunctionButton(0, assignedButtons - 1)
            } else {
                swapFunctionButton(index, index + 1)
            }
        }
        TPConfig(f.logger).save()
        setupBottomShortcutButtons()
    }

    private fun removeFunction(index: Int) {
        val buttonAssigned = getTapMenuAssignedButtonCount()
        // The last remaining button cannot be removed.
        if (buttonAssigned <= 1) {
            return
        }
        val lastIndex = buttonAssigned - 1
        if (index != lastIndex) {
            // 削除後に左詰するため、ボタンIDが元々大きい方の値を移動する
            var i = index
            // Shifts later entries left in both arrays. Removing index 1 from [A,B,C,D] gives
            // [A,C,D,D] before the last slot is cleared.
            while (i < lastIndex) {
                tapMenuButtonConfigRepository.functions[i] = tapMenuButtonConfigRepository.functions[i + 1]
                tapMenuButtonConfigRepository.twiccaPluginPackageNames[i] = tapMenuButtonConfigRepository.twiccaPluginPackageNames[i + 1]
                i += 1
            }
        }
        // Clearing the duplicated last slot leaves [A,C,D,NONE].
        tapMenuButtonConfigRepository.functions[lastIndex] = TapMenuShortcutButtonAction.NONE
        tapMenuButtonConfigRepository.twiccaPluginPackageNames[lastIndex] = null
        TPConfig(f.logger).save()
        setupBottomShortcutButtons()
    }

    private fun saveTapMenuFunction(index: Int, func: TapMenuShortcutButtonAction, resolveInfo: ResolveInfo? = null) {
        logger.dd("set $index -> ${func.name}")
        tapMenuButtonConfigRepository.functions[index] = func
        // The package name is kept only for plugin choices; otherwise it is cleared so a stale
        // name does not stay with a built-in action.
        if (resolveInfo != null) {
            tapMenuButtonConfigRepository.twiccaPluginPackageNames[index] = resolveInfo.activityInfo.applicationInfo.packageName
        } else {
            tapMenuButtonConfigRepository.twiccaPluginPackageNames[index] = null
        }
        TPConfig(f.logger).save()
        setupBottomShortcutButtons()
    }

    /**
     * pos is the slot written when an entry is chosen; change only picks the dialog title.
     */
    private fun showChangeFunctionMenu(pos: Int, change: Boolean) {
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(if (change) PublicResourceR.string.config_tap_menu_change_function else PublicResourceR.string.config_tap_menu_add)
        // Candidates are listed in this fixed order. For indexes 0 to 12 the else branch is never
        // reached.
        for (funcIndex in 0 until 13) {
            @Suppress("MoveVariableDeclarationIntoWhen")
            val function = when (funcIndex) {
                0 -> TapMenuShortcutButtonAction.REPLY
                1 -> TapMenuShortcutButtonAction.RETWEET
                2 -> TapMenuShortcutButtonAction.QUOTE
                3 -> TapMenuShortcutButtonAction.FAVORITE
                4 -> TapMenuShortcutButtonAction.EMOJI_REACTION
                5 -> TapMenuShortcutButtonAction.BOOKMARK
                6 -> TapMenuShortcutButtonAction.CONVERSATION
                7 -> TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS
                8 -> TapMenuShortcutButtonAction.OPEN_BROWSER
                9 -> TapMenuShortcutButtonAction.OPEN_OFFICIAL_APP
                10 -> TapMenuShortcutButtonAction.SHARE_TWEET
                11 -> TapMenuShortcutButtonAction.COPY
                12 -> TapMenuShortcutButtonAction.TRANSLATE
                else -> TapMenuShortcutButtonAction.NONE
            }
            if (!isEnableFunction(function)) {
                continue
            }
            val iconDesc = resolveIconDescription(function)
            // A ready drawable is preferred; otherwise the resource is resized to DEFAULT_DIP. An
            // action with neither is not listed.
            when {
                iconDesc.icon.drawable != null -> builder.addMenu(MenuIcon(iconDesc.icon.drawable), iconDesc.description) {
                    saveTapMenuFunction(pos, function)
                }
                iconDesc.icon.drawableResourceId != null -> {
                    val drawableId = iconDesc.icon.drawableResourceId!!
                    builder.addMenu(
                        MenuIcon(TPImageUtil.getResizedDrawable(activity, drawableId, IconSize.DEFAULT_DIP)),
                        iconDesc.description
                    ) { saveTapMenuFunction(pos, function) }
                }
            }
        }
        // Plugin entries are appended after the built-in actions, and only when the edition check
        // passes.
        if (f.mainActivityViewModel.editionType.isついぺんリサーチOrFull()) {
            val pm = activity.packageManager
            if (mResolveInfoList != null && !mResolveInfoList!!.isEmpty()) {
                for (info in mResolveInfoList!!) {
                    builder.addMenu(MenuIcon(TwiccaUtil.getTwiccaPluginIconDrawable(activity, pm, info)), info.loadLabel(pm).toString()) {
                        saveTapMenuFunction(pos, TapMenuShortcutButtonAction.TWICCA_PLUGIN, info)
                    }
                }
            }
        }
        // Redrawing on cancel resets every button background, which removes the gray target
        // highlight.
        builder.setOnCancelListener {
            setupBottomShortcutButtons()
        }
        builder.create().show()
    }

    /**
     * Neither saves nor redraws; moveFunction does both after swapping.
     */
    private fun swapFunctionButton(a: Int, b: Int) {
        // 機能そのもののswap
        val tmpFuncA = tapMenuButtonConfigRepository.functions[a]
        val tmpPluginNameA = tapMenuButtonConfigRepository.twiccaPluginPackageNames[a]
        tapMenuButtonConfigRepository.functions[a] = tapMenuButtonConfigRepository.functions[b]
        tapMenuButtonConfigRepository.twiccaPluginPackageNames[a] = tapMenuButtonConfigRepository.twiccaPluginPackageNames[b]
        tapMenuButtonConfigRepository.functions[b] = tmpFuncA
        tapMenuButtonConfigRepository.twiccaPluginPackageNames[b] = tmpPluginNameA
    }

    fun setFunctionButtonActionTarget(index: Int) {
        // -1 means no target, so nothing is highlighted.
        if (index == -1) {
            return
        }
        for (buttonIndex in buttonIds.indices) {
            // The non-null assertion throws if the layout lacks one of the button ids.
            val button = layout.findViewById<View>(buttonIds[buttonIndex])!!
            if (button.visibility == View.GONE) {
                continue
            }
            // Only a visible button at the target index turns gray; the other backgrounds are left
            // unchanged.
            if (buttonIndex == index) {
                button.setBackgroundColor(TPColor.COLOR_GRAY.value)
            }
        }
    }

    fun setupBottomShortcutButtons() {
        val activity = f.activity
        for (index in buttonIds.indices) {
            val func = tapMenuButtonConfigRepository.functions[index]
            logger.dd("[$index] ${func?.name}")
            val button = layout.findViewById<View>(buttonIds[index])!!
            // Every slot from the first NONE onward is hidden, because the assigned actions are
            // packed to the left.
            if (func == TapMenuShortcutButtonAction.NONE) {
                button.visibility = View.GONE
            } else {
                button.visibility = View.VISIBLE
                // A disabled action is drawn as BLANK, while the stored function stays unchanged
                // in the repository.
                if (!isEnableFunction(func)) {
                    setupBottomShortcutButton(index, activity, TapMenuShortcutButtonAction.BLANK, button as ImageButton)
                } else {
                    setupBottomShortcutButton(index, activity, func!!, button as ImageButton)
                }
            }
            // Runs for every button, so it also clears any gray highlight.
            button.setBackgroundResource(CommonR.drawable.toolbar_button_bg)
        }
    }

    fun showTapMenuConfigMenu(position: Int) {
        val activity = f.activity ?: return
        setFunctionButtonActionTarget(position)
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(PublicResourceR.string.config_tap_menu_title)
        val assignedButtonCount = getTapMenuAssignedButtonCount()
        // Add is offered only while a slot is free, matching the guard in addFunction.
        if (assignedButtonCount < 7) {
            builder.addMenu(MenuIcon(TPIcons.addButton), PublicResourceR.string.config_tap_menu_add) { addFunction() }
        }
        // Remove and move need at least two assigned buttons, matching the guards in
        // removeFunction and moveFunction.
        if (assignedButtonCount >= 2) {
            builder.addMenu(MenuIcon(TPIcons.delete), PublicResourceR.string.config_tap_menu_remove) { removeFunction(position) }
            builder.addMenu(MenuIcon(TPIcons.moveButtonToLeft), PublicResourceR.string.config_tap_menu_move_to_left) { moveFunction(position, true) }
            builder.addMenu(MenuIcon(TPIcons.moveButtonToRight), PublicResourceR.string.config_tap_menu_move_to_right) { moveFunction(position, false) }
        }
        // Change is always offered and rewrites the action at the tapped position.
        builder.addMenu(MenuIcon(TPIcons.changeListName), PublicResourceR.string.config_tap_menu_change_function) {
            showChangeFunctionMenu(position, true)
        }
        builder.setOnCancelListener {
            setupBottomShortcutButtons()
        }
        builder.create().show()
    }
}
