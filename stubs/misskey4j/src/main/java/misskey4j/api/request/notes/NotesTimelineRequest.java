// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.notes;

import misskey4j.api.request.protocol.PagingBuilder;

public class NotesTimelineRequest {

    private Long limit;
    private String sinceId;
    private String untilId;

    public static NotesTimelineRequestBuilder builder() {
        return new NotesTimelineRequestBuilder();
    }

    public static final class NotesTimelineRequestBuilder implements PagingBuilder<NotesTimelineRequestBuilder> {

        private final NotesTimelineRequest request = new NotesTimelineRequest();

        @Override
        public NotesTimelineRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        @Override
        public NotesTimelineRequestBuilder sinceId(String sinceId) {
            request.sinceId = sinceId;
            return this;
        }

        @Override
        public NotesTimelineRequestBuilder untilId(String untilId) {
            request.untilId = untilId;
            return this;
        }

        public NotesTimelineRequest build() {
            return request;
        }
    }
}
