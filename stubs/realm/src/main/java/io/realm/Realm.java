// Stand-in for Realm Java's io.realm.Realm (the registry's realm-android-library runs only on
// Android ABIs): an instance opened on a configuration's file, its write transactions (one writer
// at a time; a cancel puts back the tables as they were at begin; a commit writes the file),
// inserts and queries, and the file's removal and compaction.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {
    private static File defaultDirectory;

    private final RealmConfiguration configuration;
    private final RealmFile realmFile;
    private Map<Class<?>, List<Object>> transactionSnapshot;
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration, RealmFile realmFile) {
        this.configuration = configuration;
        this.realmFile = realmFile;
    }

    /** Sets the directory the configurations' files go in: the app's files directory. */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        defaultDirectory = context.getFilesDir();
    }

    static synchronized File getDefaultDirectory() {
        if (defaultDirectory == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return defaultDirectory;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        // Every call makes a new instance, and all instances on one path share that file's one
        // in-memory store; the configuration's schema version is never compared with the file.
        // Realm, by contrast, caches one instance per thread and asks for a migration when the
        // schema changes.
        return new Realm(configuration, RealmFile.open(configuration.getPath()));
    }

    public static boolean deleteRealm(RealmConfiguration configuration) {
        return RealmFile.delete(configuration.getPath());
    }

    public static boolean compactRealm(RealmConfiguration configuration) {
        return RealmFile.compact(configuration.getPath());
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void insert(RealmModel object) {
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be inserted into Realm.");
        }
        synchronized (realmFile) {
            // The object itself becomes the row, so later changes to its fields show up in queries
            // and reach the file at the next commit. Realm's insert instead copies the values and
            // leaves the given object unmanaged.
            realmFile.table(object.getClass()).add(object);
        }
    }

    public boolean isInTransaction() {
        return transactionSnapshot != null;
    }

    public void beginTransaction() {
        checkOpen();
        if (isInTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction for " + configuration.getPath());
        }
        realmFile.beginWrite(this);
        transactionSnapshot = realmFile.snapshot();
    }

    public void commitTransaction() {
        checkInTransaction();
        try {
            synchronized (realmFile) {
                realmFile.write();
            }
        } finally {
            transactionSnapshot = null;
            realmFile.endWrite(this);
        }
    }

    public void cancelTransaction() {
        checkInTransaction();
        realmFile.restore(transactionSnapshot);
        transactionSnapshot = null;
        realmFile.endWrite(this);
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (isInTransaction()) {
            cancelTransaction();
        }
        closed = true;
        RealmFile.release(realmFile);
    }

    RealmFile getRealmFile() {
        return realmFile;
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    void checkInTransaction() {
        checkOpen();
        if (!isInTransaction()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
