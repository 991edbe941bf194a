// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api;

import misskey4j.api.request.polls.PollsVoteRequest;
import misskey4j.entity.share.Response;
import misskey4j.internal.api.AbstractResourceImpl;

public class PollsResource extends AbstractResourceImpl {

    public PollsResource(String host, String i) {
        super(host, i);
    }

    /** Misskey takes one choice a call: each chosen index is voted in turn. */
    public Response<Void> pollsVote(PollsVoteRequest request) {
        Response<Void> response = new Response<>();
        for (int choice : request.getChoice()) {
            response = post("notes/polls/vote", params("noteId", request.getNoteId(), "choice", choice), Void.class);
        }
        return response;
    }
}
