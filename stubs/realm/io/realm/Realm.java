// Stand-in for Realm's io.realm.Realm (Realm's Java library runs only on Android's own native code).
package io.realm;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A realm file holds its schema version; its objects are kept in memory per file path, for as long
 * as the file exists. Objects are stored as given (not copied), so a look-up returns the instance
 * that was put in.
 */
public class Realm {
    private static final Map<String, List<RealmObject>> STORES = new HashMap<>();
    private static File filesDir;

    private final List<RealmObject> store;
    private List<RealmObject> transaction;
    private boolean closed;

    private Realm(List<RealmObject> store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        filesDir = context.getFilesDir();
    }

    static synchronized File getFilesDir() {
        if (filesDir == null) {
            throw new IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration");
        }
        return filesDir;
    }

    /**
     * Creates the file with the configuration's schema version when missing. A file with another
     * version is refused, or, with deleteRealmIfMigrationNeeded, emptied and given the new version.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        String path = configuration.getPath();
        File file = new File(path);
        long version = configuration.schemaVersion;
        synchronized (STORES) {
            try {
                if (file.exists()) {
                    long stored = Long.parseLong(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
                    if (stored != version && !configuration.deleteRealmIfMigrationNeeded) {
                        throw new IllegalStateException(String.format(
                                "Migration is required: %s has schema version %d, the configuration %d", path, stored, version));
                    } else if (stored != version) {
                        file.delete();
                    }
                }
                if (!file.exists()) {
                    STORES.remove(path);
                    Files.write(file.toPath(), Long.toString(version).getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return new Realm(STORES.computeIfAbsent(path, key -> new ArrayList<>()));
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    List<RealmObject> objects() {
        synchronized (STORES) {
            return new ArrayList<>(store);
        }
    }

    /** The values of an object's fields by name, its superclasses' up to RealmObject included. */
    static Map<String, Object> fieldValues(RealmObject object) {
        Map<String, Object> values = new HashMap<>();
        try {
            for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    field.setAccessible(true);
                    values.put(field.getName(), field.get(object));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    public void beginTransaction() {
        checkOpen();
        transaction = new ArrayList<>();
    }

    /** Adds the object, and the objects its fields link to, when the transaction commits. */
    public <E extends RealmObject> E copyToRealm(E object) {
        if (transaction == null) {
            throw new IllegalStateException("Changing a realm is only allowed inside a transaction");
        }
        add(object);
        return object;
    }

    private void add(RealmObject object) {
        if (!transaction.contains(object)) {
            transaction.add(object);
            for (Object value : fieldValues(object).values()) {
                if (value instanceof RealmObject) {
                    add((RealmObject) value);
                }
            }
        }
    }

    public void commitTransaction() {
        synchronized (STORES) {
            store.addAll(transaction);
        }
        transaction = null;
    }

    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }
}
