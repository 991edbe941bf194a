// Part of the Twitter stand-in server: an error answer with the HTTP status and Twitter's error code.
package com.fennoria.stubs.twitter;

/**
 * Thrown by a handler; the server answers with the status and a body in the shape the API in question
 * uses ({"errors":[{"code","message"}]} for v1.1 and GraphQL, {"title","detail","status"} for v2).
 */
final class ApiException extends RuntimeException {
    final int status;
    final int code;

    ApiException(int status, int code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    static ApiException notFound() {
        return new ApiException(404, 34, "Sorry, that page does not exist.");
    }

    static ApiException noStatus() {
        return new ApiException(404, 144, "No status found with that ID.");
    }

    static ApiException noUser() {
        return new ApiException(404, 50, "User not found.");
    }

    static ApiException missing(String name) {
        return new ApiException(400, 38, name + " parameter is missing.");
    }

    static ApiException unauthorized() {
        return new ApiException(401, 89, "Invalid or expired token.");
    }
}
