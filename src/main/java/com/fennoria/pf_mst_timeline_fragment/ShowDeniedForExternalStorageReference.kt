/*
 * Function-reference object whose invoke calls showDeniedForExternalStorage on its receiver, which
 * must be a MstTimelineFragment or the cast throws.
 */
package com.fennoria.pf_mst_timeline_fragment

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReference

internal class ShowDeniedForExternalStorageReference(receiver: Any?) : FunctionReference(0, receiver, MstTimelineFragment::class.java, "showDeniedForExternalStorage", "showDeniedForExternalStorage()V", 0), Function0<Unit> {
    override fun invoke() {
        (this.receiver as MstTimelineFragment).showDeniedForExternalStorage()
    }
}
