/*
 * Holds a server's parsed nodeinfo: schema version, software name and version, and its protocol
 * list.
 */
package com.fennoria.pf_fediverse.mst_timeline.repository

data class NodeInfo(
    val version: String,
    val software: Software,
    val protocols: List<String>,
) {
    data class Software(
        val name: String,
        val version: String,
    )
}
