/*
 * Lets the user configure a row of up to seven shortcut buttons at the bottom of the timeline's
 * tap menu by adding, removing, reordering or changing the action in each slot. The slot data
 * lives in two parallel repository arrays, functions and twiccaPluginPackageNames. Every edit
 * writes both arrays at the same index, then saves through TPConfig and calls
 * setupBottomShortcutButtons to redraw. Assigned actions stay packed at the front, so the first
 * NONE marks the end. showTapMenuConfigMenu highlights the tapped button and opens a dialog; its
 * "change" and "add" items open a second dialog from showChangeFunctionMenu to pick an action.
 */
package com.fennoria.pf_timeline_fragment_impl.presenter

import android.content.Context
import android.content.pm.ResolveInfo
import android.view.View
import android.widget.ImageButton
import com.fennoria.domain.IconSize
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.TapMenuShortcutButtonAction
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.TapMenuButtonConfigRepository
import com.fennoria.shared_core.util.TPImageUtil
import com.fennoria.shared_core.util.TwiccaUtil
import jp.quasatro.util.MyLogger

/**
 * The callbacks decide whether an action is enabled, draw one button for a slot, and supply an
 * action's icon and label; the fragment supplies the logger, the activity and the edition type.
 */
class ClickMenuBottomShortcutButtonPresenterDelegate(
    private val f: TimelineFragment,
    private val layout: View,
    val tapMenuButtonConfigRepository: TapMenuButtonConfigRepository,
    private val isEnableFunction: (TapMenuShortcutButtonAction) -> Boolean,
    private val setupBottomShortcutButton: (Int, Context?, TapMenuShortcutButtonAction, ImageButton) -> Unit,
    private val resolveIconDescription: (TapMenuShortcutButtonAction) -> ButtonIconDescription
) {
    private val logger: MyLogger = f.logger

    /**
     * Plugin activities offered as extra choices in the change-function dialog; when null or
     * empty, no plugin items appear.
     */
    var mResolveInfoList: List<ResolveInfo>? = null

    /**
     * Slot i of the repository arrays is shown on buttonIds[i], so seven is the slot limit, and
     * setupBottomShortcutButtons reads functions at indices 0 through 6.
     */
    val buttonIds = intArrayOf(
        R.id.button1,
        R.id.button2,
        R.id.button3,
        R.id.button4,
        R.id.button5,
        R.id.button6,
        R.id.button7
    )

    /** 機能が割り当てられているボタンの数を取得 */
    private fun getTapMenuAssignedButtonCount(): Int {
        // The index of the first NONE equals the number of assigned slots because assigned slots
        // are packed; for [REPLY, COPY, NONE, ...] this returns 2.
        for (i in tapMenuButtonConfigRepository.functions.indices) {
            if (tapMenuButtonConfigRepository.functions[i] == TapMenuShortcutButtonAction.NONE) {
                return i
            }
        }
        return tapMenuButtonConfigRepository.functions.size
    }

    private fun addFunction() {
        val count = getTapMenuAssignedButtonCount()
        // All seven slots are taken, so there is nowhere to add.
        if (count >= buttonIds.size) {
            return
        }
        // The new action goes into the first empty slot, whose index is the current count.
        showChangeFunctionMenu(count, isChange = false)
    }

    private fun moveFunction(index: Int, isMoveToLeft: Boolean) {
        val count = getTapMenuAssignedButtonCount()
        // With zero or one assigned slot there is nothing to swap with.
        if (count <= 1) {
            return
        }
        val lastIndex = count - 1
        // Moves wrap by swapping the first and last slots rather than rotating; with count 4,
        // moving index 0 left or index 3 right turns [A,B,C,D] into [D,B,C,A].
        if (isMoveToLeft) {
            if (index == 0) {
                // 先頭なので末尾と入れ替える
                swapFunctionButton(0, lastIndex)
            } else {
                swapFunctionButton(index - 1, index)
            }
        } else {
            if (index == lastIndex) {
                swapFunctionButton(0, lastIndex)
            } else {
                swapFunctionButton(index, index + 1)
            }
        }
        // Saves before redrawing, so the buttons reflect the stored order.
        TPConfig(f.logger).save()
        setupBottomShortcutButtons()
    }

    private fun removeFunction(index: Int) {
        val count = getTapMenuAssignedButtonCount()
        // Removal is refused when only one button is left, so at least one always remains.
        if (count <= 1) {
            return
        }
        val lastIndex = count - 1
        if (index != lastIndex) {
            // Shifts later slots down to keep them packed; with count 4 and index 1, [A,B,C,D]
            // becomes [A,C,D,NONE].
            for (i in index until lastIndex) {
                tapMenuButtonConfigRepository.functions[i] = tapMenuButtonConfigRepository.functions[i + 1]
                tapMenuButtonConfigRepository.twiccaPluginPackageNames[i] = tapMenuButtonConfigRepository.twiccaPluginPackageNames[i + 1]
            }
        }
        tapMenuButtonConfigRepository.functions[lastIndex] = TapMenuShortcutButtonAction.NONE
        tapMenuButtonConfigRepository.twiccaPluginPackageNames[lastIndex] = null
        TPConfig(f.logger).save()
        setupBottomShortcutButtons()
    }

    /**
     * resolveInfo is passed only for a plugin action; any other action clears the slot's package
     * name so a plugin from an earlier assignment does not stay behind.
     */
    private fun saveTapMenuFunction(index: Int, action: TapMenuShortcutButtonAction, resolveInfo: ResolveInfo? = null) {
        logger.dd("set $index -> " + action.name)
        tapMenuButtonConfigRepository.functions[index] = action
        val pluginPackageName: String
        if (resolveInfo != null) {
            pluginPackageName = resolveInfo.activityInfo.applicationInfo.packageName
            tapMenuButtonConfigRepository.twiccaPluginPackageNames[index] = pluginPackageName
        } else {
            tapMenuButtonConfigRepository.twiccaPluginPackageNames[index] = null
        }
        TPConfig(f.logger).save()
        setupBottomShortcutButtons()
    }

    private fun showChangeFunctionMenu(index: Int, isChange: Boolean) {
        // If the fragment has no activity, no dialog is shown and nothing changes.
        val activity = f.activity ?: return
        val menuIdTitle = if (isChange) {
            R.string.config_tap_menu_change_function
        } else {
            R.string.config_tap_menu_add
        }
        activity.createIconAlertDialogBuilderFromIconProvider().apply {
            setTitle(menuIdTitle)
            // Fixed order of choices, each filtered through isEnableFunction before it is listed.
            val actions = listOf(
                TapMenuShortcutButtonAction.REPLY,
                TapMenuShortcutButtonAction.RETWEET,
                TapMenuShortcutButtonAction.QUOTE,
                TapMenuShortcutButtonAction.FAVORITE,
                TapMenuShortcutButtonAction.EMOJI_REACTION,
                TapMenuShortcutButtonAction.BOOKMARK,
                TapMenuShortcutButtonAction.CONVERSATION,
                TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS,
                TapMenuShortcutButtonAction.OPEN_BROWSER,
                TapMenuShortcutButtonAction.OPEN_OFFICIAL_TWITTER_APP,
                TapMenuShortcutButtonAction.SHARE_TWEET,
                TapMenuShortcutButtonAction.COPY,
                TapMenuShortcutButtonAction.TRANSLATE,
            )
            for (action in actions) {
                if (! isEnableFunction(action)) {
                    continue
                }
                val iconDescription = resolveIconDescription(action)
                val drawable = iconDescription.icon.drawable
                // A ready drawable is used first; otherwise the resource is resized to
                // IconSize.DEFAULT_DIP. An action with neither is left out of the menu.
                if (drawable != null) {
                    addMenu(iconDescription.description, drawable) {
                        saveTapMenuFunction(index, action)
                    }
                } else if (iconDescription.icon.drawableResourceId != null) {
                    val drawableForResize = iconDescription.icon.drawableResourceId
                    val drawable2 = TPImageUtil.getResizedDrawable(activity, drawableForResize, IconSize.DEFAULT_DIP)
                    addMenu(iconDescription.description, drawable2) {
                        saveTapMenuFunction(index, action)
                    }
                }
            }
            // twicca plugin choices are offered only when the edition type passes this check.
            if (f.mainActivityViewModel.editionType.isついぺんリサーチOrFull) {
                // twicca プラグイン
                val pm = activity.packageManager
                if (mResolveInfoList?.isNotEmpty() == true) {
                    for (ri in mResolveInfoList ?: emptyList()) {
                        val drawable2 = TwiccaUtil.getTwiccaPluginIconDrawable(activity, pm, ri)
                        addMenu(ri.loadLabel(pm).toString(), drawable2) {
                            saveTapMenuFunction(index, TapMenuShortcutButtonAction.TWICCA_PLUGIN, ri)
                        }
                    }
                }
            }
            // Cancelling redraws the buttons, which clears the gray highlight set by
            // setFunctionButtonActionTarget.
            setOnCancelListener {
                // メニューを解除したらボタンの色を元に戻す
                setupBottomShortcutButtons()
            }
            create().show()
        }
    }

    /**
     * Both arrays are swapped at the same indices so each plugin package name stays with its
     * action.
     */
    private fun swapFunctionButton(from: Int, to: Int) {
        val tmpAction = tapMenuButtonConfigRepository.functions[from]
        val tmpPluginPackageName = tapMenuButtonConfigRepository.twiccaPluginPackageNames[from]
        tapMenuButtonConfigRepository.functions[from] = tapMenuButtonConfigRepository.functions[to]
        tapMenuButtonConfigRepository.twiccaPluginPackageNames[from] = tapMenuButtonConfigRepository.twiccaPluginPackageNames[to]
        tapMenuButtonConfigRepository.functions[to] = tmpAction
        tapMenuButtonConfigRepository.twiccaPluginPackageNames[to] = tmpPluginPackageName
    }

    /**
     * -1 means no target. Hidden buttons are skipped, and the highlight lasts until
     * setupBottomShortcutButtons resets the background.
     */
    fun setFunctionButtonActionTarget(index: Int) {
        if (index == -1) {
            return
        }
        buttonIds.forEachIndexed { i, buttonId ->
            val button = layout.findViewById<View>(buttonId)
            if (button.visibility == View.GONE) {
                return@forEachIndexed
            }
            if (i == index) {
                button.setBackgroundColor(TPColor.COLOR_GRAY.value)
            }
        }
    }

    /**
     * Runs after every edit and on cancel. A NONE slot is hidden, a disabled action is drawn as
     * BLANK while keeping its slot, and every background is reset.
     */
    fun setupBottomShortcutButtons() {
        val context = f.activity
        buttonIds.forEachIndexed { i, buttonId ->
            val action = tapMenuButtonConfigRepository.functions[i]
            logger.dd("[$i] " + action?.name)
            val button = layout.findViewById<View>(buttonId)
            if (action == TapMenuShortcutButtonAction.NONE) {
                button.visibility = View.GONE
            } else {
                button.visibility = View.VISIBLE
                val action2: TapMenuShortcutButtonAction
                // A disabled action keeps its stored value; only the drawn button changes to
                // BLANK.
                if (! isEnableFunction(action)) {
                    action2 = TapMenuShortcutButtonAction.BLANK
                    setupBottomShortcutButton(i, context, action2, button as ImageButton)
                } else {
                    action2 = action!!
                    setupBottomShortcutButton(i, context, action2, button as ImageButton)
                }
            }
            button.setBackgroundResource(R.drawable.toolbar_button_bg)
        }
    }

    /**
     * Entry point for editing one button. The menu items depend on the assigned count, and each
     * item's effect lands in the repository through the edit methods above.
     */
    fun showTapMenuConfigMenu(index: Int) {
        val activity = f.activity ?: return
        setFunctionButtonActionTarget(index)
        activity.createIconAlertDialogBuilderFromIconProvider().apply {
            setTitle(R.string.config_tap_menu_title)
            val count = getTapMenuAssignedButtonCount()
            // "Add" appears only while a slot is free.
            if (count < buttonIds.size) {
                addMenu(R.string.config_tap_menu_add, TPIcons.addButton) {
                    addFunction()
                }
            }
            // Remove and move need at least two assigned buttons, matching the guards in
            // removeFunction and moveFunction.
            if (count >= 2) {
                addMenu(R.string.config_tap_menu_remove, TPIcons.delete) {
                    removeFunction(index)
                }
                addMenu(R.string.config_tap_menu_move_to_left, TPIcons.moveButtonToLeft) {
                    moveFunction(index, true)
                }
                addMenu(R.string.config_tap_menu_move_to_right, TPIcons.moveButtonToRight) {
                    moveFunction(index, false)
                }
            }
            // "Change" is always offered and reuses the chooser with isChange = true, overwriting
            // the tapped slot.
            addMenu(R.string.config_tap_menu_change_function, TPIcons.changeListName) {
                showChangeFunctionMenu(index, isChange = true)
            }
            setOnCancelListener {
                // メニューを解除したらボタンの色を元に戻す
                setupBottomShortcutButtons()
            }
            create().show()
        }
    }
}
