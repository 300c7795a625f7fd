/*
 * Robolectric tests of RealmProvider's schema-version handling and of RealmDAO's look-ups on the
 * realm it provides. The first test writes data through a realm opened at schema version 20, then
 * checks that provideRealm stores 21 under "realm.schema" in Prefs and that the old data is gone.
 * The second writes through provideRealm, calls newProcess again as a later run would start, and
 * finds the generator and its preset through provideRealmDAO.
 */
package com.dorrifen.dorrifen.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorrifen.dorrifen.dao.RealmDAO;
import com.dorrifen.dorrifen.model.Generator;
import com.dorrifen.dorrifen.model.Preset;
import com.dorrifen.dorrifen.service.audio.AudioTestSupport;
import com.pixplicity.easyprefs.library.Prefs;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RealmProvider's schema-version branch and the DAO look-ups it serves. */
@RunWith(RobolectricTestRunner.class)
public class RealmProviderTest {

  /** Each test (and each "later run" in one) starts like a new process. */
  @Before
  public void newProcess() throws Exception {
    AudioTestSupport.resetRealm();
  }

  /**
   * copyToRealm stores the generator together with its default preset, which is how getPreset can
   * later find the preset by guid; the returned object is the unmanaged one built here.
   */
  private static Generator put(Realm realm, String code) {
    Preset preset = new Preset();
    preset.setGuid(code + "-preset");
    preset.setEqualizer(new float[] {0.5f, 1f});
    Generator g = new Generator();
    g.setCode(code);
    g.setTitle("Title " + code);
    g.setDefaultPreset(preset);
    realm.beginTransaction();
    realm.copyToRealm(g);
    realm.commitTransaction();
    return g;
  }

  @Test
  public void firstRunDropsDataOfAnotherSchemaAndStoresVersion() {
    // Realm.init is needed because this test opens its own configuration before RealmProvider is
    // ever called.
    Realm.init(RuntimeEnvironment.getApplication());
    put(Realm.getInstance(new RealmConfiguration.Builder().schemaVersion(20).build()), "OLD");

    Realm realm = RealmProvider.provideRealm();

    assertEquals(21, Prefs.getLong("realm.schema", 0));
    assertNull(new RealmDAO(realm).getGeneratorByCode("OLD"));
  }

  @Test
  public void laterRunKeepsDataAndDaoFindsIt() throws Exception {
    put(RealmProvider.provideRealm(), "RAIN");
    // A second reset inside the test acts as a later run over the same realm file; the data
    // written above must still be there afterwards.
    newProcess();

    RealmDAO dao = RealmProvider.provideRealmDAO();

    assertEquals("Title RAIN", dao.getGeneratorByCode("RAIN").getTitle());
    // Delta 0f: every gain must come back exactly as written.
    assertArrayEquals(new float[] {0.5f, 1f}, dao.getPreset("RAIN-preset").getEqualizer(), 0f);
    assertNull(dao.getGeneratorByCode("NONE"));
  }
}
