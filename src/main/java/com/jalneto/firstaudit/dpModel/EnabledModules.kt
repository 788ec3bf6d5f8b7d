/*
 * Holds per-module switches that Gson fills from integer JSON fields, each tied to its key by
 * @SerializedName, and exposes them as read-only Boolean properties. The raw Ints stay private, so
 * callers only see the derived flags. Every key defaults to 0, so a key absent from the payload
 * reads as disabled.
 */
package com.jalneto.firstaudit.dpModel

import android.util.Log

import com.google.gson.annotations.SerializedName

/**
 * A flag counts as on only when its stored number is exactly 1; for example 1 gives true, while 0,
 * 2 or -1 all give false.
 */
data class EnabledModules(
    @SerializedName("Begehungsfragen") private val _begehungsFragen: Int = 0,
    @SerializedName("Kopfzeile_Einklappen") private val _kopfzeileEinklappen: Int = 0,
    @SerializedName("MultipleComments") private val _multipleComments: Int = 0,
    @SerializedName("RTF_In_Mail") private val _rTFInMail: Int = 0,
    @SerializedName("Only_Show_Question_In_PDF_For_Commentary") private val _onlyShowQuestionInPDFForCommentary: Int = 0,
    @SerializedName("Global_Signatures") private val _globalSignatures: Int = 0,
    @SerializedName("AuditorSignatureInSettings") private val _auditorSignatureInSettings: Int = 0,
    @SerializedName("EditChecklistDuration") private val _editChecklistDuration: Int = 0,
    @SerializedName("Question_Counter") private val _questionCounter: Int = 0,
    @SerializedName("multiLanguage") private val _multiLanguage: Int = 0,
    @SerializedName("show_checklist_locked_logo") private val _showChecklistLockedLogo: Int = 0,
    @SerializedName("enable_terms_for_Checklist") private val _enableTermsForChecklist: Int = 0,
    @SerializedName("enable_file_for_user") private val _enable_file_for_user: Int = 0,
    @SerializedName("Begehungsfragen_mit_QRCode") private val _begehungsfragen_mit_QRCode : Int = 0,
    @SerializedName("enable_tourdata_checkout") private val _enable_tourdata_checkout : Int = 0,
    @SerializedName("enable_hide_send_button") private val _enable_hide_send_button : Int = 0,
    @SerializedName("enable_uniqueId_tour") private val _enable_uniqueId_tour : Int = 0,
    @SerializedName("hideNotCheckedAnswer") private val _hideNotCheckedAnswer : Int = 0
) {

    // Property names differ from the JSON keys, so renaming a property is harmless, but changing a
    // @SerializedName string breaks the mapping to the payload.
    val begehungsFragen: Boolean
        get() = _begehungsFragen == 1
    val begehungsfragenMitQRCode: Boolean
        get() = _begehungsfragen_mit_QRCode == 1

    val kopfzeileEinklappen: Boolean
        get() = _kopfzeileEinklappen == 1

    val multipleComments: Boolean
        get() = _multipleComments == 1

    val rTFInMail: Boolean
        get() = _rTFInMail == 1

    val onlyShowQuestionInPDFForCommentary: Boolean
        get() = _onlyShowQuestionInPDFForCommentary == 1

    val globalSignatures: Boolean
        get() = _globalSignatures == 1

    val auditorSignatureInSettings: Boolean
        get() = _auditorSignatureInSettings == 1

    val editChecklistDuration: Boolean
        get() {
            // Unlike the other getters, this one writes the raw value to the debug log under the
            // activityAge tag on every read, so code that reads it repeatedly also logs
            // repeatedly.
            Log.d("activityAge", "edit checklist duration is: " + _editChecklistDuration)
            return _editChecklistDuration == 1
        }

    val questionCounter: Boolean
        get() = _questionCounter == 1

    val multiLanguage: Boolean
        get() = _multiLanguage == 1

    val showChecklistLockedLogo: Boolean
        get() = _showChecklistLockedLogo == 1

    val enableTermsForChecklist: Boolean
        get() = _enableTermsForChecklist == 1

    val enableFileForUser: Boolean
        get() = _enable_file_for_user == 1

    val enableTourDataCheckout: Boolean
        get() = _enable_tourdata_checkout == 1

    val enableHideSendButton: Boolean
        get() = _enable_hide_send_button == 1

    // Maps from the enable_uniqueId_tour key, so the shorter property name drops the tour part of
    // the key.
    val enableUniqueId: Boolean
        get() = _enable_uniqueId_tour == 1
    val hideNotCheckedAnswer: Boolean
        get() = _hideNotCheckedAnswer == 1
}
