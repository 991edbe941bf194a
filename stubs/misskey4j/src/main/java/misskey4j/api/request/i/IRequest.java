// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.i;

public class IRequest {

    public static IRequestBuilder builder() {
        return new IRequestBuilder();
    }

    public static final class IRequestBuilder {

        private final IRequest request = new IRequest();

        public IRequest build() {
            return request;
        }
    }
}
