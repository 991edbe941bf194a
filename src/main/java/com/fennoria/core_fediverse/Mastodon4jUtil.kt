package com.fennoria.core_fediverse

import com.fennoria.domain_fediverse.MstPager
import com.fennoria.shared_core.util.PagerType

// 前後ページを判定する
//  - mastodon なので MaxId がある場合は前ページ
//  - MinId または SinceId がある場合は後ページ
fun MstPager.getGuessPagerType(): PagerType {
    val hasMaxId = range.maxId != null
    val hasMinOrSinceId = range.sinceId != null || range.minId != null
    return when {
        // With no maxId the request is read as the newest page or a later one, whether or not
        // sinceId or minId is set.
        !hasMaxId && !hasMinOrSinceId -> PagerType.InitialOrFollowing
        !hasMaxId && hasMinOrSinceId -> PagerType.InitialOrFollowing
        hasMaxId && !hasMinOrSinceId -> PagerType.PreviousOrGap
        else -> PagerType.Unknown
    }
}
