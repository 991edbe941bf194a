package io.realm;

/**
 * The accessor interface Realm's annotation processor generates for the model class
 * com.fennoria.db_realm.RORawData (no annotation processing runs in this build): one getter and
 * setter per stored field.
 */
public interface com_fennoria_db_realm_RORawDataRealmProxyInterface {
    long realmGet$pk();
    void realmSet$pk(long value);
    long realmGet$did();
    void realmSet$did(long value);
    int realmGet$rowType();
    void realmSet$rowType(int value);
    String realmGet$json();
    void realmSet$json(String value);
    long realmGet$createdAt();
    void realmSet$createdAt(long value);
    long realmGet$updatedAt();
    void realmSet$updatedAt(long value);
}
