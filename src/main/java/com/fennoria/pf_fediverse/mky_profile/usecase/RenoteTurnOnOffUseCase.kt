/*
 * Keeps the profile fragment and copies its logger; the class declares no other members.
 */
package com.fennoria.pf_fediverse.mky_profile.usecase

import com.fennoria.pf_fediverse.mky_profile.MkyProfileFragment
import jp.quasatro.util.MyLogger

/**
 * Renote表示ON/OFF切り替えUseCase
 *
 */
class RenoteTurnOnOffUseCase(private val f: MkyProfileFragment) {
    private val logger: MyLogger = f.logger
}
