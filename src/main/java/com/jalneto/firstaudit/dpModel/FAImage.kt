/*
 * Realm record of one photo: a local path, a remote URL, and flags that start as not uploaded and
 * editable.
 */
package com.jalneto.firstaudit.dpModel

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.UUID

open class FAImage : RealmObject() {

    @PrimaryKey
    var imageId: String = UUID.randomUUID().toString()

    var path: String? = null

    var isUploaded: Boolean = false

    var imageUrl: String? = ""

    var isEditable: Boolean = true
}
