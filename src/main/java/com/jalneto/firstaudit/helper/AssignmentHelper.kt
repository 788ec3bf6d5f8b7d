/*
 * Turns tour and collaborative server data into FAAssignment objects, and turns those objects back
 * into JSON request bodies. createAssignment builds a fresh local assignment from a Tour and one
 * row of its data. createCollaborativeAssignment maps a CoAssignment that already carries answers,
 * images and revisors, and keeps the server IDs. prepareAssignmentForBackend flattens each
 * question into fixed fields (name, answer, a1description..a10description, answer1..answer10) and
 * embeds signatures and photos as encoded image strings. checkInAssignment instead sends a
 * per-answer array keyed by answer IDs. Both serializers look up the holding user in the FAUser
 * store by holdByUser and return null on any exception.
 */
package com.jalneto.firstaudit.helper

import android.content.Context
import android.graphics.BitmapFactory
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.CoAssignment
import com.jalneto.firstaudit.dpModel.FAAnswer
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAChecklist
import com.jalneto.firstaudit.dpModel.FADependency
import com.jalneto.firstaudit.dpModel.FADependencyItem
import com.jalneto.firstaudit.dpModel.FAImage
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.dpModel.FARevisor
import com.jalneto.firstaudit.dpModel.FASlug
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.dpModel.Tour
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.convertToString
import com.jalneto.firstaudit.extensions.isInteger
import com.jalneto.firstaudit.extensions.savePDFToDirectory
import com.jalneto.firstaudit.sharedPrefs
import com.vicpin.krealmextensions.queryFirst
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A stateless singleton with no fields of its own. Its methods read shared state from sharedPrefs
 * (the logged-in username), configurationModules.enabledModules (feature flags) and the FAUser
 * store, so their output depends on that state at call time.
 */
object AssignmentHelper {
    // Diesem Methode nimmt ein Tour als Parameter, und soll FAAssignment erstellen.
    fun createAssignment(tour: Tour, indexPath: Int): FAAssignment? {
        // Den Tour muss mindestens 1 Checkliste zugeordnet werden.
        val checklist = tour.checklist ?: return null

        val newAssignment = FAAssignment()
        // The ID joins the stored username (or "AssignmentID" when none is stored), the current
        // milliseconds and the default ID of the new FAAssignment. For example, user "auditor" at
        // millis 1234 gives "auditor-1234-" followed by that default ID. This ID also names the
        // directory used for infoBox PDFs further down.
        newAssignment.id =
            "${sharedPrefs.getValue(sharedPrefs.keyUserName, "AssignmentID") as String}-${System.currentTimeMillis()}-${newAssignment.id}"
        // prepareAssignmentForBackend and checkInAssignment look up an FAUser by this username;
        // when no such user exists, their cast fails and they return null.
        newAssignment.holdByUser = sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String
        newAssignment.name = tour.name
        // "unbearbeitet" matches state 0 in the mapping used by createCollaborativeAssignment.
        newAssignment.state = "unbearbeitet"
        newAssignment.period = tour.period
        // The signatures start as non-null empty strings, because prepareAssignmentForBackend
        // dereferences both paths with !! and would throw on null.
        newAssignment.signature1 = ""
        newAssignment.signature2 = ""
        newAssignment.mangel = false
        newAssignment.isSigned = false
        // With dayOfService left null, prepareAssignmentForBackend needs a non-empty dayOfService
        // argument; otherwise its !! throws and it returns null.
        newAssignment.dayOfService = null
        newAssignment.checkListId = checklist.checklistId
        newAssignment.createdAt = Date()
        newAssignment.contact_name = ""
        newAssignment.contact_header = tour.contact_header
        newAssignment.email_header = tour.email_header
        newAssignment.emailcc_header = tour.emailcc_header
        newAssignment.tourDataId = tour.tourDataId

        // indexPath picks one row of tour.data, a list of maps. Only the first key and value
        // of each map are used. An empty map makes first() throw, and an index outside data throws
        // as well.
        val data = tour.data[indexPath]
        // showColumns runs parallel to the data row: entry i gives the showOrder of slug i. Each
        // entry goes through toInt(), so a non-numeric string throws NumberFormatException.
        val showColumns = tour.showColumns

        data.forEachIndexed { index, obj ->
            val faSlug = FASlug()
            faSlug.slug = obj.keys.first()
            faSlug.name = obj.values.first()
            // Example: showColumns ["2","1"] and a row of three maps give show orders 2, 1 and 0.
            // The third slug has no column entry, so it falls back to 0.
            if (index < showColumns.size)
                faSlug.showOrder = showColumns[index].toInt()
            else
                faSlug.showOrder = 0
            newAssignment.faSlugs.add(faSlug)
        }

        val faChecklist = FAChecklist()
        faChecklist.name = checklist.name
        // Only the value 1 means locked; 0 or any other number leaves the checklist unlocked.
        faChecklist.isLocked = checklist.locked == 1
        faChecklist.termsUrl = checklist.terms
        faChecklist.reviseType = checklist.reviseType.isInteger()

        // createCollaborativeAssignment resolves answer revisors against this same faRevisors list
        // by username; here, in contrast, the list is only copied.
        checklist.revisors.forEach {
            val faRevisor = FARevisor()
            faRevisor.firstname = it.firstName
            faRevisor.lastname = it.lastName
            faRevisor.username = it.userName

            faChecklist.faRevisors.add(faRevisor)
        }
        
        if (configurationModules.enabledModules.enableUniqueId) {
            // Zusätzliche Textbox-Frage mit einer eindeutigen ID als Antwort
            val uniqueQuestion = FAQuestion()
            uniqueQuestion.type = "textbox"
            // Because this question is added before any checklist question, it sits first in
            // faQuestions, and its sortNumber of -1 sets it apart from the checklist's own
            // numbers. Its questionID keeps the FAQuestion default, and its only answer holds the
            // current milliseconds as text.
            uniqueQuestion.sortNumber = -1

            val uniqueAnswer = FAAnswer()
            uniqueAnswer.name = "Unique-ID"
            uniqueAnswer.answer = System.currentTimeMillis().toString()

            uniqueQuestion.faAnswers.add(uniqueAnswer)

            faChecklist.faQuestions.add(uniqueQuestion)
        }

        // This whitelist must match the type branches below and in both serializers. A type
        // missing here is silently skipped, with no placeholder added.
        checklist.questions.forEach {
            if (it.type == "header"
                || it.type == "yes_no"
                || it.type == "yes_no_not"
                || it.type == "textbox"
                || it.type == "number"
                || it.type == "qrcode"
                || it.type == "geocoordinates"
                || it.type == "datetime"
                || it.type == "sub_header"
                || it.type == "singlechoice"
                || it.type == "multiplechoice"
                || it.type == "basicdropdown"
                || it.type == "dropdown"
            ) {
                val faQuestion = FAQuestion()
                // Built like the assignment ID: username (or "questionID"), milliseconds, then the
                // default ID. It doubles as the PDF file name for the infoBox, so it must stay
                // usable in a file name.
                faQuestion.questionID = "${sharedPrefs.getValue(sharedPrefs.keyUserName, "questionID") as String}-${System.currentTimeMillis()}-${faQuestion.questionID}"
                faQuestion.type = it.type
                faQuestion.commentary = ""
                faQuestion.translation = it.descriptionTranslate
                faQuestion.sortNumber = it.sortNumber
                faQuestion.isRequired = it.required == 1
                faQuestion.isRequiredPhoto = it.photoRequired == 1
                faQuestion.deficiency = it.deficiency
                faQuestion.showCommentField = it.showCommentField == 1
                faQuestion.showPhotoField = it.showPhotoField == 1

                // Predefined answer codes: 1 becomes "1", 2 becomes "0", anything else becomes "".
                // Example: predefinedAnswer 2 gives "0", the same value the yes/no branch below
                // writes into the answer.
                faQuestion.preDefinedAnswer = when (it.predefinedAnswer) {
                    1 -> "1"
                    2 -> "0"
                    else -> ""
                }

                // Dependencies may be null on this source type, and then the question gets none.
                // Each dependency keeps its items, and each item points at its target question by
                // sort number, not by ID.
                it.dependencies?.forEach {dependency ->
                    val faDependency = FADependency()
                    faDependency.connection = dependency.connection

                    dependency.items.forEach { item ->
                        val faDependencyItem = FADependencyItem()
                        faDependencyItem.connection = item.connection
                        faDependencyItem.questionSortNumber = item.targetquestion_sortnumber

                        item.answers.forEach { ans ->
                            faDependencyItem.answers.add(ans.toInt().toString())
                        }
                        // The source uses "-1" to mean "no comparison value". Example: value "-1"
                        // is stored as "", while "5" stays "5".
                        faDependencyItem.value = if (item.value == "-1") "" else item.value
                        faDependencyItem.operation = item.operation
                        faDependencyItem.negative = item.negative
                        faDependencyItem.connection = item.connection

                        faDependency.dependencyItems.add(faDependencyItem)
                    }
                    faQuestion.faDependencies.add(faDependency)
                }

                // Die infoBox als PDF im Verzeichnis des Assignments abspeichern.
                if (it.infoBox.isNotEmpty() && it.infoBoxUrl.isEmpty())
                    faQuestion.infoBox = savePDFToDirectory(newAssignment.id, "${faQuestion.questionID}.pdf", it.infoBox)
                else if (it.infoBoxUrl.isNotEmpty()) {
                    faQuestion.infoBox = it.infoBoxUrl
                    faQuestion.infoBoxUrl = it.infoBoxUrl
                }

                // This first answer always carries the question text as its name. For choice types
                // it becomes index 0, ahead of the option entries, and prepareAssignmentForBackend
                // reads index 0 as the question name.
                val faAnswer = FAAnswer()
                faAnswer.name = it.description

                // Bei diesen Typen wird die vordefinierte Antwort
                // automatisch auf JA/NEIN gesetzt.
                if (it.type == "header"
                    || it.type == "yes_no"
                    || it.type == "yes_no_not"
                    || it.type == "textbox"
                    || it.type == "number"
                    || it.type == "qrcode"
                    || it.type == "geocoordinates"
                    || it.type == "datetime"
                    || it.type == "sub_header") {
                    // Codes other than 1 or 2 leave answer at its FAAnswer default.
                    when (it.predefinedAnswer) {
                        1 -> faAnswer.answer = "1"
                        2 -> faAnswer.answer = "0"
                    }

                    faQuestion.faAnswers.add(faAnswer)

                    // valueMax and valueMin are copied only for "number" questions on this path;
                    // createCollaborativeAssignment copies them for every type.
                    if (it.type == "number") {
                        faQuestion.valueMax = it.valueMax
                        faQuestion.valueMin = it.valueMin
                    }
                }

                // Options are appended in order a1 to a10, each starting as "0" (unselected).
                // Empty descriptions are skipped, so positions shift. For example, with a2 empty
                // and a3 "Blue", "Blue" lands at index 2 and is later sent as
                // a2description/answer2.
                if (it.type == "singlechoice"
                    || it.type == "multiplechoice"
                    || it.type == "basicdropdown") {
                    faQuestion.faAnswers.add(faAnswer)

                    if (it.a1Description != "") {
                        val faAnswer1 = FAAnswer()
                        faAnswer1.name = it.a1Description
                        faAnswer1.answer = "0"

                        faQuestion.faAnswers.add(faAnswer1)
                    }

                    if (it.a2Description != "") {
                        val faAnswer2 = FAAnswer()
                        faAnswer2.name = it.a2Description
                        faAnswer2.answer = "0"

                        faQuestion.faAnswers.add(faAnswer2)
                    }

                    if (it.a3Description != "") {
                        val faAnswer3 = FAAnswer()
                        faAnswer3.name = it.a3Description
                        faAnswer3.answer = "0"

                        faQuestion.faAnswers.add(faAnswer3)
                    }

                    if (it.a4Description != "") {
                        val faAnswer4 = FAAnswer()
                        faAnswer4.name = it.a4Description
                        faAnswer4.answer = "0"

                        faQuestion.faAnswers.add(faAnswer4)
                    }

                    if (it.a5Description != "") {
                        val faAnswer5 = FAAnswer()
                        faAnswer5.name = it.a5Description
                        faAnswer5.answer = "0"

                        faQuestion.faAnswers.add(faAnswer5)
                    }

                    if (it.a6Description != "") {
                        val faAnswer6 = FAAnswer()
                        faAnswer6.name = it.a6Description
                        faAnswer6.answer = "0"

                        faQuestion.faAnswers.add(faAnswer6)
                    }

                    if (it.a7Description != "") {
                        val faAnswer7 = FAAnswer()
                        faAnswer7.name = it.a7Description
                        faAnswer7.answer = "0"

                        faQuestion.faAnswers.add(faAnswer7)
                    }

                    if (it.a8Description != "") {
                        val faAnswer8 = FAAnswer()
                        faAnswer8.name = it.a8Description
                        faAnswer8.answer = "0"

                        faQuestion.faAnswers.add(faAnswer8)
                    }

                    if (it.a9Description != "") {
                        val faAnswer9 = FAAnswer()
                        faAnswer9.name = it.a9Description
                        faAnswer9.answer = "0"

                        faQuestion.faAnswers.add(faAnswer9)
                    }

                    if (it.a10Description != "") {
                        val faAnswer10 = FAAnswer()
                        faAnswer10.name = it.a10Description
                        faAnswer10.answer = "0"

                        faQuestion.faAnswers.add(faAnswer10)
                    }
                }

                // A dropdown gets only the question-text answer; its choices come from
                // dropdownDataSetValues, not from answer entries.
                if (it.type == "dropdown") {
                    faQuestion.faAnswers.add(faAnswer)

                    faQuestion.dropdownDataSetValues.addAll(it.dropdownDataSetValues)
                }

                faChecklist.faQuestions.add(faQuestion)
            }
        }

        // The checklist is attached only after all questions are built.
        newAssignment.faChecklist = faChecklist

        return newAssignment
    }

    // Diese Methode ist für das Vorbereiten ein FAAssignment für das Backend
    fun prepareAssignmentForBackend(faAssignment: FAAssignment, uploadImage: Boolean = true, dayOfService: String = ""): JSONObject? {
        try {
            val formatter = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
            // queryFirst returns null when no user matches holdByUser; the cast then throws and
            // the catch returns null.
            val faUser = FAUser().queryFirst {equalTo("username", faAssignment.holdByUser)} as FAUser

            // Signatures
            val signature1 =
                if (File(faAssignment.signature1!!).exists()) {
                    val bmp = BitmapFactory.decodeFile(
                        File(faAssignment.signature1!!).absolutePath
                    )
                    ImageHelper.bitMapToPngString(bmp)
                } else {
                    ""
                }

            val signature2 =
                if (File(faAssignment.signature2!!).exists()) {
                    val bmp = BitmapFactory.decodeFile(
                        File(faAssignment.signature2!!).absolutePath
                    )
                    ImageHelper.bitMapToPngString(bmp)
                } else {
                    ""
                }

            val requestObject = JSONObject()
            // The ID and dayOfService are joined with no separator, so the default "" leaves the
            // ID unchanged.
            requestObject.put(
                "assignmentId",
                faAssignment.id + dayOfService
            )
            requestObject.put("isCompleted", uploadImage)
            requestObject.put("firstSignedImageString", signature1)
            requestObject.put("secondSignedImageString", signature2)
            requestObject.put("assignmentName", faAssignment.name)
            requestObject.put("maengel", faAssignment.mangel)
            requestObject.put("checklistId", faAssignment.checkListId)

            // Format "dd.MM.yyyy HH:mm" is applied only when no dayOfService string was passed.
            requestObject.put(
                "tagDerLeistung",
                if (dayOfService != "")
                    dayOfService
                else
                    formatter.format(faAssignment.dayOfService!!)
            )

            requestObject.put("username", faUser.username)
            requestObject.put("firstname", faUser.firstname)
            requestObject.put("lastname", faUser.lastname)
            requestObject.put("checklistName", faAssignment.faChecklist!!.name)
            requestObject.put("tourdata_id", faAssignment.tourDataId)
            requestObject.put("contactName", faAssignment.contact_name)
            requestObject.put("duration", faAssignment.duration)

            val faQuestions = JSONArray()

            // Questions hidden by dependencies are left out of the array entirely;
            // checkInAssignment, by contrast, sends every question with a visibility flag.
            faAssignment.faChecklist!!.faQuestions.forEach {

                if (it.isVisibleForDependency) {
                    val faQuestion = JSONObject()
                    faQuestion.put("questionUniqueId", it.questionID)
                    faQuestion.put("type", it.type)
                    faQuestion.put("sortnumber", it.sortNumber)
                    faQuestion.put("commentary", it.commentary)

                    // isVisible is sent only when the kopfzeileEinklappen module is enabled.
                    if (configurationModules.enabledModules.kopfzeileEinklappen) faQuestion.put("isVisible", it.isVisible)

                    // A global signature file that does not exist adds no key; an existing one is
                    // sent as a JPG string.
                    if (configurationModules.enabledModules.globalSignatures) {
                        val globalSignatureFile = File(it.globalSignature)
                        if (globalSignatureFile.exists()) {
                            val bmp = BitmapFactory.decodeFile(globalSignatureFile.absolutePath)
                            faQuestion.put("globalSignature", ImageHelper.bitMapToJPGString(bmp))
                        }
                    }

                    // Every field is first preset to "", so the backend gets the same keys for
                    // every type. The answer loop below overwrites only the fields that apply.
                    faQuestion.put("name", "") // Name
                    faQuestion.put("answer", "")
                    faQuestion.put("answertext", "") // String
                    faQuestion.put("revisor_username", "") // String
                    faQuestion.put("revisor_enddate", "") // String

                    faQuestion.put("a1description", "")
                    faQuestion.put("a2description", "")
                    faQuestion.put("a3description", "")
                    faQuestion.put("a4description", "")
                    faQuestion.put("a5description", "")
                    faQuestion.put("a6description", "")
                    faQuestion.put("a7description", "")
                    faQuestion.put("a8description", "")
                    faQuestion.put("a9description", "")
                    faQuestion.put("a10description", "")

                    faQuestion.put("answer1", "")
                    faQuestion.put("answer2", "")
                    faQuestion.put("answer3", "")
                    faQuestion.put("answer4", "")
                    faQuestion.put("answer5", "")
                    faQuestion.put("answer6", "")
                    faQuestion.put("answer7", "")
                    faQuestion.put("answer8", "")
                    faQuestion.put("answer9", "")
                    faQuestion.put("answer10", "")

                    // Header, yes/no and text-like types read only the first answer and break.
                    // Choice types walk every answer: index 0 gives the name and revisor, and
                    // index n gives a{n}description and answer{n}.
                    for ((index, answer) in it.faAnswers.withIndex()) {
                        if (it.type == "header"
                            || it.type == "sub_header"
                        ) {
                            faQuestion.put("name", answer.name)
                            break
                        } else if (it.type == "yes_no" || it.type == "yes_no_not") {
                            faQuestion.put("name", answer.name)
                            faQuestion.put("answer", answer.answer)
                            faQuestion.put("revisor_username", answer.revisor?.username ?: "")
                            // A null revisorEndDate makes the safe call yield null, and org.json's
                            // put with a null value removes the key, so revisor_enddate is then
                            // absent rather than "".
                            faQuestion.put("revisor_enddate", answer.revisorEndDate?.convertToString("dd.MM.yyyy"))
                            break
                        } else if (it.type == "textbox"
                            || it.type == "number"
                            || it.type == "qrcode"
                            || it.type == "geocoordinates"
                            || it.type == "datetime"
                            || it.type == "dropdown"
                        ) {
                            faQuestion.put("name", answer.name)
                            faQuestion.put("answertext", answer.answer)
                            faQuestion.put("revisor_username", answer.revisor?.username ?: "")
                            faQuestion.put("revisor_enddate", answer.revisorEndDate?.convertToString("dd.MM.yyyy"))
                            break
                        } else {
                            // At index 0, basicdropdown also sends its answer as answertext;
                            // singlechoice and multiplechoice send only the name and revisor here.
                            if (index == 0) {
                                faQuestion.put("name", answer.name)
                                if (it.type == "basicdropdown") {
                                    faQuestion.put("answertext", answer.answer)
                                }
                                faQuestion.put("revisor_username", answer.revisor?.username ?: "")
                                faQuestion.put("revisor_enddate", answer.revisorEndDate?.convertToString("dd.MM.yyyy"))
                            } else {
                                faQuestion.put(
                                    "a${index}description",
                                    answer.name
                                )
                                // Unanswered options are sent as "0". Example: option 3 with
                                // answer "" gives answer3 "0", and with "1" gives answer3 "1".
                                if (answer.answer.isEmpty()) {
                                    faQuestion.put(
                                        "answer$index",
                                        "0"
                                    )
                                } else {
                                    faQuestion.put(
                                        "answer$index",
                                        answer.answer
                                    )
                                }
                            }
                        }
                    }

                    if (uploadImage) {
                        // Photos are read only from the first answer. A question with no answers
                        // makes this index throw, which fails the whole request to null.
                        val answer = it.faAnswers[0]
                        val imageJSONArray = JSONArray()

                        answer.faImage.forEach { faImage ->
                            val fileActual = File(faImage.path!!)
                            if (fileActual.exists()) {
                                // Index 0 of the preference pair is the upload size and index 1
                                // the quality. Both feed resizeMyBitmap before JPG encoding, and
                                // image files that no longer exist are skipped.
                                val pdfPreference = ImageHelper.getPDFPreference("pdfUploadSize", "pdfUploadQuality")
                                val uploadSize = pdfPreference[0]
                                val uploadQuality = pdfPreference[1]

                                val bmp = ImageHelper.resizeMyBitmap(
                                    BitmapFactory.decodeFile(fileActual.absolutePath),
                                    uploadSize,
                                    uploadQuality
                                )

                                imageJSONArray.put(
                                    ImageHelper.bitMapToJPGString(
                                        bmp
                                    )
                                )
                            }
                        }

                        // When uploadImage is true this key is always set, even to an empty array
                        // if no image file exists.
                        faQuestion.put("answerImageStrings", imageJSONArray) // PHOTOS!!!!
                    }
                    faQuestions.put(faQuestion)
                }
            }

            requestObject.put("questions", faQuestions)

            val slugsArray = JSONArray()
            // Each slug becomes its own single-key object, {slug: name}, in faSlugs order;
            // showOrder is not sent.
            faAssignment.faSlugs.forEach {
                val slugObject = JSONObject()
                slugObject.put(it.slug, it.name)

                slugsArray.put(slugObject)
            }

            requestObject.put("station", slugsArray)
            requestObject.put("email_header", faAssignment.email_header)
            requestObject.put("emailcc_header", faAssignment.emailcc_header)

            return requestObject
        } catch (e: Exception) {
            // The error is logged under the method name before null is returned.
            DebugHelper.writeExceptionError("prepareAssignmentForBackend", "", e.toString())
            e.printStackTrace()
            return null
        }
    }

    // COLLABORATIVE SPECIFIC

    fun createCollaborativeAssignment(assignment: CoAssignment): FAAssignment {
        val faAssignment = FAAssignment()
        faAssignment.id = assignment.id
        faAssignment.holdByUser = sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String
        faAssignment.name = assignment.name
        // Server state codes map as 0 "unbearbeitet", 1 "inbearbeitung", 2 "verschickt", anything
        // else "none". Example: 1 gives "inbearbeitung", 7 gives "none".
        faAssignment.state = when (assignment.state) {
            0 -> "unbearbeitet"
            1 -> "inbearbeitung"
            2 -> "verschickt"
            else -> "none"
        }
        faAssignment.signature1 = assignment.signature1
        faAssignment.signature2 = assignment.signature2
        faAssignment.mangel = assignment.mangel == 1
        faAssignment.isSigned = assignment.isSigned == 1
        assignment.dayOfService?.let {
            // The pattern must match the server string exactly, "dd.MM.yyyy HH:mm"; a null
            // dayOfService leaves the field at its default.
            faAssignment.dayOfService =
                SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).parse(it)
        }
        faAssignment.checkListId = assignment.checklistId
        faAssignment.createdAt = Date()
        faAssignment.contact_name = assignment.contactName
        faAssignment.contact_header = assignment.contactHeader
        faAssignment.email_header = assignment.emailHeader
        faAssignment.emailcc_header = assignment.emailccHeader
        faAssignment.tourDataId = assignment.tourDataId
        faAssignment.type = assignment.type
        faAssignment.auditorCanFinish = assignment.canFinish

        // Slugs keep the server's showOrder as is, unlike the column lookup in createAssignment.
        assignment.slugs.forEach {
            val faSlug = FASlug()
            faSlug.slug = it.slug
            faSlug.name = it.name
            faSlug.showOrder = it.showOrder
            faAssignment.faSlugs.add(faSlug)
        }

        val faChecklist = FAChecklist()
        faChecklist.name = assignment.checklist.name
        faChecklist.isLocked = assignment.checklist.locked == 1
        faChecklist.termsUrl = assignment.checklist.terms
        faChecklist.reviseType = assignment.checklist.revisetype

        // Revisors must be filled before the questions are mapped, because each answer resolves
        // its revisor from this list.
        assignment.checklist.revisors.forEach {
            val faRevisor = FARevisor()
            faRevisor.firstname = it.firstname
            faRevisor.lastname = it.lastname
            faRevisor.username = it.username

            faChecklist.faRevisors.add(faRevisor)
        }

        // Same type whitelist as createAssignment; other types are dropped.
        assignment.checklist.questions.forEach {
            if (it.type == "header"
                    || it.type == "yes_no"
                    || it.type == "yes_no_not"
                    || it.type == "textbox"
                    || it.type == "number"
                    || it.type == "qrcode"
                    || it.type == "geocoordinates"
                    || it.type == "datetime"
                    || it.type == "sub_header"
                    || it.type == "singlechoice"
                    || it.type == "multiplechoice"
                    || it.type == "basicdropdown"
                    || it.type == "dropdown") {
                val faQuestion = FAQuestion()
                faQuestion.questionID = it.id
                faQuestion.type = it.type
                faQuestion.commentary = it.commentary
                faQuestion.translation = it.translation
                faQuestion.sortNumber = it.sortNumber
                faQuestion.isRequired = it.required == 1
                faQuestion.isRequiredPhoto = it.photoRequired == 1
                faQuestion.deficiency = it.isDeficiency
                faQuestion.showCommentField = it.showCommentField == 1
                faQuestion.showPhotoField = it.showPhotoField == 1
                faQuestion.valueMax = it.valueMax
                faQuestion.valueMin = it.valueMin
                // A missing global signature is stored as "", so the serializers' file checks get
                // a non-null path.
                faQuestion.globalSignature = it.globalSignature ?: ""
                faQuestion.auditorName = it.auditorName
                faQuestion.isEditable = it.isEditable

                // Here dependencies are not nullable, and answers are copied without the toInt()
                // normalization used for tours. A value of "-1" still means no value.
                it.dependencies.forEach { dependency ->
                    val faDependency = FADependency()
                    faDependency.connection = dependency.connection

                    dependency.items.forEach { item ->
                        val faDependencyItem = FADependencyItem()
                        faDependencyItem.questionSortNumber = item.targetQuestionSortnumber

                        item.answers.forEach { ans ->
                            faDependencyItem.answers.add(ans)
                        }
                        faDependencyItem.value = if (item.value == "-1") "" else item.value
                        faDependencyItem.negative = item.negative
                        faDependencyItem.connection = item.connection

                        faDependency.dependencyItems.add(faDependencyItem)
                    }
                    faQuestion.faDependencies.add(faDependency)
                }

                // Collaborative only takes over the remote info box URL
                if (it.infoBoxUrl != null && it.infoBoxUrl!!.isNotEmpty()) {
                    faQuestion.infoBox = it.infoBoxUrl
                    faQuestion.infoBoxUrl = it.infoBoxUrl
                }

                // Answers map one-to-one in server order, so choice options keep their index
                // positions. A null answer becomes "", and preDefinedAnswer holds a copy of the
                // received answer.
                it.answers.forEach { ans ->
                    val faAnswer = FAAnswer()
                    faAnswer.answerId = ans.id
                    faAnswer.name = ans.description
                    faAnswer.answer = ans.answer ?: ""
                    faAnswer.preDefinedAnswer = faAnswer.answer

                    if (ans.revisorUsername != "")
                        // The match is by username; an unknown name leaves revisor null, and an
                        // empty name skips the lookup.
                        faAnswer.revisor = faChecklist.faRevisors.firstOrNull { it.username == ans.revisorUsername }

                    if (ans.revisorEndDate.isNotEmpty())
                        // An end date must use "dd.MM.yyyy", the same pattern the serializers use
                        // to send it back.
                        faAnswer.revisorEndDate =
                            SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).parse(ans.revisorEndDate)

                    // Server images are marked as already uploaded and carry a URL and ID; no
                    // local path is set on them here.
                    ans.images.forEach {imgObj ->
                        val faImage = FAImage()
                        faImage.imageId = imgObj.id
                        faImage.imageUrl = imgObj.imageUrl
                        faImage.isUploaded = true
                        faImage.isEditable = imgObj.isEditable
                        faAnswer.faImage.add(faImage)
                    }

                    faQuestion.faAnswers.add(faAnswer)
                }

                // Unlike createAssignment, no extra answer is added for dropdowns; only the
                // dataset values are copied.
                if (it.type == "dropdown")
                    faQuestion.dropdownDataSetValues.addAll(it.dropdownDataSetValues)

                faChecklist.faQuestions.add(faQuestion)
            }
        }

        faAssignment.faChecklist = faChecklist

        return faAssignment
    }

    // Erstelle JSONObjekt zum Einchecken eines Assignments
    fun checkInAssignment(faAssignment: FAAssignment): JSONObject? {
        try {
            val faUser = FAUser().queryFirst { equalTo("username", faAssignment.holdByUser) } as FAUser

            val requestObject = JSONObject()
            requestObject.put("username", faUser.username)
            requestObject.put("firstname", faUser.firstname)
            requestObject.put("lastname", faUser.lastname)
            requestObject.put("isSigned", faAssignment.isSigned)

            if (faAssignment.isSigned == true) {
                val formatter = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())

                val signature1 =
                    if ((faAssignment.signature1 != null) && (faAssignment.signature1 != "") && (File(faAssignment.signature1!!).exists())) {
                        val bmp = BitmapFactory.decodeFile(
                            File(faAssignment.signature1!!).absolutePath
                        )
                        ImageHelper.bitMapToPngString(bmp)
                    } else {
                        ""
                    }

                val signature2 =
                    if ((faAssignment.signature2 != null) && (faAssignment.signature2 != "") && (File(faAssignment.signature2!!).exists())) {
                        val bmp = BitmapFactory.decodeFile(
                            File(faAssignment.signature2!!).absolutePath
                        )
                        ImageHelper.bitMapToPngString(bmp)
                    } else {
                        ""
                    }

                requestObject.put("firstSignedImageString", signature1)
                requestObject.put("secondSignedImageString", signature2)
                requestObject.put("maengel", faAssignment.mangel)

                // A missing service date just leaves dayOfService out; it does not fail the
                // request.
                if (faAssignment.dayOfService != null)
                    requestObject.put("dayOfService", formatter.format(faAssignment.dayOfService!!))
                requestObject.put("contactName", faAssignment.contact_name)
            }
            requestObject.put("state", 1)
            requestObject.put("duration", faAssignment.duration)

            val faQuestions = JSONArray()
            // Every question is sent, hidden or not, with both visibility flags. Commentary and
            // globalSignature default to "" and are replaced only for questions visible by
            // dependency, and only those get an answers array.
            faAssignment.faChecklist!!.faQuestions.forEach {
                val faQuestion = JSONObject()
                faQuestion.put("uniqueId", it.questionID)
                faQuestion.put("type", it.type)
                faQuestion.put("sortnumber", it.sortNumber)
                faQuestion.put("commentary", "")
                faQuestion.put("isVisible", it.isVisible)
                faQuestion.put("isVisibleForDependency", it.isVisibleForDependency)
                faQuestion.put("globalSignature", "")

                if (it.isVisibleForDependency) {
                    faQuestion.put("commentary", it.commentary)

                    // The path is checked for emptiness before the file lookup; a missing file
                    // keeps the "" default.
                    if (configurationModules.enabledModules.globalSignatures && it.globalSignature.isNotEmpty()) {
                        val file = File(it.globalSignature)
                        if (file.exists()) {
                            val bmp = BitmapFactory.decodeFile(file.absolutePath)
                            faQuestion.put("globalSignature", ImageHelper.bitMapToJPGString(bmp))
                        }
                    }

                    val faAnswers = JSONArray()
                    it.faAnswers.forEach {ans ->
                        val faAnswer = JSONObject()
                        // Each answer is keyed by the server answer ID that
                        // createCollaborativeAssignment copied. Unlike
                        // prepareAssignmentForBackend, a missing end date is sent as "" and not
                        // dropped.
                        faAnswer.put("uniqueId", ans.answerId)
                        faAnswer.put("answer", ans.answer)
                        faAnswer.put("revisor_username", ans.revisor?.username ?: "")
                        faAnswer.put("revisor_enddate", ans.revisorEndDate?.convertToString("dd.MM.yyyy") ?: "")

                        faAnswers.put(faAnswer)
                    }

                    faQuestion.put("answers", faAnswers)
                }

                faQuestions.put(faQuestion)
            }
            requestObject.put("questions", faQuestions)

            return requestObject
        } catch (e: Exception) {
            // Logged under the method name; the caller receives null.
            DebugHelper.writeExceptionError("checkInAssignment", "", e.toString())
            e.printStackTrace()
            return null
        }
    }

    // Returns the corresponding error message for a collaborative assignment error code (errors ranging from 231 - 238)
    fun getCollaborativeErrorMessageFor(ctx: Context, statusCode: Int, auditor: String = ""): String {
        return when (statusCode) {
            231, 232, 233, 234 -> ctx.getString(R.string.collaborative_alertBody_not_found)
            235 -> ctx.getString(R.string.collaborative_alertBody_finished, auditor)
            236 -> ctx.getString(R.string.collaborative_alertBody_in_process, auditor)
            237 -> ctx.getString(R.string.collaborative_alertBody_hold_by_webapp)
            238 -> ctx.getString(R.string.collaborative_alertBody_muss_checkout)
            else -> ctx.getString(R.string.collaborative_alertBody_unknown, statusCode)
        }
    }
}
