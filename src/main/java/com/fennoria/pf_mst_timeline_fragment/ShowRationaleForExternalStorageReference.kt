/*
 * Function-reference object whose invoke passes the given PermissionRequest to
 * showRationaleForExternalStorage on its receiver, which must be a MstTimelineFragment or the cast
 * throws.
 */
package com.fennoria.pf_mst_timeline_fragment

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReference
import permissions.dispatcher.PermissionRequest

internal class ShowRationaleForExternalStorageReference(receiver: Any?) : FunctionReference(1, receiver, MstTimelineFragment::class.java, "showRationaleForExternalStorage", "showRationaleForExternalStorage(Lpermissions/dispatcher/PermissionRequest;)V", 0), Function1<PermissionRequest, Unit> {
    override fun invoke(p1: PermissionRequest) {
        (this.receiver as MstTimelineFragment).showRationaleForExternalStorage(p1)
    }
}
