// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.clips;

import misskey4j.api.request.protocol.PagingBuilder;

/**
 * Paging values and clipId go into one instance that build returns, with no checks and no getters.
 */
public class ClipsNotesRequest {

    private Long limit;
    private String sinceId;
    private String untilId;
    private String clipId;

    public static ClipsNotesRequestBuilder builder() {
        return new ClipsNotesRequestBuilder();
    }

    public static final class ClipsNotesRequestBuilder implements PagingBuilder<ClipsNotesRequestBuilder> {

        private final ClipsNotesRequest request = new ClipsNotesRequest();

        @Override
        public ClipsNotesRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        @Override
        public ClipsNotesRequestBuilder sinceId(String sinceId) {
            request.sinceId = sinceId;
            return this;
        }

        @Override
        public ClipsNotesRequestBuilder untilId(String untilId) {
            request.untilId = untilId;
            return this;
        }

        public ClipsNotesRequestBuilder clipId(String clipId) {
            request.clipId = clipId;
            return this;
        }

        public ClipsNotesRequest build() {
            return request;
        }
    }
}
