package com.fennoria.core_fediverse

import jp.quasatro.util.MyLogger
import misskey4j.entity.Meta

class MkyServerCompatChecker(private val logger: MyLogger, private val serverInfo: Meta? = null) {

    fun getMaxNoteTextLength(): Int {
        // Uses the server's maxNoteTextLength, or 3000 when no Meta or field is given.
        return serverInfo?.maxNoteTextLength?.toInt() ?: 3000
    }
}
