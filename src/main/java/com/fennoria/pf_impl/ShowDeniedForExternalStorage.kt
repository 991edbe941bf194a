/*
 * Wraps the fragment's showDeniedForExternalStorage as a no-argument function value, usable
 * wherever a () -> Unit is expected.
 */
package com.fennoria.pf_impl

class ShowDeniedForExternalStorage(private val fragment: PagerFragmentImpl) : () -> Unit {
    override fun invoke() {
        fragment.showDeniedForExternalStorage()
    }
}
