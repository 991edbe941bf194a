/*
 * Supplies the activity's default ViewModel factory as a producer that reads it when invoked, not
 * at construction.
 */
package com.fennoria.profile_edit_tw

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryLambda(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory =
        activity.defaultViewModelProviderFactory
}
