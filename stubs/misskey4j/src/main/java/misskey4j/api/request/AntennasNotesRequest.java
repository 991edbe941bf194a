// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request;

import misskey4j.api.request.protocol.PagingBuilder;

/**
 * The builder fills one shared instance and build returns it without checks, so antennaId may stay
 * null and repeated builds return the same object.
 */
public class AntennasNotesRequest {

    private Long limit;
    private String sinceId;
    private String untilId;
    private String antennaId;

    public static AntennasNotesRequestBuilder builder() {
        return new AntennasNotesRequestBuilder();
    }

    public static final class AntennasNotesRequestBuilder implements PagingBuilder<AntennasNotesRequestBuilder> {

        private final AntennasNotesRequest request = new AntennasNotesRequest();

        @Override
        public AntennasNotesRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        @Override
        public AntennasNotesRequestBuilder sinceId(String sinceId) {
            request.sinceId = sinceId;
            return this;
        }

        @Override
        public AntennasNotesRequestBuilder untilId(String untilId) {
            request.untilId = untilId;
            return this;
        }

        public AntennasNotesRequestBuilder antennaId(String antennaId) {
            request.antennaId = antennaId;
            return this;
        }

        public AntennasNotesRequest build() {
            return request;
        }
    }
}
