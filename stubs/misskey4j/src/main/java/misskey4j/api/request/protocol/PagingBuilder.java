// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.protocol;

/**
 * A request builder that pages through a list endpoint.
 */
public interface PagingBuilder<T> {

    T limit(Long limit);

    T sinceId(String sinceId);

    T untilId(String untilId);
}
