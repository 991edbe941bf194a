// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.i;

import misskey4j.api.request.protocol.PagingBuilder;

/**
 * Paging values go into one instance that build returns; none is checked or readable afterward.
 */
public class INotificationsRequest {

    private Long limit;
    private String sinceId;
    private String untilId;

    public static INotificationsRequestBuilder builder() {
        return new INotificationsRequestBuilder();
    }

    public static final class INotificationsRequestBuilder implements PagingBuilder<INotificationsRequestBuilder> {

        private final INotificationsRequest request = new INotificationsRequest();

        @Override
        public INotificationsRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        @Override
        public INotificationsRequestBuilder sinceId(String sinceId) {
            request.sinceId = sinceId;
            return this;
        }

        @Override
        public INotificationsRequestBuilder untilId(String untilId) {
            request.untilId = untilId;
            return this;
        }

        public INotificationsRequest build() {
            return request;
        }
    }
}
