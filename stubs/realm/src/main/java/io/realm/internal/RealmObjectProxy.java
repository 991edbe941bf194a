// Stand-in for Realm's io.realm.internal.RealmObjectProxy, the interface of the managed proxies
// Realm's generated code makes. The stand-in makes no proxies, so no model object is one.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
