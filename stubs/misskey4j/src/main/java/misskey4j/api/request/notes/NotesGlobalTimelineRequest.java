// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.notes;

import misskey4j.api.request.protocol.PagingBuilder;

public class NotesGlobalTimelineRequest {

    private Long limit;
    private String sinceId;
    private String untilId;

    public static NotesGlobalTimelineRequestBuilder builder() {
        return new NotesGlobalTimelineRequestBuilder();
    }

    public static final class NotesGlobalTimelineRequestBuilder implements PagingBuilder<NotesGlobalTimelineRequestBuilder> {

        private final NotesGlobalTimelineRequest request = new NotesGlobalTimelineRequest();

        @Override
        public NotesGlobalTimelineRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        @Override
        public NotesGlobalTimelineRequestBuilder sinceId(String sinceId) {
            request.sinceId = sinceId;
            return this;
        }

        @Override
        public NotesGlobalTimelineRequestBuilder untilId(String untilId) {
            request.untilId = untilId;
            return this;
        }

        public NotesGlobalTimelineRequest build() {
            return request;
        }
    }
}
