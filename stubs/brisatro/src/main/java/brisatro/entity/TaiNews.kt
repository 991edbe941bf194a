// Stand-in for brisatro.entity.TaiNews of the Taittsuu client library: a notice from the service.
package brisatro.entity

class TaiNews(
    val id: Long = 0,
)
