/*
 * Adapts a dialog button click into cancelling the pending permission request; the dialog and the
 * button index are ignored.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import android.content.DialogInterface
import permissions.dispatcher.PermissionRequest

@Suppress("ClassName")
private class CancelOnClick(val request: PermissionRequest): (DialogInterface, Int) -> Unit {
    override fun invoke(dialog: DialogInterface, which: Int) {
        request.cancel()
    }
}
