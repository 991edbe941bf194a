/*
 * Wraps an instance domain and derives its normalized https URL once, at construction.
 */
package com.fennoria.core_bsky

import com.fennoria.domain.InstanceName

data class BskyInstance(
    val domainName: String,
) {
    val toUri: String = Bsky4JUtil.getInstance(domainName)
    val toInstanceName: InstanceName = InstanceName(domainName)
}
