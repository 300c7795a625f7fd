// Stand-in for Realm's io.realm.RealmObject (Realm's Java library runs only on Android's own native code).
package io.realm;

/**
 * Base class of the objects a Realm keeps.
 */
public abstract class RealmObject {
}
