/*
 * Wraps the fragment's denied message for external storage as a no-argument callback.
 */
package com.fennoria.pf_core

private class ExternalStorageDeniedHandler(private val receiver: PagerFragmentImpl) :
    () -> Unit {
    override fun invoke() {
        receiver.showDeniedForExternalStorage()
    }
}
