/*
 * A Realm-stored record of one assignment. It holds ownership and checkout flags, signatures,
 * email and contact header fields, a linked checklist, a slug list and timestamps. The init block
 * gives each new instance a random UUID as its id and an empty slug list.
 */
package com.jalneto.firstaudit.dpModel

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date
import java.util.UUID

open class FAAssignment : RealmObject() {

    @PrimaryKey
    var id: String = ""
    var name: String? = null
    var type: Int = 0
    var holdByUser : String? = null
    /**
     * This is nullable, yet both the default and init set it to 0 rather than null.
     */
    var tourDataId : Int? = 0
    var isDeleted : Boolean = false
    var isCheckedOut : Boolean = false
    var isSigned : Boolean? = null
    var mangel : Boolean? = null
    var duration : Int = 0
    var state : String? = null
    var signature1 : String? = null
    var signature2 : String? = null
    var isDataUploaded : Boolean = false
    var checkListId : Int? = null
    var notification: Date? = null


    var email_header : String? = null
    var emailcc_header : String? = null
    var contact_header : String? = null
    var contact_name : String? = null
    var period : Int? = null

    var faChecklist : FAChecklist? = null
    var faSlugs : RealmList<FASlug> = RealmList()
    var auditorCanFinish = true

    var createdAt : Date? = null
    var dayOfService : Date? = null
    var timeStamp : Long = 0


    /**
     * Property initializers run before this block, so the values set here are the ones a new
     * instance ends up with.
     */
    init {
        faSlugs = RealmList()
        id = UUID.randomUUID().toString()
        tourDataId = 0
    }
}
