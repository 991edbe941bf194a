/*
 * Shows a menu dialog for one emoji with three entries. The first unpins it by toggling its pinned
 * state through its shortcode. The second opens the property dialog through the caller's callback,
 * and the third toggles deck edit mode in the view model. The builder comes from the fragment's
 * context, so the fragment must be attached when showDeckEmojiMenu is called, because
 * requireContext throws otherwise.
 */
package com.fennoria.custom_emoji_picker.presenter

import com.fennoria.custom_emoji_picker.CustomEmojiPickerActivityViewModel
import com.fennoria.custom_emoji_picker.CustomEmojiPickerFragment
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPEmoji
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R

class ShowDeckEmojiMenuDialogPresenter(
    private val f: CustomEmojiPickerFragment,
    private val viewModel: CustomEmojiPickerActivityViewModel
) {
    fun showDeckEmojiMenu(e: TPEmoji, showEmojiPropertyDialog: () -> Unit) {
        f.requireContext().createIconAlertDialogBuilderFromIconProvider().run {

            // Unpin
            addMenu(
                icon = MenuIcon(TPIcons.pin.withColor(TPColor.COLOR_BLUE)),
                resId = R.string.unpin_emoji,
                onClick = { viewModel.togglePinned(e.shortcode) },
            )

            // カスタム絵文字詳細
            addMenu(
                icon = MenuIcon(com.fennoria.domain.R.drawable.twemoji_1f603_svg),
                resId = R.string.emoji_property,
                onClick = { showEmojiPropertyDialog() },
            )

            // 編集モード
            addMenu(
                icon = MenuIcon(TPIcons.reorderButton),
                resId = R.string.config_custom_emoji_picker_deck_edit_mode,
                onClick = { viewModel.toggleDeckEditMode() },
            )

            // Cancel is the positive button and has no click handler, so it only closes the
            // dialog.
            setPositiveButton(com.fennoria.common.R.string.common_cancel)

            show()
        }
    }
}
