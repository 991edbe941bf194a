/*
 * Supplies the fixed message "description changed" whenever it is invoked as a function.
 */
package com.fennoria.profile_edit_tw

internal object TwProfileEditActivityDescriptionChanged : () -> String {
    override fun invoke() = "description changed"
}
