/*
 * Forwards a permission rationale callback, with its request, to the fragment's external storage
 * rationale handler.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import permissions.dispatcher.PermissionRequest

private class SaveImageRationaleFunction(private val receiver: TimelineFragment) : (PermissionRequest) -> Unit {
    override fun invoke(request: PermissionRequest) {
        receiver.showRationaleForExternalStorage(request)
    }
}
