/*
 * Hands out Realm instances built from one lazily created, shared configuration. provideRealm
 * builds the configuration on first use. setupRealm compares a schema version stored in
 * preferences with the app's constant, and on a mismatch lets Realm wipe the data instead of
 * migrating it. deleteRealm rebuilds the configuration, deletes the database file and ends the
 * process.
 */
package com.dorrifen.dorrifen.service;

import android.util.Log;

import com.dorrifen.dorrifen.dao.RealmDAO;
import com.dorrifen.dorrifen.util.ContextProvider;
import com.pixplicity.easyprefs.library.Prefs;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;

public class RealmProvider {
    static String TAG = "MN.RP";
    private final static long AppSchemaVersion = 21;
    private static RealmConfiguration realmConfiguration = null;

    public static RealmDAO provideRealmDAO() {
        return new RealmDAO(null);
    }

    public static RealmDAO provideRealmDAO(Realm realm) {
        return new RealmDAO(realm);
    }

    public synchronized static Realm provideRealm() {
        // This method is synchronized, so two first callers cannot both run setupRealm.
        if (realmConfiguration == null) {
            setupRealm();
        }

        return Realm.getInstance(realmConfiguration);
    }

    public static void deleteRealm() {
        setupRealm();
        // Delete the realm file, then close the app.
        new File(realmConfiguration.getPath()).delete();
        System.exit(0);
    }

    private static void setupRealm() {
        Log.i(TAG, "Init realm");
        Realm.init(ContextProvider.provideApplicationContext());

        // Apply any migrations
        Log.i(TAG, "Config realm");

        long localSchemaVersion = Prefs.getLong("realm.schema", 0);
        // A first install reads the default 0 and also takes this branch; the stored value then
        // equals 21, so later launches build the configuration without the delete flag.
        if (localSchemaVersion != AppSchemaVersion) {
            Log.i(TAG, String.format("Migrating realm %d to %d", localSchemaVersion, AppSchemaVersion));
            realmConfiguration = new RealmConfiguration.Builder()
                    .deleteRealmIfMigrationNeeded()
                    .schemaVersion(AppSchemaVersion)
                    .build();
            Prefs.putLong("realm.schema", AppSchemaVersion);
        } else {
            Log.i(TAG, String.format("Configuring realm v %d ", localSchemaVersion));
            realmConfiguration = new RealmConfiguration.Builder()
                    .schemaVersion(AppSchemaVersion)
                    .build();
        }
    }
}
