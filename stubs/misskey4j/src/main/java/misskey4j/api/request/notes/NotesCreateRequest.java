// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.notes;

public class NotesCreateRequest {

    private String visibility;
    private String text;
    private String cw;
    private Boolean localOnly;
    private java.util.List<String> fileIds;
    private String replyId;
    private String renoteId;
    private String channelId;

    public static NotesCreateRequestBuilder builder() {
        return new NotesCreateRequestBuilder();
    }

    public static final class NotesCreateRequestBuilder {

        private final NotesCreateRequest request = new NotesCreateRequest();

        public NotesCreateRequestBuilder visibility(String visibility) {
            request.visibility = visibility;
            return this;
        }

        public NotesCreateRequestBuilder text(String text) {
            request.text = text;
            return this;
        }

        public NotesCreateRequestBuilder cw(String cw) {
            request.cw = cw;
            return this;
        }

        public NotesCreateRequestBuilder localOnly(Boolean localOnly) {
            request.localOnly = localOnly;
            return this;
        }

        public NotesCreateRequestBuilder fileIds(java.util.List<String> fileIds) {
            request.fileIds = fileIds;
            return this;
        }

        public NotesCreateRequestBuilder replyId(String replyId) {
            request.replyId = replyId;
            return this;
        }

        public NotesCreateRequestBuilder renoteId(String renoteId) {
            request.renoteId = renoteId;
            return this;
        }

        public NotesCreateRequestBuilder channelId(String channelId) {
            request.channelId = channelId;
            return this;
        }

        public NotesCreateRequest build() {
            return request;
        }
    }
}
