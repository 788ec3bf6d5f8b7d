/*
 * Restricts a Realm FAImage query to records whose imageId matches the wrapped image's imageId.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAImage
import io.realm.RealmQuery

class UpdateDbImageQuery(private val image: FAImage) : (RealmQuery<FAImage>) -> Unit {
    override fun invoke(query: RealmQuery<FAImage>) {
        query.equalTo("imageId", image.imageId)
    }
}
