/*
 * Holds a pager fragment, a clip id and an account id, and takes its logger from the fragment
 * once, when the object is built.
 */
package com.fennoria.pf_bsky.lists.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_core.PagerFragmentImpl
import jp.quasatro.util.MyLogger

/**
 * リストを削除する
 */
class BsDeleteListActionUseCase(
    private val f: PagerFragmentImpl,
    private val clipId: String,
    private val accountIdWIN: AccountIdWIN
) {
    private val logger: MyLogger = f.logger

    suspend fun startAsync() {
    }
}
