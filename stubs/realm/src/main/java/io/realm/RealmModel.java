// Stand-in for Realm's io.realm.RealmModel: the marker of classes the store keeps.
package io.realm;

public interface RealmModel {
}
