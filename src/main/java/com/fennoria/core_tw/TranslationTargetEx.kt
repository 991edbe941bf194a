package com.fennoria.core_tw

import com.fennoria.domain.TranslationTarget
import com.fennoria.shared_core.util.Twitter4JUtil
import twitter4j.Status

/**
 * The tweet as a translation target: keyed by its id, its text without the URLs (they need no
 * translation) and the language Twitter reported for it.
 */
fun Status.statusToTranslationTarget(): TranslationTarget {
    return TranslationTarget(id, Twitter4JUtil.getFilteredStatusTextForTranslation(this), lang)
}
