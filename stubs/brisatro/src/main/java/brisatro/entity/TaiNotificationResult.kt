// Stand-in for brisatro.entity.TaiNotificationResult of the Taittsuu client library: a page of notifications.
package brisatro.entity

/**
 * The app reads none of this answer's fields (only its JSON text), so none are declared.
 */
class TaiNotificationResult
