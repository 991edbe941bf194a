/*
 * Reports the Misskey server's maximum note text length, using 3000 when no server metadata was
 * given.
 */
package com.fennoria.shared_core

import jp.quasatro.util.MyLogger
import misskey4j.entity.Meta

class MkyServerCompatChecker(
    private val logger: MyLogger,
    private val serverInfo: Meta? = null,
) {

    fun getMaxNoteTextLength(): Int {
        return serverInfo?.maxNoteTextLength?.toInt() ?: 3000
    }
}
