// Stand-in for Realm's io.realm.RealmObject: the base class of the app's model classes. Their
// plain fields are what the stand-in stores and queries.
package io.realm;

public abstract class RealmObject implements RealmModel {
}
