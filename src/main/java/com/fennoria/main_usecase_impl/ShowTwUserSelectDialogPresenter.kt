/*
 * Opens the screen-name selection dialog and passes only non-empty choices to onSelected.
 */
package com.fennoria.main_usecase_impl

import android.content.Context
import com.fennoria.core_tw.TwScreenNameSelectDialog
import com.fennoria.domain.ScreenName
import kotlinx.coroutines.CoroutineScope

class ShowTwUserSelectDialogPresenter {
    fun show(context: Context, lifecycleScope: CoroutineScope, onSelected: (ScreenName) -> Unit) {
        val dialog = TwScreenNameSelectDialog(context, lifecycleScope) { screenName ->
            // 空の名前と "@" だけの名前は無視する
            val rawValue = screenName.rawValue
            // "" and "@" count as empty, while "@a" and "a" pass; the isEmpty check runs first, so
            // rawValue[0] is never read on an empty string.
            val isEmptyName = rawValue.isEmpty() || (rawValue[0] == '@' && rawValue.substring(1).isEmpty())
            if (!isEmptyName) {
                onSelected(screenName)
            }
        }
        dialog.show()
    }
}
