/*
 * Realm record of one checkout entry, keyed by a random UUID string. Every other field is nullable
 * and starts null.
 */
package com.jalneto.firstaudit.dpModel

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.UUID

open class FACheckoutData : RealmObject() {

    @PrimaryKey
    var checkoutDataID: String = UUID.randomUUID().toString()

    var checkoutDate: String? = null

    var checkoutStatus: String? = null

    var checkoutUsername: String? = null

    var checkoutValue: String? = null

    var entryOrder: Int? = null

    var tourDataId: Int? = null

    var checklistId: Int? = null
}
