/*
 * Resolves a MenuActionType into its MenuAction by calling the type's own provider function with
 * the given Context.
 */
package com.fennoria.core.domain

import android.content.Context

object MenuActionProvider {
    fun getAction(type: MenuActionType, context: Context): MenuAction {
        return type.menuActionProvider(context)
    }
}
