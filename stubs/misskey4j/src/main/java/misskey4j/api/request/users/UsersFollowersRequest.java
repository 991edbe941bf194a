// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.users;

import misskey4j.api.request.protocol.PagingBuilder;

public class UsersFollowersRequest {

    private Long limit;
    private String sinceId;
    private String untilId;
    private String userId;

    public static UsersFollowersRequestBuilder builder() {
        return new UsersFollowersRequestBuilder();
    }

    public static final class UsersFollowersRequestBuilder implements PagingBuilder<UsersFollowersRequestBuilder> {

        private final UsersFollowersRequest request = new UsersFollowersRequest();

        @Override
        public UsersFollowersRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        @Override
        public UsersFollowersRequestBuilder sinceId(String sinceId) {
            request.sinceId = sinceId;
            return this;
        }

        @Override
        public UsersFollowersRequestBuilder untilId(String untilId) {
            request.untilId = untilId;
            return this;
        }

        public UsersFollowersRequestBuilder userId(String userId) {
            request.userId = userId;
            return this;
        }

        public UsersFollowersRequest build() {
            return request;
        }
    }
}
