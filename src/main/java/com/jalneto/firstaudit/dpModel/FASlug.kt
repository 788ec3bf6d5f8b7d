/*
 * Realm record of a slug with a name and an integer showOrder, keyed by a random UUID.
 */
package com.jalneto.firstaudit.dpModel

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.UUID

open class FASlug : RealmObject() {

    @PrimaryKey
    var slugId: String = UUID.randomUUID().toString()

    var slug: String = ""

    var name: String = ""

    var showOrder: Int = 0
}
