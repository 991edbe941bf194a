/*
 * Keeps an ordered series of DebugData samples, each holding four counts and their precomputed
 * total. Samples are appended at the end by addValue and trimmed from the front by removeFirst.
 * getList hands out the live list itself, so changes made through it change this set too.
 */
package com.fennoria.debug;

import java.util.LinkedList;

@SuppressWarnings({"WeakerAccess", "MemberVisibilityCanBePrivate"})
public final class DebugDataSet {
    private final LinkedList<DebugData> list = new LinkedList<>();

    public final void addValue(int files, int networks, int dbcount, int realm) {
        list.add(new DebugData(files, networks, dbcount, realm));
    }

    public final DebugData get(int i) {
        return list.get(i);
    }

    public final LinkedList<DebugData> getList() {
        return list;
    }

    // Throws NoSuchElementException when the set is empty, as LinkedList does.
    public final void removeFirst() {
        list.removeFirst();
    }

    public final int size() {
        return list.size();
    }

    public static final class DebugData {
        private final int files;
        private final int networks;
        private final int dbcount;
        private final int realm;
        /**
         * Computed once in the constructor with plain int addition, so very large counts wrap
         * around instead of failing.
         */
        private final int sum;

        public DebugData(int _files, int _networks, int _dbcount, int _realm) {
            files = _files;
            networks = _networks;
            dbcount = _dbcount;
            realm = _realm;
            sum = files + networks + dbcount + realm;
        }

        public final int getDbcount() {
            return dbcount;
        }

        public final int getFiles() {
            return files;
        }

        public final int getNetworks() {
            return networks;
        }

        public final int getRealm() {
            return realm;
        }

        public final int getSum() {
            return sum;
        }
    }
}
