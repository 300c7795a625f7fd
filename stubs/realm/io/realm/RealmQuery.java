// Stand-in for Realm's io.realm.RealmQuery (Realm's Java library runs only on Android's own native code).
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Finds the objects of one class in a realm whose named fields equal the given values.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Map<String, Object> conditions = new LinkedHashMap<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.put(fieldName, value);
        return this;
    }

    /** The first matching object in insertion order, or null. */
    public E findFirst() {
        for (RealmObject object : realm.objects()) {
            if (clazz.isInstance(object) && matches(Realm.fieldValues(object))) {
                return clazz.cast(object);
            }
        }
        return null;
    }

    private boolean matches(Map<String, Object> fields) {
        for (Map.Entry<String, Object> condition : conditions.entrySet()) {
            if (!fields.containsKey(condition.getKey())) {
                throw new IllegalArgumentException("No field '" + condition.getKey() + "' in " + clazz.getName());
            }
            if (!Objects.equals(fields.get(condition.getKey()), condition.getValue())) {
                return false;
            }
        }
        return true;
    }
}
