// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.exception;

import mastodon4j.api.RateLimit;
import okhttp3.Response;

/**
 * A failed API call: either an error answer from the server (code, status message, URL, body and
 * rate limit of that answer) or a failure before any answer (no response, a message or a cause).
 */
public class MastodonException extends Exception {

    private final boolean errorResponse;
    private final int code;
    private final String statusMessage;
    private final String requestUrl;
    private final String protocol;
    private final String responseBody;
    private final RateLimit rateLimit;

    public MastodonException(String message) {
        super(message);
        this.errorResponse = false;
        this.code = -1;
        this.statusMessage = null;
        this.requestUrl = null;
        this.protocol = null;
        this.responseBody = null;
        this.rateLimit = null;
    }

    public MastodonException(Throwable cause) {
        super(cause);
        this.errorResponse = false;
        this.code = -1;
        this.statusMessage = null;
        this.requestUrl = null;
        this.protocol = null;
        this.responseBody = null;
        this.rateLimit = null;
    }

    /**
     * An error answer; the body has already been read from the response.
     */
    public MastodonException(Response response, String responseBody) {
        super("HTTP " + response.code() + " " + response.message() + ": " + responseBody);
        this.errorResponse = true;
        this.code = response.code();
        this.statusMessage = response.message();
        this.requestUrl = response.request().url().toString();
        this.protocol = response.protocol().toString();
        this.responseBody = responseBody;
        this.rateLimit = RateLimit.Companion.from(response);
    }

    public boolean isErrorResponse() {
        return errorResponse;
    }

    /**
     * The HTTP status code of an error answer, -1 when there was none.
     */
    public int getCode() {
        return code;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public RateLimit getRateLimit() {
        return rateLimit;
    }

    public boolean resourceNotFound() {
        return errorResponse && code == 404;
    }

    /**
     * The answer's status line and URL, or "" when there was no answer.
     */
    public String getAdditionalErrorInfo() {
        if (!errorResponse) {
            return "";
        }
        return protocol + " " + code + " " + statusMessage + "\n" + requestUrl;
    }
}
