// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.users;

import misskey4j.api.request.protocol.PagingBuilder;

public class UsersFollowingsRequest {

    private Long limit;
    private String sinceId;
    private String untilId;
    private String userId;

    public static UsersFollowingsRequestBuilder builder() {
        return new UsersFollowingsRequestBuilder();
    }

    public static final class UsersFollowingsRequestBuilder implements PagingBuilder<UsersFollowingsRequestBuilder> {

        private final UsersFollowingsRequest request = new UsersFollowingsRequest();

        @Override
        public UsersFollowingsRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        @Override
        public UsersFollowingsRequestBuilder sinceId(String sinceId) {
            request.sinceId = sinceId;
            return this;
        }

        @Override
        public UsersFollowingsRequestBuilder untilId(String untilId) {
            request.untilId = untilId;
            return this;
        }

        public UsersFollowingsRequestBuilder userId(String userId) {
            request.userId = userId;
            return this;
        }

        public UsersFollowingsRequest build() {
            return request;
        }
    }
}
