/*
 * Supplies the activity's ViewModelStore when invoked, so ViewModels kept in it share the
 * activity's lifetime.
 */
package com.fennoria.profile_edit_tw

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreLambda(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore =
        activity.viewModelStore
}
