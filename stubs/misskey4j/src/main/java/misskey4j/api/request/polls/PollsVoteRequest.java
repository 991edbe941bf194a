// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.polls;

public class PollsVoteRequest {

    private String noteId;
    private int[] choice;

    public String getNoteId() {
        return noteId;
    }

    public int[] getChoice() {
        return choice;
    }

    public static PollsVoteRequestBuilder builder() {
        return new PollsVoteRequestBuilder();
    }

    public static final class PollsVoteRequestBuilder {

        private final PollsVoteRequest request = new PollsVoteRequest();

        public PollsVoteRequestBuilder noteId(String noteId) {
            request.noteId = noteId;
            return this;
        }

        public PollsVoteRequestBuilder choice(int[] choice) {
            request.choice = choice;
            return this;
        }

        public PollsVoteRequest build() {
            return request;
        }
    }
}
