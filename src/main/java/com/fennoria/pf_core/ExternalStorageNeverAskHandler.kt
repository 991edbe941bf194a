/*
 * Wraps the fragment's never-ask-again message for external storage as a no-argument callback.
 */
package com.fennoria.pf_core

private class ExternalStorageNeverAskHandler(private val receiver: PagerFragmentImpl) : () -> Unit {
    override fun invoke() {
        receiver.showNeverAskForExternalStorage()
    }
}
