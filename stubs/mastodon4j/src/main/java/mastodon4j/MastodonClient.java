// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j;

import com.google.gson.Gson;

import java.io.IOException;

import mastodon4j.api.method.AccountsMethod;
import mastodon4j.api.method.AnnouncementsMethod;
import mastodon4j.api.method.AppsMethod;
import mastodon4j.api.method.BlocksMethod;
import mastodon4j.api.method.BookmarksMethod;
import mastodon4j.api.method.FavouritesMethod;
import mastodon4j.api.method.FollowRequestsMethod;
import mastodon4j.api.method.FollowedTagsMethod;
import mastodon4j.api.method.ListsMethod;
import mastodon4j.api.method.MediaMethod;
import mastodon4j.api.method.NotificationsMethod;
import mastodon4j.api.method.PublicMethod;
import mastodon4j.api.method.SearchMethod;
import mastodon4j.api.method.StatusesMethod;
import mastodon4j.api.method.TagsMethod;
import mastodon4j.api.method.TimelinesMethod;
import mastodon4j.api.method.TrendsMethod;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A client for one Mastodon instance. The API groups are reached through getters, so Kotlin
 * callers can write either {@code client.accounts} or {@code client.getAccounts()}.
 */
public class MastodonClient {

    private final String instanceName;
    private final OkHttpClient httpClient;
    private final Gson gson;
    private final String accessToken;

    private MastodonClient(String instanceName, OkHttpClient httpClient, Gson gson, String accessToken) {
        this.instanceName = instanceName;
        this.httpClient = httpClient;
        this.gson = gson;
        this.accessToken = accessToken;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public Gson getSerializer() {
        return gson;
    }

    /**
     * The server every request of this client goes to: https://instanceName, or the value of the
     * system property mastodon4j.baseUrl when it is set (so a run can point every instance at a
     * local stand-in server).
     */
    String getBaseUrl() {
        String baseUrl = System.getProperty("mastodon4j.baseUrl");
        if (baseUrl != null && !baseUrl.isEmpty()) {
            return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        }
        return "https://" + instanceName;
    }

    /**
     * Sends the request, with the bearer token when this client has one.
     */
    Response call(Request.Builder request) throws IOException {
        if (accessToken != null) {
            request.header("Authorization", "Bearer " + accessToken);
        }
        return httpClient.newCall(request.build()).execute();
    }

    public AccountsMethod getAccounts() {
        return new AccountsMethod(this);
    }

    public AnnouncementsMethod getAnnouncements() {
        return new AnnouncementsMethod(this);
    }

    public AppsMethod getApps() {
        return new AppsMethod(this);
    }

    public BlocksMethod getBlocks() {
        return new BlocksMethod(this);
    }

    public BookmarksMethod getBookmarks() {
        return new BookmarksMethod(this);
    }

    public FavouritesMethod getFavourites() {
        return new FavouritesMethod(this);
    }

    public FollowRequestsMethod getFollowRequests() {
        return new FollowRequestsMethod(this);
    }

    public FollowedTagsMethod getFollowedTags() {
        return new FollowedTagsMethod(this);
    }

    public ListsMethod getLists() {
        return new ListsMethod(this);
    }

    public MediaMethod getMedia() {
        return new MediaMethod(this);
    }

    public NotificationsMethod getNotifications() {
        return new NotificationsMethod(this);
    }

    public PublicMethod getPublic() {
        return new PublicMethod(this);
    }

    public SearchMethod getSearch() {
        return new SearchMethod(this);
    }

    public StatusesMethod getStatuses() {
        return new StatusesMethod(this);
    }

    public TagsMethod getTags() {
        return new TagsMethod(this);
    }

    public TimelinesMethod getTimelines() {
        return new TimelinesMethod(this);
    }

    public TrendsMethod getTrends() {
        return new TrendsMethod(this);
    }

    public static class Builder {
        private final String instanceName;
        private final OkHttpClient.Builder okHttpClientBuilder;
        private final Gson gson;
        private String accessToken;

        public Builder(String instanceName, OkHttpClient.Builder okHttpClientBuilder, Gson gson) {
            this.instanceName = instanceName;
            this.okHttpClientBuilder = okHttpClientBuilder;
            this.gson = gson;
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public MastodonClient build() {
            return new MastodonClient(instanceName, okHttpClientBuilder.build(), gson, accessToken);
        }
    }
}
