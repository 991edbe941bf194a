// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j;

import misskey4j.api.AccountsResource;
import misskey4j.api.AnnouncementsResource;
import misskey4j.api.AntennasResource;
import misskey4j.api.ApResource;
import misskey4j.api.AppResource;
import misskey4j.api.AuthResource;
import misskey4j.api.BlocksResource;
import misskey4j.api.ChannelsResource;
import misskey4j.api.ClipsResource;
import misskey4j.api.FavoritesResource;
import misskey4j.api.FilesResource;
import misskey4j.api.FollowingResource;
import misskey4j.api.HashtagsResource;
import misskey4j.api.ListsResource;
import misskey4j.api.MetaResource;
import misskey4j.api.NotesResource;
import misskey4j.api.PollsResource;
import misskey4j.api.ReactionsResource;
import misskey4j.api.UsersResource;

/**
 * A client of one Misskey server: the host and the "i" token sent with each call (null for a
 * client without account).
 */
public class Misskey {

    private final String host;
    private final String i;

    Misskey(String host, String i) {
        this.host = host;
        this.i = i;
    }

    public String getHost() {
        return host;
    }

    public AccountsResource accounts() {
        return new AccountsResource(host, i);
    }

    public AnnouncementsResource announcements() {
        return new AnnouncementsResource(host, i);
    }

    public AntennasResource antennas() {
        return new AntennasResource(host, i);
    }

    public ApResource ap() {
        return new ApResource(host, i);
    }

    public AppResource app() {
        return new AppResource(host, i);
    }

    public AuthResource auth() {
        return new AuthResource(host, i);
    }

    public BlocksResource blocks() {
        return new BlocksResource(host, i);
    }

    public ChannelsResource channels() {
        return new ChannelsResource(host, i);
    }

    public ClipsResource clips() {
        return new ClipsResource(host, i);
    }

    public FavoritesResource favorites() {
        return new FavoritesResource(host, i);
    }

    public FilesResource files() {
        return new FilesResource(host, i);
    }

    public FollowingResource following() {
        return new FollowingResource(host, i);
    }

    public HashtagsResource hashtags() {
        return new HashtagsResource(host, i);
    }

    public ListsResource lists() {
        return new ListsResource(host, i);
    }

    public MetaResource meta() {
        return new MetaResource(host, i);
    }

    public NotesResource notes() {
        return new NotesResource(host, i);
    }

    public PollsResource polls() {
        return new PollsResource(host, i);
    }

    public ReactionsResource reactions() {
        return new ReactionsResource(host, i);
    }

    public UsersResource users() {
        return new UsersResource(host, i);
    }
}
