// Part of the stand-in for Realm (io.realm): the objects of one store file, kept in memory and
// written to the file on each committed transaction. Each model class is a table; its rows are
// the model objects, whose non-static fields of primitive or String type are what is stored.
package io.realm;

import io.realm.exceptions.RealmError;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RealmFile {
    private static final int MAGIC = 0x524c4d31; // "RLM1"
    /**
     * Stores are shared through this map only within this process, and no lock file is made,
     * whereas Realm coordinates access from several processes through a lock file beside the
     * store.
     */
    private static final Map<String, RealmFile> FILES = new HashMap<>();

    private final File file;
    /** Tables of the classes in use, by class. */
    private final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
    /** Tables read from the file, by class name, until their class is first used. */
    private final Map<String, StoredTable> stored = new LinkedHashMap<>();
    private int openCount;
    private Realm writer;

    private static final class StoredTable {
        String[] names;
        char[] types;
        List<Object[]> rows = new ArrayList<>();
    }

    private RealmFile(File file) {
        this.file = file;
    }

    static synchronized RealmFile open(String path) {
        RealmFile realmFile = FILES.get(path);
        if (realmFile == null) {
            realmFile = new RealmFile(new File(path));
            realmFile.read();
            FILES.put(path, realmFile);
        }
        realmFile.openCount++;
        return realmFile;
    }

    static synchronized void release(RealmFile realmFile) {
        realmFile.openCount--;
    }

    static synchronized boolean delete(String path) {
        RealmFile realmFile = FILES.get(path);
        if (realmFile != null && realmFile.openCount > 0) {
            throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm. Remember to close() all the instances of the Realm before deleting its file: " + path);
        }
        FILES.remove(path);
        File f = new File(path);
        // Only the one file is removed, while Realm's deleteRealm also removes the lock file and
        // management directory kept beside it.
        return !f.exists() || f.delete();
    }

    static synchronized boolean compact(String path) {
        RealmFile realmFile = FILES.get(path);
        if (realmFile != null && realmFile.openCount > 0) {
            throw new IllegalStateException("Cannot compact an open Realm");
        }
        if (realmFile == null) {
            if (!new File(path).exists()) {
                return false;
            }
            realmFile = new RealmFile(new File(path));
            realmFile.read();
            FILES.put(path, realmFile);
        }
        synchronized (realmFile) {
            realmFile.write();
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // transactions: one writer at a time

    synchronized void beginWrite(Realm realm) {
        while (writer != null && writer != realm) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for a write transaction", e);
            }
        }
        writer = realm;
    }

    synchronized void endWrite(Realm realm) {
        if (writer == realm) {
            writer = null;
            notifyAll();
        }
    }

    synchronized Map<Class<?>, List<Object>> snapshot() {
        // Only the list of objects in each table is copied, not their field values. A cancel
        // therefore undoes inserts but keeps field changes made to existing rows, while Realm's
        // cancelTransaction reverts both.
        Map<Class<?>, List<Object>> copy = new LinkedHashMap<>();
        for (Map.Entry<Class<?>, List<Object>> e : tables.entrySet()) {
            copy.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return copy;
    }

    synchronized void restore(Map<Class<?>, List<Object>> snapshot) {
        tables.clear();
        tables.putAll(snapshot);
    }

    // ---------------------------------------------------------------------------------------
    // rows

    /** The live table of clazz; callers hold this object's lock while they use it. */
    synchronized List<Object> table(Class<?> clazz) {
        List<Object> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            StoredTable st = stored.get(clazz.getName());
            if (st != null) {
                for (Object[] row : st.rows) {
                    table.add(materialize(clazz, st, row));
                }
            }
            tables.put(clazz, table);
        }
        return table;
    }

    private static Object materialize(Class<?> clazz, StoredTable st, Object[] row) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object obj = constructor.newInstance();
            for (int i = 0; i < st.names.length; i++) {
                Field f = findField(clazz, st.names[i]);
                // A stored column whose field is gone or has changed type is skipped, and the
                // field keeps the value the constructor gave it. Realm instead asks for a
                // migration when the schema has changed.
                if (f != null && typeCode(f.getType()) == st.types[i]) {
                    f.set(obj, row[i]);
                }
            }
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new RealmError("Can't create " + clazz.getName() + ": " + e, e);
        }
    }

    static Field findField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    return f;
                }
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    private static List<Field> storedFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && typeCode(f.getType()) != 0) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    /**
     * Boxed numbers, Date, byte[], linked objects and lists get 0 and so are neither written nor
     * read back, though Realm stores all of these.
     */
    private static char typeCode(Class<?> type) {
        if (type == long.class) return 'J';
        if (type == int.class) return 'I';
        if (type == short.class) return 'S';
        if (type == byte.class) return 'B';
        if (type == boolean.class) return 'Z';
        if (type == double.class) return 'D';
        if (type == float.class) return 'F';
        if (type == String.class) return 'T';
        return 0;
    }

    // ---------------------------------------------------------------------------------------
    // the file

    private void read() {
        if (!file.exists()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != MAGIC) {
                throw new RealmError("Not a Realm file: " + file);
            }
            int tableCount = in.readInt();
            for (int t = 0; t < tableCount; t++) {
                StoredTable st = new StoredTable();
                String className = in.readUTF();
                int fieldCount = in.readInt();
                st.names = new String[fieldCount];
                st.types = new char[fieldCount];
                for (int i = 0; i < fieldCount; i++) {
                    st.names[i] = in.readUTF();
                    st.types[i] = in.readChar();
                }
                int rowCount = in.readInt();
                for (int r = 0; r < rowCount; r++) {
                    Object[] row = new Object[fieldCount];
                    for (int i = 0; i < fieldCount; i++) {
                        row[i] = readValue(in, st.types[i]);
                    }
                    st.rows.add(row);
                }
                stored.put(className, st);
            }
        } catch (IOException e) {
            throw new RealmError("Can't read " + file + ": " + e.getMessage(), e);
        }
    }

    /** Writes every table; callers hold this object's lock. */
    void write() {
        Map<String, StoredTable> out = new LinkedHashMap<>(stored);
        for (Map.Entry<Class<?>, List<Object>> e : tables.entrySet()) {
            List<Field> fields = storedFields(e.getKey());
            StoredTable st = new StoredTable();
            st.names = new String[fields.size()];
            st.types = new char[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                st.names[i] = fields.get(i).getName();
                st.types[i] = typeCode(fields.get(i).getType());
            }
            for (Object obj : e.getValue()) {
                Object[] row = new Object[fields.size()];
                for (int i = 0; i < fields.size(); i++) {
                    try {
                        row[i] = fields.get(i).get(obj);
                    } catch (IllegalAccessException ex) {
                        throw new RealmError("Can't read field " + st.names[i], ex);
                    }
                }
                st.rows.add(row);
            }
            out.put(e.getKey().getName(), st);
        }
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            o.writeInt(MAGIC);
            o.writeInt(out.size());
            for (Map.Entry<String, StoredTable> e : out.entrySet()) {
                StoredTable st = e.getValue();
                o.writeUTF(e.getKey());
                o.writeInt(st.names.length);
                for (int i = 0; i < st.names.length; i++) {
                    o.writeUTF(st.names[i]);
                    o.writeChar(st.types[i]);
                }
                o.writeInt(st.rows.size());
                for (Object[] row : st.rows) {
                    for (int i = 0; i < st.names.length; i++) {
                        writeValue(o, st.types[i], row[i]);
                    }
                }
            }
        } catch (IOException e) {
            throw new RealmError("Can't write " + file + ": " + e.getMessage(), e);
        }
    }

    private static Object readValue(DataInputStream in, char type) throws IOException {
        switch (type) {
            case 'J': return in.readLong();
            case 'I': return in.readInt();
            case 'S': return in.readShort();
            case 'B': return in.readByte();
            case 'Z': return in.readBoolean();
            case 'D': return in.readDouble();
            case 'F': return in.readFloat();
            default:
                int len = in.readInt();
                if (len < 0) {
                    return null;
                }
                byte[] bytes = new byte[len];
                in.readFully(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private static void writeValue(DataOutputStream o, char type, Object v) throws IOException {
        switch (type) {
            case 'J': o.writeLong((Long) v); break;
            case 'I': o.writeInt((Integer) v); break;
            case 'S': o.writeShort((Short) v); break;
            case 'B': o.writeByte((Byte) v); break;
            case 'Z': o.writeBoolean((Boolean) v); break;
            case 'D': o.writeDouble((Double) v); break;
            case 'F': o.writeFloat((Float) v); break;
            default:
                if (v == null) {
                    o.writeInt(-1);
                } else {
                    byte[] bytes = ((String) v).getBytes(StandardCharsets.UTF_8);
                    o.writeInt(bytes.length);
                    o.write(bytes);
                }
        }
    }
}
