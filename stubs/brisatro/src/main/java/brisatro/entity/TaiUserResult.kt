// Stand-in for brisatro.entity.TaiUserResult of the Taittsuu client library: a page of users (followers, likers, ...).
package brisatro.entity

/**
 * The app reads none of this answer's fields (only its JSON text), so none are declared.
 */
class TaiUserResult
