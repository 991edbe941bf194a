// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.notes;

import misskey4j.api.request.protocol.PagingBuilder;

public class NotesUserListTimelineRequest {

    private Long limit;
    private String sinceId;
    private String untilId;
    private String listId;

    public static NotesUserListTimelineRequestBuilder builder() {
        return new NotesUserListTimelineRequestBuilder();
    }

    public static final class NotesUserListTimelineRequestBuilder implements PagingBuilder<NotesUserListTimelineRequestBuilder> {

        private final NotesUserListTimelineRequest request = new NotesUserListTimelineRequest();

        @Override
        public NotesUserListTimelineRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        @Override
        public NotesUserListTimelineRequestBuilder sinceId(String sinceId) {
            request.sinceId = sinceId;
            return this;
        }

        @Override
        public NotesUserListTimelineRequestBuilder untilId(String untilId) {
            request.untilId = untilId;
            return this;
        }

        public NotesUserListTimelineRequestBuilder listId(String listId) {
            request.listId = listId;
            return this;
        }

        public NotesUserListTimelineRequest build() {
            return request;
        }
    }
}
