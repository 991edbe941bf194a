// Stand-in for brisatro.entity.TaiNotification of the Taittsuu client library: a notification of the account.
package brisatro.entity

class TaiNotification(
    val id: Long = 0,
)
