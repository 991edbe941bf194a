// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api;

import misskey4j.api.request.notes.NoteUnrenoteRequest;
import misskey4j.api.request.notes.NotesConversationRequest;
import misskey4j.api.request.notes.NotesCreateRequest;
import misskey4j.api.request.notes.NotesDeleteRequest;
import misskey4j.api.request.notes.NotesGlobalTimelineRequest;
import misskey4j.api.request.notes.NotesHybridTimelineRequest;
import misskey4j.api.request.notes.NotesLocalTimelineRequest;
import misskey4j.api.request.notes.NotesMentionsRequest;
import misskey4j.api.request.notes.NotesReactionsRequest;
import misskey4j.api.request.notes.NotesRenotesRequest;
import misskey4j.api.request.notes.NotesRepliesRequest;
import misskey4j.api.request.notes.NotesSearchByTagRequest;
import misskey4j.api.request.notes.NotesSearchRequest;
import misskey4j.api.request.notes.NotesShowRequest;
import misskey4j.api.request.notes.NotesTimelineRequest;
import misskey4j.api.request.notes.NotesUserListTimelineRequest;
import misskey4j.api.request.notes.UsersNotesRequest;
import misskey4j.api.response.notes.NotesCreateResponse;
import misskey4j.api.response.notes.NotesReactionsResponse;
import misskey4j.api.response.notes.NotesRepliesResponse;
import misskey4j.api.response.notes.NotesShowResponse;
import misskey4j.entity.Note;
import misskey4j.entity.share.Response;
import misskey4j.internal.api.AbstractResourceImpl;

public class NotesResource extends AbstractResourceImpl {

    public NotesResource(String host, String i) {
        super(host, i);
    }

    public Response<Note[]> timeline(NotesTimelineRequest request) {
        return post("notes/timeline", request, Note[].class);
    }

    public Response<Note[]> localTimeline(NotesLocalTimelineRequest request) {
        return post("notes/local-timeline", request, Note[].class);
    }

    public Response<Note[]> hybridTimeline(NotesHybridTimelineRequest request) {
        return post("notes/hybrid-timeline", request, Note[].class);
    }

    public Response<Note[]> globalTimeline(NotesGlobalTimelineRequest request) {
        return post("notes/global-timeline", request, Note[].class);
    }

    public Response<Note[]> userListTimeline(NotesUserListTimelineRequest request) {
        return post("notes/user-list-timeline", request, Note[].class);
    }

    public Response<Note[]> mentions(NotesMentionsRequest request) {
        return post("notes/mentions", request, Note[].class);
    }

    public Response<Note[]> users(UsersNotesRequest request) {
        return post("users/notes", request, Note[].class);
    }

    public Response<Note[]> search(NotesSearchRequest request) {
        return post("notes/search", request, Note[].class);
    }

    public Response<Note[]> searchByTag(NotesSearchByTagRequest request) {
        return post("notes/search-by-tag", request, Note[].class);
    }

    public Response<NotesShowResponse> show(NotesShowRequest request) {
        return post("notes/show", request, NotesShowResponse.class);
    }

    public Response<Note[]> conversation(NotesConversationRequest request) {
        return post("notes/conversation", request, Note[].class);
    }

    public Response<NotesRepliesResponse[]> replies(NotesRepliesRequest request) {
        return post("notes/replies", request, NotesRepliesResponse[].class);
    }

    public Response<Note[]> renotes(NotesRenotesRequest request) {
        return post("notes/renotes", request, Note[].class);
    }

    public Response<NotesReactionsResponse[]> reactions(NotesReactionsRequest request) {
        return post("notes/reactions", request, NotesReactionsResponse[].class);
    }

    public Response<NotesCreateResponse> create(NotesCreateRequest request) {
        return post("notes/create", request, NotesCreateResponse.class);
    }

    public Response<Void> delete(NotesDeleteRequest request) {
        return post("notes/delete", request, Void.class);
    }

    public Response<Void> unrenote(NoteUnrenoteRequest request) {
        return post("notes/unrenote", request, Void.class);
    }
}
