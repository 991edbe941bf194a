// Stand-in for brisatro.TaittsuuException of the Taittsuu client library: a failed Taittsuu call.
package brisatro

class TaittsuuException : Exception {
    constructor(message: String?) : super(message)

    constructor(cause: Throwable) : super(cause.message, cause)
}
