/*
 * A no-argument function that returns the fixed text "description changed" on every call.
 */
package com.fennoria.profile_edit_tw

class OnCreateDescriptionChanged : Function0<String> {
    override fun invoke(): String {
        return "description changed"
    }
}
