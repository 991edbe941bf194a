// Stand-in for brisatro.entity.TaiStatusResult of the Taittsuu client library: a page of posts (home, user, search, ...).
package brisatro.entity

/**
 * The app reads none of this answer's fields (only its JSON text), so none are declared.
 */
class TaiStatusResult
