// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.notes;

import misskey4j.api.request.protocol.PagingBuilder;

public class UsersNotesRequest {

    private Long limit;
    private String sinceId;
    private String untilId;
    private String userId;
    private Boolean withFiles;

    public static UsersNotesRequestBuilder builder() {
        return new UsersNotesRequestBuilder();
    }

    public static final class UsersNotesRequestBuilder implements PagingBuilder<UsersNotesRequestBuilder> {

        private final UsersNotesRequest request = new UsersNotesRequest();

        @Override
        public UsersNotesRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        @Override
        public UsersNotesRequestBuilder sinceId(String sinceId) {
            request.sinceId = sinceId;
            return this;
        }

        @Override
        public UsersNotesRequestBuilder untilId(String untilId) {
            request.untilId = untilId;
            return this;
        }

        public UsersNotesRequestBuilder userId(String userId) {
            request.userId = userId;
            return this;
        }

        public UsersNotesRequestBuilder withFiles(Boolean withFiles) {
            request.withFiles = withFiles;
            return this;
        }

        public UsersNotesRequest build() {
            return request;
        }
    }
}
