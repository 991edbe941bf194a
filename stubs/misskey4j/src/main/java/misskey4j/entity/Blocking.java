// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.entity;

public class Blocking {

    private String id;
    private User blockee;

    public String getId() {
        return id;
    }

    public User getBlockee() {
        return blockee;
    }
}
