// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api;

import misskey4j.api.request.AntennasNotesRequest;
import misskey4j.entity.Antenna;
import misskey4j.entity.Note;
import misskey4j.entity.share.Response;
import misskey4j.internal.api.AbstractResourceImpl;

public class AntennasResource extends AbstractResourceImpl {

    public AntennasResource(String host, String i) {
        super(host, i);
    }

    public Response<Antenna[]> list() {
        return post("antennas/list", null, Antenna[].class);
    }

    public Response<Note[]> notes(AntennasNotesRequest request) {
        return post("antennas/notes", request, Note[].class);
    }
}
