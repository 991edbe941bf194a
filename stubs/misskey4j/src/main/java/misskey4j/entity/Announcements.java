// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.entity;

/**
 * Announcements are only cached by the app as the server's JSON; no member is read.
 */
public class Announcements {
}
