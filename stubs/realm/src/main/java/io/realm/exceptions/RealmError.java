// Stand-in for Realm's io.realm.exceptions.RealmError: an unrecoverable failure of the store
// (here: its file can't be read or written).
package io.realm.exceptions;

public class RealmError extends Error {
    public RealmError(String message) {
        super(message);
    }

    public RealmError(String message, Throwable cause) {
        super(message, cause);
    }
}
