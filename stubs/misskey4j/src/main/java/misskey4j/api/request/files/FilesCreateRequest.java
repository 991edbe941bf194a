// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.files;

import java.io.File;

/**
 * Getters return exactly what the builder stored, or null where a setter was never called, and
 * build returns that one instance.
 */
public class FilesCreateRequest {

    private File file;
    private String name;
    private Boolean isSensitive;
    private Boolean force;
    private String comment;

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public Boolean getIsSensitive() {
        return isSensitive;
    }

    public Boolean getForce() {
        return force;
    }

    public String getComment() {
        return comment;
    }

    public static FilesCreateRequestBuilder builder() {
        return new FilesCreateRequestBuilder();
    }

    public static final class FilesCreateRequestBuilder {

        private final FilesCreateRequest request = new FilesCreateRequest();

        public FilesCreateRequestBuilder file(File file) {
            request.file = file;
            return this;
        }

        public FilesCreateRequestBuilder name(String name) {
            request.name = name;
            return this;
        }

        public FilesCreateRequestBuilder isSensitive(Boolean isSensitive) {
            request.isSensitive = isSensitive;
            return this;
        }

        public FilesCreateRequestBuilder force(Boolean force) {
            request.force = force;
            return this;
        }

        public FilesCreateRequestBuilder comment(String comment) {
            request.comment = comment;
            return this;
        }

        public FilesCreateRequest build() {
            return request;
        }
    }
}
