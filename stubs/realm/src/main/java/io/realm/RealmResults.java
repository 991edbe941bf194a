// Stand-in for Realm's io.realm.RealmResults: the objects a query found, in store order.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<E> objects;

    RealmResults(Realm realm, Class<E> clazz, List<E> objects) {
        this.realm = realm;
        this.clazz = clazz;
        this.objects = objects;
    }

    @Override
    public E get(int index) {
        return objects.get(index);
    }

    @Override
    public int size() {
        return objects.size();
    }

    /** Removes these objects from the store (in a write transaction); false when there were none. */
    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        if (objects.isEmpty()) {
            return false;
        }
        Set<Object> doomed = Collections.newSetFromMap(new IdentityHashMap<>());
        doomed.addAll(objects);
        RealmFile realmFile = realm.getRealmFile();
        synchronized (realmFile) {
            realmFile.table(clazz).removeIf(doomed::contains);
        }
        objects.clear();
        return true;
    }
}
