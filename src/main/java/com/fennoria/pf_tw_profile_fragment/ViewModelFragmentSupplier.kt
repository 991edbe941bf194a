/*
 * Hands back the fixed fragment on every call, so it can be passed where a function producing the
 * ViewModel owner is expected.
 */
package com.fennoria.pf_tw_profile_fragment

import androidx.fragment.app.Fragment
import kotlin.jvm.functions.Function0

// ② Fragment (フラグメント） を挟んで、ラムダ式(ViewModelStoreOwnerに変換するラムダ式） として提供する
internal class ViewModelFragmentSupplier(val fragment: Fragment) : Function0<Fragment> {
    override fun invoke(): Fragment {
        return fragment
    }
}
