/*
 * Wraps the fragment's showRationaleForExternalStorage as a function value taking a
 * PermissionsDispatcher PermissionRequest, which it forwards unchanged to the fragment.
 */
package com.fennoria.pf_impl

import permissions.dispatcher.PermissionRequest

class ShowRationaleForExternalStorage(private val fragment: PagerFragmentImpl) : (PermissionRequest) -> Unit {
    override fun invoke(request: PermissionRequest) {
        fragment.showRationaleForExternalStorage(request)
    }
}
