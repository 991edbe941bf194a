/*
 * Function-reference object whose invoke passes a string and a boolean to onEmojiPickerSelected on
 * its receiver, which must be a MstTimelineFragment or the cast throws.
 */
package com.fennoria.pf_mst_timeline_fragment

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReference

internal class EmojiPickerSelectedReference(receiver: Any?) : FunctionReference(2, receiver, MstTimelineFragment::class.java, "onEmojiPickerSelected", "onEmojiPickerSelected(Ljava/lang/String;Z)V", 0), Function2<String, Boolean, Unit> {
    override fun invoke(p1: String, p2: Boolean) {
        (this.receiver as MstTimelineFragment).onEmojiPickerSelected(p1, p2)
    }
}
