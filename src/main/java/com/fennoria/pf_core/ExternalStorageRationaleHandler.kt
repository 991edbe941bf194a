/*
 * Adapts the fragment's external storage rationale into a callback that passes the permission
 * request on unchanged, so the rationale can proceed or cancel it.
 */
package com.fennoria.pf_core

import permissions.dispatcher.PermissionRequest

private class ExternalStorageRationaleHandler(private val receiver: PagerFragmentImpl) :
    (PermissionRequest) -> Unit {
    override fun invoke(request: PermissionRequest) {
        receiver.showRationaleForExternalStorage(request)
    }
}
