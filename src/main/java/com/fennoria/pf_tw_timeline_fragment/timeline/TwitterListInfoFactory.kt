/*
 * Singleton factory that returns a new default ListInfoForTwitter on every invoke, never a shared
 * instance.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline

import com.fennoria.core.ListInfoForTwitter

internal object TwitterListInfoFactory : () -> ListInfoForTwitter {
    override fun invoke(): ListInfoForTwitter {
        return ListInfoForTwitter()
    }
}
