// Stand-in for Realm's io.realm.exceptions.RealmException: a failed operation on the store (a
// query on a field the model class lacks, an object that is no model).
package io.realm.exceptions;

public class RealmException extends RuntimeException {
    public RealmException(String message) {
        super(message);
    }

    public RealmException(String message, Throwable cause) {
        super(message, cause);
    }
}
