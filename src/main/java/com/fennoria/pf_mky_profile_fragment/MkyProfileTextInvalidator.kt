/*
 * Invalidates the fragment's name and description text views so both redraw.
 */
package com.fennoria.pf_mky_profile_fragment

private class MkyProfileTextInvalidator(private val fragment: MkyProfileFragment) : () -> Unit {
  override fun invoke() {
    fragment.binding.nameText.invalidate()
    fragment.binding.descriptionText.invalidate()
  }
}
