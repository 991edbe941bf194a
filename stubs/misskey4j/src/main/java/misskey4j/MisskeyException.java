// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j;

/**
 * A failed call: an error answer of the server (the message holds its error code and text, e.g.
 * "NO_SUCH_NOTE: No such note."), a network failure or an answer that could not be parsed.
 */
public class MisskeyException extends RuntimeException {

    public MisskeyException(String message) {
        super(message);
    }

    public MisskeyException(Throwable cause) {
        super(cause);
    }
}
