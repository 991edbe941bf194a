// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.notes;

import misskey4j.api.request.protocol.PagingBuilder;

public class NotesSearchByTagRequest {

    private Long limit;
    private String sinceId;
    private String untilId;
    private String tag;

    public static NotesSearchByTagRequestBuilder builder() {
        return new NotesSearchByTagRequestBuilder();
    }

    public static final class NotesSearchByTagRequestBuilder implements PagingBuilder<NotesSearchByTagRequestBuilder> {

        private final NotesSearchByTagRequest request = new NotesSearchByTagRequest();

        @Override
        public NotesSearchByTagRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        @Override
        public NotesSearchByTagRequestBuilder sinceId(String sinceId) {
            request.sinceId = sinceId;
            return this;
        }

        @Override
        public NotesSearchByTagRequestBuilder untilId(String untilId) {
            request.untilId = untilId;
            return this;
        }

        public NotesSearchByTagRequestBuilder tag(String tag) {
            request.tag = tag;
            return this;
        }

        public NotesSearchByTagRequest build() {
            return request;
        }
    }
}
