/*
 * Holds a profile fragment and its logger, and defines no operations.
 */
package com.fennoria.pf_mky_profile_fragment.usecase

import com.fennoria.pf_mky_profile_fragment.MkyProfileFragment
import jp.quasatro.util.MyLogger

class RenoteTurnOnOffUseCase(
    private val f: MkyProfileFragment
) {
    private val logger: MyLogger = f.logger

}
