// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.following;

import misskey4j.api.request.protocol.PagingBuilder;

/**
 * Paging values go into one instance that build returns; none is checked or readable afterward.
 */
public class FollowingRequestsListRequest {

    private Long limit;
    private String sinceId;
    private String untilId;

    public static FollowingRequestsListRequestBuilder builder() {
        return new FollowingRequestsListRequestBuilder();
    }

    public static final class FollowingRequestsListRequestBuilder implements PagingBuilder<FollowingRequestsListRequestBuilder> {

        private final FollowingRequestsListRequest request = new FollowingRequestsListRequest();

        @Override
        public FollowingRequestsListRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        @Override
        public FollowingRequestsListRequestBuilder sinceId(String sinceId) {
            request.sinceId = sinceId;
            return this;
        }

        @Override
        public FollowingRequestsListRequestBuilder untilId(String untilId) {
            request.untilId = untilId;
            return this;
        }

        public FollowingRequestsListRequest build() {
            return request;
        }
    }
}
