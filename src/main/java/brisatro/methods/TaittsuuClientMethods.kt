// Stand-in for the Taittsuu client library's TaittsuuClient.methods member: the API calls of Methods,
// which stays in the app's sources (the stand-in module stubs/brisatro cannot name it).
package brisatro.methods

import brisatro.TaittsuuClient

/**
 * The API calls (timelines, profile, posting, follow/like/mute) made with this client.
 */
val TaittsuuClient.methods: Methods
    get() = Methods(this)
