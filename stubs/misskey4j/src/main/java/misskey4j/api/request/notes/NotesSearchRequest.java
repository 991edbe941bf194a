// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.notes;

import misskey4j.api.request.protocol.PagingBuilder;

public class NotesSearchRequest {

    private Long limit;
    private String sinceId;
    private String untilId;
    private String query;

    public static NotesSearchRequestBuilder builder() {
        return new NotesSearchRequestBuilder();
    }

    public static final class NotesSearchRequestBuilder implements PagingBuilder<NotesSearchRequestBuilder> {

        private final NotesSearchRequest request = new NotesSearchRequest();

        @Override
        public NotesSearchRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        @Override
        public NotesSearchRequestBuilder sinceId(String sinceId) {
            request.sinceId = sinceId;
            return this;
        }

        @Override
        public NotesSearchRequestBuilder untilId(String untilId) {
            request.untilId = untilId;
            return this;
        }

        public NotesSearchRequestBuilder query(String query) {
            request.query = query;
            return this;
        }

        public NotesSearchRequest build() {
            return request;
        }
    }
}
