// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.users;

import misskey4j.api.request.protocol.PagingBuilder;

public class UsersReactionsRequest {

    private Long limit;
    private String sinceId;
    private String untilId;
    private String userId;

    public static UsersReactionsRequestBuilder builder() {
        return new UsersReactionsRequestBuilder();
    }

    public static final class UsersReactionsRequestBuilder implements PagingBuilder<UsersReactionsRequestBuilder> {

        private final UsersReactionsRequest request = new UsersReactionsRequest();

        @Override
        public UsersReactionsRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        @Override
        public UsersReactionsRequestBuilder sinceId(String sinceId) {
            request.sinceId = sinceId;
            return this;
        }

        @Override
        public UsersReactionsRequestBuilder untilId(String untilId) {
            request.untilId = untilId;
            return this;
        }

        public UsersReactionsRequestBuilder userId(String userId) {
            request.userId = userId;
            return this;
        }

        public UsersReactionsRequest build() {
            return request;
        }
    }
}
