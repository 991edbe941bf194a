/*
 * Adapts a plain function into a LiveData Observer that passes each changed value to it.
 */
package com.fennoria.pf_mky_profile_fragment

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private class MkyProfileObserver(val function: (Any?) -> Unit) : Observer<Any?>,
  FunctionAdapter {
  override fun onChanged(value: Any?) {
    function(value)
  }

  /**
   * Two wrappers of the same function count as equal observers; hashCode also comes from the
   * function, so equals and hashCode stay consistent.
   */
  override fun equals(other: Any?): Boolean {
    return other is Observer<*> &&
      other is FunctionAdapter &&
      functionDelegate == other.functionDelegate
  }

  override fun hashCode(): Int {
    return functionDelegate.hashCode()
  }

  override val functionDelegate: Function<*>
    get() = function
}
