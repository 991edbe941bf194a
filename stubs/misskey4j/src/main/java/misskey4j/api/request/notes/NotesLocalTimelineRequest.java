// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.notes;

import misskey4j.api.request.protocol.PagingBuilder;

public class NotesLocalTimelineRequest {

    private Long limit;
    private String sinceId;
    private String untilId;

    public static NotesLocalTimelineRequestBuilder builder() {
        return new NotesLocalTimelineRequestBuilder();
    }

    public static final class NotesLocalTimelineRequestBuilder implements PagingBuilder<NotesLocalTimelineRequestBuilder> {

        private final NotesLocalTimelineRequest request = new NotesLocalTimelineRequest();

        @Override
        public NotesLocalTimelineRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        @Override
        public NotesLocalTimelineRequestBuilder sinceId(String sinceId) {
            request.sinceId = sinceId;
            return this;
        }

        @Override
        public NotesLocalTimelineRequestBuilder untilId(String untilId) {
            request.untilId = untilId;
            return this;
        }

        public NotesLocalTimelineRequest build() {
            return request;
        }
    }
}
