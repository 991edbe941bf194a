// Stand-in for Realm's io.realm.RealmQuery: conditions on a model class's fields (by field name),
// joined by AND unless or() comes between them; beginGroup()/endGroup() bracket a part; AND binds
// before OR.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Deque<Group> groups = new ArrayDeque<>();

    /** A part of the query: OR of terms, each term the AND of its conditions. */
    private static final class Group implements Predicate<Object> {
        final List<List<Predicate<Object>>> terms = new ArrayList<>();
        boolean orNext;

        void add(Predicate<Object> condition) {
            if (terms.isEmpty() || orNext) {
                terms.add(new ArrayList<>());
                orNext = false;
            }
            terms.get(terms.size() - 1).add(condition);
        }

        @Override
        public boolean test(Object obj) {
            if (terms.isEmpty()) {
                return true;
            }
            for (List<Predicate<Object>> term : terms) {
                boolean all = true;
                for (Predicate<Object> condition : term) {
                    if (!condition.test(obj)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.push(new Group());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addEquals(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return addEquals(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return addEquals(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return addEquals(fieldName, value);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        Field f = field(fieldName);
        groups.peek().add(obj -> {
            Object v = valueOf(f, obj);
            return v instanceof Number && ((Number) v).longValue() < value;
        });
        return this;
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return lessThan(fieldName, (long) value);
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new UnsupportedOperationException("Unbalanced endGroup()");
        }
        Group group = groups.pop();
        groups.peek().add(group);
        return this;
    }

    public RealmQuery<E> or() {
        Group group = groups.peek();
        if (group.terms.isEmpty()) {
            throw new UnsupportedOperationException("Missing left-hand side of OR");
        }
        group.orNext = true;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz, matches(Integer.MAX_VALUE));
    }

    public E findFirst() {
        List<E> found = matches(1);
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return matches(Integer.MAX_VALUE).size();
    }

    private List<E> matches(int limit) {
        realm.checkOpen();
        if (groups.size() != 1) {
            throw new UnsupportedOperationException("Missing endGroup()");
        }
        Group root = groups.peek();
        List<E> found = new ArrayList<>();
        RealmFile realmFile = realm.getRealmFile();
        synchronized (realmFile) {
            for (Object obj : realmFile.table(clazz)) {
                if (found.size() >= limit) {
                    break;
                }
                if (root.test(obj)) {
                    found.add(clazz.cast(obj));
                }
            }
        }
        return found;
    }

    private RealmQuery<E> addEquals(String fieldName, Object value) {
        Field f = field(fieldName);
        groups.peek().add(obj -> {
            Object v = valueOf(f, obj);
            if (v instanceof Number && value instanceof Number
                    && !(v instanceof Double || v instanceof Float)) {
                return ((Number) v).longValue() == ((Number) value).longValue();
            }
            return v == null ? value == null : v.equals(value);
        });
        return this;
    }

    private Field field(String fieldName) {
        // A dotted path through a linked object names no single field, so it is rejected here,
        // whereas Realm follows such paths into linked classes.
        Field f = RealmFile.findField(clazz, fieldName);
        if (f == null) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + clazz.getSimpleName() + "'.");
        }
        return f;
    }

    private static Object valueOf(Field f, Object obj) {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
