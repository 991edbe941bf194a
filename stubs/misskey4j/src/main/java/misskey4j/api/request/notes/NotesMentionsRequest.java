// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.notes;

import misskey4j.api.request.protocol.PagingBuilder;

public class NotesMentionsRequest {

    private Long limit;
    private String sinceId;
    private String untilId;

    public static NotesMentionsRequestBuilder builder() {
        return new NotesMentionsRequestBuilder();
    }

    public static final class NotesMentionsRequestBuilder implements PagingBuilder<NotesMentionsRequestBuilder> {

        private final NotesMentionsRequest request = new NotesMentionsRequest();

        @Override
        public NotesMentionsRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        @Override
        public NotesMentionsRequestBuilder sinceId(String sinceId) {
            request.sinceId = sinceId;
            return this;
        }

        @Override
        public NotesMentionsRequestBuilder untilId(String untilId) {
            request.untilId = untilId;
            return this;
        }

        public NotesMentionsRequest build() {
            return request;
        }
    }
}
