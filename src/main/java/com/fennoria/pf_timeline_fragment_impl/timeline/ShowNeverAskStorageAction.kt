/*
 * Function object that forwards the storage permission never-ask-again callback to the fragment.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

@Suppress("ClassName")
private class ShowNeverAskStorageAction(private val receiver: TimelineFragment) : () -> Unit{
    override fun invoke() {
        receiver.showNeverAskForExternalStorage()
    }
}
