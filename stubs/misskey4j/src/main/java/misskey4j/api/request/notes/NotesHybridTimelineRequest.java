// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.notes;

import misskey4j.api.request.protocol.PagingBuilder;

public class NotesHybridTimelineRequest {

    private Long limit;
    private String sinceId;
    private String untilId;

    public static NotesHybridTimelineRequestBuilder builder() {
        return new NotesHybridTimelineRequestBuilder();
    }

    public static final class NotesHybridTimelineRequestBuilder implements PagingBuilder<NotesHybridTimelineRequestBuilder> {

        private final NotesHybridTimelineRequest request = new NotesHybridTimelineRequest();

        @Override
        public NotesHybridTimelineRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        @Override
        public NotesHybridTimelineRequestBuilder sinceId(String sinceId) {
            request.sinceId = sinceId;
            return this;
        }

        @Override
        public NotesHybridTimelineRequestBuilder untilId(String untilId) {
            request.untilId = untilId;
            return this;
        }

        public NotesHybridTimelineRequest build() {
            return request;
        }
    }
}
