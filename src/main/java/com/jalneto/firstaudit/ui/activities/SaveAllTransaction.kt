/*
 * Realm transaction body that writes a batch of objects, upserting those with a primary key and
 * inserting the rest.
 */
package com.jalneto.firstaudit.ui.activities

import com.vicpin.krealmextensions.hasPrimaryKey
import com.vicpin.krealmextensions.initPk
import com.vicpin.krealmextensions.isAutoIncrementPK
import io.realm.Realm
import io.realm.RealmModel

class SaveAllTransaction(private val all: Collection<RealmModel>): (Realm) -> Unit {

    override fun invoke(realm: Realm) {
        // first() throws on an empty collection, so callers must pass at least one object.
        if (all.first().isAutoIncrementPK()) {
            all.initPk(realm)
        }
        all.forEach { realmObject ->
            if (realmObject.hasPrimaryKey(realm))
                realm.copyToRealmOrUpdate(realmObject)
            else
                realm.copyToRealm(realmObject)
        }
    }
}
