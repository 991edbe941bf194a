/*
 * Function object that forwards the storage permission denied callback to the fragment.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

@Suppress("ClassName")
private class ShowDeniedStorageAction(private val receiver: TimelineFragment) : () -> Unit{
    override fun invoke() {
        receiver.showDeniedForExternalStorage()
    }
}
