/*
 * Upgrades the app's Realm database schema from whatever version is stored on the device, one
 * version step at a time. Realm calls migrate with the stored version, and a chain of independent
 * if-blocks then runs in order, each matching one version number, changing classes through the
 * dynamic schema and then raising the local counter so the next block also matches. A database at
 * version 0 passes through all thirteen blocks in one call, while one at version 12 runs only the
 * last. Later blocks rely on classes created by earlier ones, so the blocks must stay in this
 * order.
 */
package com.jalneto.firstaudit.dpModel

import android.util.Log
import com.jalneto.firstaudit.sharedPrefs
import io.realm.DynamicRealm
import io.realm.RealmMigration
import java.util.Date
import java.util.UUID

object MigrationHelper: RealmMigration {
    /**
     * Equals the version number that the final block in migrate handles.
     */
    const val oldSchemaVersion = 12L

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        // A local copy shadows the parameter so each block can advance it; because the checks are
        // plain ifs rather than else-ifs, a database at version 3 runs blocks 3 through 12 in a
        // single call.
        var oldVersion = oldVersion

        val schema = realm.schema

        if (oldVersion == 0L) {
            Log.d("realm", "oldVersion :" + oldVersion)

            // schema.get returns null when the class is absent, and the safe-call chain then skips
            // every step silently; the transform sets isVisible to true on existing rows, while
            // isRequired keeps Realm's default of false.
            schema.get(FAQuestion::class.java.simpleName)
                ?.addField("isVisible", Boolean::class.java)
                ?.transform { obj ->
                    obj.setBoolean("isVisible", true)
                }
                ?.addField("isRequired", Boolean::class.java)
                ?.addField("globalSignature", String::class.java)
                ?.setRequired("globalSignature", true)

            schema.get(FAAssignment::class.java.simpleName)
                ?.addField("contact_header", String::class.java)
                ?.addField("email_header", String::class.java)
                ?.addField("emailcc_header", String::class.java)
                ?.addField("contact_name", String::class.java)

            schema.get(FASlug::class.java.simpleName)
                ?.addField("showOrder", Int::class.java)

            // Raising the counter is what lets the version 1 block match during this same call.
            oldVersion++
        }

        if (oldVersion == 1L) {

            schema.get(FAAssignment::class.java.simpleName)
                ?.addField("duration", Int::class.java)

            oldVersion++
        }

        if (oldVersion == 2L) {

            schema.get(FAAssignment::class.java.simpleName)?.run{
                // Removing the old id discards its values, so a fresh String key is built instead
                // of converting the old one.
                removeField("id")
                addField("id", String::class.java)
                setRequired("id", true)
                transform { obj ->
                    val userPrefix = sharedPrefs.getValue(sharedPrefs.keyUserName, "AssignmentId") as String
                    obj.setString("id", "$userPrefix${UUID.randomUUID()}")
                }
                // The primary key is added only after the transform, because uniqueness can hold
                // only once every existing row has its own generated value.
                addPrimaryKey("id")
            }

            oldVersion++
        }

        if (oldVersion == 3L) {

            // Slugs, questions and checklists each get the same treatment: a required String
            // field, a random UUID per existing row, then a primary key on that field.
            schema.get(FASlug::class.java.simpleName)?.run {
                addField("slugId", String::class.java)
                setRequired("slugId", true)
                transform { obj ->
                    obj.setString("slugId", UUID.randomUUID().toString())
                }
                addPrimaryKey("slugId")
            }

            schema.get(FAQuestion::class.java.simpleName)?.run {
                addField("questionID", String::class.java)
                setRequired("questionID", true)
                transform { obj ->
                    obj.setString("questionID", UUID.randomUUID().toString())
                }
                addPrimaryKey("questionID")
                // Drops the question's link to its checklist, together with any data it held.
                removeField("faChecklist")
            }

            schema.get(FAChecklist::class.java.simpleName)?.run {
                addField("checklistID", String::class.java)
                setRequired("checklistID", true)
                transform { obj ->
                    obj.setString("checklistID", UUID.randomUUID().toString())
                }
                addPrimaryKey("checklistID")
            }

            oldVersion++
        }

        if (oldVersion == 4L) {
            schema.get(FAAssignment::class.java.simpleName)?.run{
                addField("timeStamp", Long::class.java)
                // Fills the new timestamp explicitly with zero for every existing assignment.
                transform { obj ->
                    obj.setLong("timeStamp", 0)
                }
            }

            oldVersion++
        }

        if (oldVersion == 5L) {
            schema.get(FAAssignment::class.java.simpleName)?.run{
                // Renaming keeps the field's existing data, unlike removing a field and adding it
                // again.
                renameField("faSlug", "faSlugs")
                addField("isDeleted", Boolean::class.java)
                transform { obj ->
                    obj.setBoolean("isDeleted", false)
                }
            }

            oldVersion++
        }

        if (oldVersion == 6L) {
            //create FADependencyItem
            schema.create(FADependencyItem::class.java.simpleName).run {
                addField("dependencyItemID", String::class.java)
                setRequired ("dependencyItemID", true)
                addPrimaryKey("dependencyItemID")
                // Kotlin's Int maps to a primitive int, which Realm treats as required, so
                // setNullable is needed to allow null values; existing rows then hold null.
                addField("questionSortNumber", Int::class.java).setNullable("questionSortNumber", true)
                addRealmListField("answers", String::class.java)
                addField("value", String::class.java)
                addField("operation", String::class.java)
                addField("negative", Int::class.java)
                addField("connection", Int::class.java)
            }
            //create FADependency
            schema.create(FADependency::class.java.simpleName).run {
                addField("dependencyID", String::class.java)
                setRequired ("dependencyID", true)
                addPrimaryKey("dependencyID")
                addField("connection", Int::class.java)
                // The double-bang lookup depends on FADependencyItem having been created just
                // above, and throws if that order changes.
                addRealmListField("dependencyItems", schema.get(FADependencyItem::class.java.simpleName)!!)
            }
            // add to FAQuestion
            schema.get(FAQuestion::class.java.simpleName)?.run{
                addField("translation", String::class.java)
                addField("preDefinedAnswer", String::class.java)
                setRequired("preDefinedAnswer", true)
                addField("infoBoxUrl", String::class.java)
                setRequired("infoBoxUrl", true)
                // Likewise relies on FADependency having been created earlier in this block.
                addRealmListField("faDependencies", schema.get(FADependency::class.java.simpleName)!!)
                // Existing questions start visible, so adding dependency support hides nothing
                // that was shown before.
                addField("isVisibleForDependency", Boolean::class.java)
                transform { obj ->
                    obj.setBoolean("isVisibleForDependency", true)
                }
            }

            oldVersion++
        }

        if (oldVersion == 7L) {
            schema.get(FAChecklist::class.java.simpleName)?.run{
                addField("termsPath", String::class.java)
                // Each new String field gets its own transform, so existing checklists pass
                // through a separate pass for each one.
                transform { obj ->
                    obj.setString("termsPath", "")
                }
                addField("termsUrl", String::class.java)
                transform { obj ->
                    obj.setString("termsUrl", "")
                }
                // Left nullable with no transform, so existing checklists read null for isLocked.
                addField("isLocked", Boolean::class.java).setNullable("isLocked", true)
            }

            oldVersion++
        }

        if (oldVersion == 8L) {
            // FARevisor has to exist before the checklist list field and the answer link below can
            // refer to it.
            schema.create(FARevisor::class.java.simpleName).run {
                addField("revisorID", String::class.java)
                setRequired("revisorID", true)
                addPrimaryKey("revisorID")
                addField("username", String::class.java)
                addField("firstname", String::class.java)
                addField("lastname", String::class.java)
            }

            schema.get(FAChecklist::class.java.simpleName)?.run{
                addField("reviseType", Int::class.java)
                addRealmListField("faRevisors", schema.get(FARevisor::class.java.simpleName)!!)
            }

            schema.get(FAAnswer::class.java.simpleName)?.run{
                // A single object link, which Realm allows to be null, so existing answers start
                // with no revisor.
                addRealmObjectField("revisor", schema.get(FARevisor::class.java.simpleName)!!)
                addField("revisorEndDate", Date::class.java)
            }

            oldVersion++
        }

        if (oldVersion == 9L) {
            schema.create(FACheckoutData::class.java.simpleName).run {
                addField("checkoutDataID", String::class.java)
                setRequired("checkoutDataID", true)
                addPrimaryKey("checkoutDataID")
                addField("checkoutDate", String::class.java)
                addField("checkoutStatus", String::class.java)
                addField("checkoutUsername", String::class.java)
                addField("checkoutValue", String::class.java)
                // These three ints are made nullable, so existing or partial records can leave
                // them unset.
                addField("entryOrder", Int::class.java).setNullable("entryOrder", true)
                addField("tourDataId", Int::class.java).setNullable("tourDataId", true)
                addField("checklistId", Int::class.java).setNullable("checklistId", true)
            }

            // Uses a safe-call chain, so if FAAssignment is missing the field is simply not added.
            schema.get(FAAssignment::class.java.simpleName)?.addField("tourDataId", Int::class.java)
                ?.setNullable("tourDataId", true)

            oldVersion++
        }

        if (oldVersion == 10L) {
            schema.get(FAQuestion::class.java.simpleName)?.run {
                // Adds a list of plain strings rather than of linked objects; existing questions
                // start with an empty list.
                addRealmListField("dropdownDataSetValues", String::class.java)
            }

            oldVersion++
        }
        if (oldVersion == 11L) {
            schema.get(FAAssignment::class.java.simpleName)?.run {
                // No transform, so existing assignments keep the primitive default of false.
                addField("isDataUploaded", Boolean::class.java)
            }

            schema.get(FAQuestion::class.java.simpleName)?.run{
                addField("isRequiredPhoto", Boolean::class.java)
                addField("isNewAdded", Boolean::class.java)
                addField("showCommentField", Boolean::class.java)
                // Comment and photo fields default to shown for existing questions, while the
                // photo requirement stays false.
                transform { obj ->
                    obj.setBoolean("showCommentField", true)
                }
                addField("showPhotoField", Boolean::class.java)
                transform { obj ->
                    obj.setBoolean("showPhotoField", true)
                }
                // The min and max bounds and deficiency are nullable, so existing questions have
                // no limits set.
                addField("deficiency", Int::class.java).setNullable("deficiency", true)
                addField("valueMax", Float::class.java).setNullable("valueMax", true)
                addField("valueMin", Float::class.java).setNullable("valueMin", true)
            }

            schema.get(FAImage::class.java.simpleName)?.run {
                addField("isUploaded", Boolean::class.java)
            }
            oldVersion++
        }

        // The final block does not raise the counter, since no later block needs to match.
        if (oldVersion == 12L) {
            schema.get(FAAssignment::class.java.simpleName)?.run {
                addField("type", Int::class.java)
                addField("isCheckedOut", Boolean::class.java)
                addField("auditorCanFinish", Boolean::class.java)
                // Existing assignments are allowed to be finished by the auditor, while type and
                // isCheckedOut keep their zero and false defaults.
                transform { obj ->
                    obj.setBoolean("auditorCanFinish", true)
                }
            }

            schema.get(FAAnswer::class.java.simpleName)?.run{
                addField("preDefinedAnswer", String::class.java)
                // Marks the newly added String field as required on the answer class.
                setRequired("preDefinedAnswer", true)
            }

            schema.get(FAQuestion::class.java.simpleName)?.run{
                addField("auditorName", String::class.java)
                setRequired("auditorName", true)
                addField("isEditable", Boolean::class.java)
                // Existing questions and images both become editable, so rows that were already
                // stored are not locked by the upgrade.
                transform { obj ->
                    obj.setBoolean("isEditable", true)
                }
            }

            schema.get(FAImage::class.java.simpleName)?.run{
                addField("imageUrl", String::class.java)
                addField("isEditable", Boolean::class.java)
                transform { obj ->
                    obj.setBoolean("isEditable", true)
                }
            }
        }
    }

}
