package com.dorrifen.dorrifen.dao;

import com.dorrifen.dorrifen.model.Generator;
import com.dorrifen.dorrifen.model.Preset;
import com.dorrifen.dorrifen.service.RealmProvider;

import io.realm.Realm;

/**
 * Look-ups of generators and presets in one Realm.
 */
public class RealmDAO {
    private final Realm realm;

    /**
     * A null realm takes the app's realm from RealmProvider.
     */
    public RealmDAO(Realm realm) {
        this.realm = realm != null ? realm : RealmProvider.provideRealm();
    }

    /**
     * Null when no generator has that code.
     */
    public Generator getGeneratorByCode(String code) {
        return realm.where(Generator.class).equalTo("code", code).findFirst();
    }

    /**
     * Null when no preset has that guid.
     */
    public Preset getPreset(String guid) {
        return realm.where(Preset.class).equalTo("guid", guid).findFirst();
    }
}
