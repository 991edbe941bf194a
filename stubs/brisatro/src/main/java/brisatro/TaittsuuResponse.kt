// Stand-in for brisatro.TaittsuuResponse of the Taittsuu client library: one answer of the API.
package brisatro

/**
 * The response body as text, and the object parsed from it when the call parses it.
 */
class TaittsuuResponse<T> {
    var json: String? = null
    var data: T? = null
}
