// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.users;

public class UsersRecommendationRequest {

    private Long limit;

    public static UsersRecommendationRequestBuilder builder() {
        return new UsersRecommendationRequestBuilder();
    }

    public static final class UsersRecommendationRequestBuilder {

        private final UsersRecommendationRequest request = new UsersRecommendationRequest();

        public UsersRecommendationRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        public UsersRecommendationRequest build() {
            return request;
        }
    }
}
