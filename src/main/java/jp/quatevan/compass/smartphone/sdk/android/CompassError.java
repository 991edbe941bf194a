/*
 * Error value pairing a Code category with an optional cause. The fields are public, so the
 * getters return whatever was last assigned to them directly.
 */
package jp.quatevan.compass.smartphone.sdk.android;

public class CompassError {

    public enum Code {
        FAILURE_HTTP,
        /**
         * No retry option.
         */
        FAILURE_HTTP_NO_RETRY,
        FAILURE_RTB,
        INVALID_AD_TYPE,
        FAILURE_LOCATION,
        ERROR_SYSTEM,
        ERROR_GOOGLE_API,
        RESPONSE_IS_NULL
    }

    // error code
    public Code errorCode;
    // throwable
    public Throwable throwable;

    public CompassError(Code errorCode) {
        // Leaves the cause null when only a category is known.
        this(errorCode, null);
    }

    public CompassError(Code errorCode, Throwable throwable) {
        this.errorCode = errorCode;
        this.throwable = throwable;
    }

    public Code getErrorCode() {
        return errorCode;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
