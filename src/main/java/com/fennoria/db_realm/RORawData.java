/*
 * Realm model object for one stored row with six values: the longs pk and did, an int rowType, a
 * JSON string, and the longs createdAt and updatedAt. Each public getter and setter goes through a
 * realmGet$/realmSet$ accessor rather than the field itself. A Realm proxy subclass that overrides
 * those accessors therefore serves managed data, while a plain instance reads and writes its own
 * fields.
 */
package com.fennoria.db_realm;

import io.realm.RealmObject;
import io.realm.com_fennoria_db_realm_RORawDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

@SuppressWarnings("SpellCheckingInspection")
public class RORawData extends RealmObject implements com_fennoria_db_realm_RORawDataRealmProxyInterface {
    /**
     * These fields hold data only for an unmanaged instance; on a proxy the overridden accessors
     * need not read them, so outside code should use the getters and setters.
     */
    public long pk;
    public long did;
    public int rowType;
    public String json;
    public long createdAt;
    public long updatedAt;

    public RORawData() {
        // Only an instance that is also a RealmObjectProxy gets realm$injectObjectContext() called
        // during construction; a plain RORawData skips it.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Like every getter and setter below, this delegates to its realmGet$/realmSet$ twin, so there
     * is one access path that a proxy can replace.
     */
    public long getPk() {
        return realmGet$pk();
    }

    public void setPk(long pk) {
        realmSet$pk(pk);
    }

    public long getDid() {
        return realmGet$did();
    }

    public void setDid(long did) {
        realmSet$did(did);
    }

    public int getRowType() {
        return realmGet$rowType();
    }

    public void setRowType(int rowType) {
        realmSet$rowType(rowType);
    }

    public String getJson() {
        return realmGet$json();
    }

    public void setJson(String json) {
        realmSet$json(json);
    }

    public long getCreatedAt() {
        return realmGet$createdAt();
    }

    public void setCreatedAt(long createdAt) {
        realmSet$createdAt(createdAt);
    }

    public long getUpdatedAt() {
        return realmGet$updatedAt();
    }

    public void setUpdatedAt(long updatedAt) {
        realmSet$updatedAt(updatedAt);
    }

    /**
     * These twelve accessors are the only code in the class that touches the fields directly.
     */
    @Override
    public long realmGet$pk() {
        return pk;
    }

    @Override
    public void realmSet$pk(long pk) {
        this.pk = pk;
    }

    @Override
    public long realmGet$did() {
        return did;
    }

    @Override
    public void realmSet$did(long did) {
        this.did = did;
    }

    public int realmGet$rowType() {
        return rowType;
    }

    public void realmSet$rowType(int rowType) {
        this.rowType = rowType;
    }

    public long realmGet$createdAt() {
        return createdAt;
    }

    public void realmSet$createdAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long realmGet$updatedAt() {
        return updatedAt;
    }

    public void realmSet$updatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String realmGet$json() {
        return json;
    }

    public void realmSet$json(String json) {
        this.json = json;
    }

}
