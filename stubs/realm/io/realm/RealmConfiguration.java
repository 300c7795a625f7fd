// Stand-in for Realm's io.realm.RealmConfiguration (Realm's Java library runs only on Android's own native code).
package io.realm;

import java.io.File;

/**
 * Names the realm file "default.realm" in the files directory given to Realm.init, its schema
 * version and whether a different stored version drops the old data.
 */
public class RealmConfiguration {
    private final String path;
    final long schemaVersion;
    final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(String path, long schemaVersion, boolean deleteRealmIfMigrationNeeded) {
        this.path = path;
        this.schemaVersion = schemaVersion;
        this.deleteRealmIfMigrationNeeded = deleteRealmIfMigrationNeeded;
    }

    /** The absolute path of the realm file. */
    public String getPath() {
        return path;
    }

    public static class Builder {
        private final File directory = Realm.getFilesDir();
        private long schemaVersion = 0;
        private boolean deleteRealmIfMigrationNeeded = false;

        public Builder deleteRealmIfMigrationNeeded() {
            deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, "default.realm").getAbsolutePath(),
                    schemaVersion, deleteRealmIfMigrationNeeded);
        }
    }
}
