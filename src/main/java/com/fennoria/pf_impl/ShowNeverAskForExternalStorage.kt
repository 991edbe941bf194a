/*
 * Wraps the fragment's showNeverAskForExternalStorage as a no-argument function value, usable
 * wherever a () -> Unit is expected.
 */
package com.fennoria.pf_impl

class ShowNeverAskForExternalStorage(private val fragment: PagerFragmentImpl) : () -> Unit {
    override fun invoke() {
        fragment.showNeverAskForExternalStorage()
    }
}
