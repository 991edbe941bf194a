/*
 * Adapts a dialog button click into letting the pending permission request proceed; the dialog and
 * the button index are ignored.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import android.content.DialogInterface
import permissions.dispatcher.PermissionRequest

private class ProceedOnClick(val request: PermissionRequest) : (DialogInterface, Int) -> Unit{
    override fun invoke(dialog: DialogInterface, which: Int) {
        request.proceed()
    }
}
