// Stand-in for brisatro.entity.TaiProfileResult of the Taittsuu client library: the profile API's answer.
package brisatro.entity

/**
 * {"data": profile}
 */
class TaiProfileResult(
    val data: TaiProfile = TaiProfile(),
)
