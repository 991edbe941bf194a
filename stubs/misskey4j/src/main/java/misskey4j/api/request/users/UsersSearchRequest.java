// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.users;

public class UsersSearchRequest {

    private String query;
    private Long limit;
    private Boolean localOnly;
    private Boolean detail;

    public static UsersSearchRequestBuilder builder() {
        return new UsersSearchRequestBuilder();
    }

    public static final class UsersSearchRequestBuilder {

        private final UsersSearchRequest request = new UsersSearchRequest();

        public UsersSearchRequestBuilder query(String query) {
            request.query = query;
            return this;
        }

        public UsersSearchRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        public UsersSearchRequestBuilder localOnly(Boolean localOnly) {
            request.localOnly = localOnly;
            return this;
        }

        public UsersSearchRequestBuilder detail(Boolean detail) {
            request.detail = detail;
            return this;
        }

        public UsersSearchRequest build() {
            return request;
        }
    }
}
