// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api;

import misskey4j.api.request.files.FilesCreateRequest;
import misskey4j.entity.File;
import misskey4j.entity.share.Response;
import misskey4j.internal.api.AbstractResourceImpl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class FilesResource extends AbstractResourceImpl {

    public FilesResource(String host, String i) {
        super(host, i);
    }

    /** Uploads the file to the drive as multipart/form-data. */
    public Response<File> create(FilesCreateRequest request) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (i != null) {
            body.addFormDataPart("i", i);
        }
        java.io.File file = request.getFile();
        String name = request.getName() != null ? request.getName() : file.getName();
        body.addFormDataPart("file", name, RequestBody.create(file, MediaType.parse("application/octet-stream")));
        body.addFormDataPart("name", name);
        if (request.getIsSensitive() != null) {
            body.addFormDataPart("isSensitive", request.getIsSensitive().toString());
        }
        if (request.getForce() != null) {
            body.addFormDataPart("force", request.getForce().toString());
        }
        if (request.getComment() != null) {
            body.addFormDataPart("comment", request.getComment());
        }
        Request post = new Request.Builder().url(url("drive/files/create")).post(body.build()).build();
        return execute(post, File.class);
    }
}
