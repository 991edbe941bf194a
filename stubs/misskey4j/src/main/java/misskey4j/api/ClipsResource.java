// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api;

import misskey4j.api.request.clips.ClipsCreateRequest;
import misskey4j.api.request.clips.ClipsNotesRequest;
import misskey4j.api.request.clips.ClipsUpdateRequest;
import misskey4j.api.response.clips.ClipsListResponse;
import misskey4j.entity.Clip;
import misskey4j.entity.Note;
import misskey4j.entity.share.Response;
import misskey4j.internal.api.AbstractResourceImpl;

public class ClipsResource extends AbstractResourceImpl {

    public ClipsResource(String host, String i) {
        super(host, i);
    }

    public Response<Void> addNote(String clipId, String noteId) {
        return post("clips/add-note", params("clipId", clipId, "noteId", noteId), Void.class);
    }

    public Response<Void> removeNote(String clipId, String noteId) {
        return post("clips/remove-note", params("clipId", clipId, "noteId", noteId), Void.class);
    }

    public Response<Clip> create(ClipsCreateRequest request) {
        return post("clips/create", request, Clip.class);
    }

    public Response<Clip> update(ClipsUpdateRequest request) {
        return post("clips/update", request, Clip.class);
    }

    public Response<Void> deleteClip(String clipId) {
        return post("clips/delete", params("clipId", clipId), Void.class);
    }

    public Response<ClipsListResponse[]> list() {
        return post("clips/list", null, ClipsListResponse[].class);
    }

    public Response<Clip> show(String clipId) {
        return post("clips/show", params("clipId", clipId), Clip.class);
    }

    public Response<Note[]> notes(ClipsNotesRequest request) {
        return post("clips/notes", request, Note[].class);
    }
}
