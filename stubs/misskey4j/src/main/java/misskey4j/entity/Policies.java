// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.entity;

/**
 * The role policies of a user or the server's defaults ("policies" of i and meta).
 */
public class Policies {

    private Boolean ltlAvailable;
    private Long antennaLimit;

    public Boolean getLtlAvailable() {
        return ltlAvailable;
    }

    public Long getAntennaLimit() {
        return antennaLimit;
    }
}
