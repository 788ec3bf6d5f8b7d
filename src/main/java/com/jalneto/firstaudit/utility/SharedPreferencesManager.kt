package com.jalneto.firstaudit.utility

import android.content.Context
import com.jalneto.firstaudit.extensions.Preference
import java.io.File

// Keys and values of the app's encrypted preferences, kept in the file every Preference delegate uses.
class SharedPreferencesManager(private val context: Context) {

    // The plain preferences file of earlier versions, moved into the encrypted file on start.
    val sharedPreferencesName = "firstauditPreferences"

    val keyUserName = Constants.USER_NAME
    val keyUserPassword = Constants.USER_PASSWORD
    val keyAuthToken = Constants.ACCESS_TOKEN
    val keyJsonString = Constants.USER_LOGIN_DATA
    val keyAppConfiguration = Constants.APP_CONFIGURATION
    val keyConfigurationNumber = "keyConfigurationNumber"
    val keyPdfTemplate = "keyPdfTemplate"
    val keyNotificationUser = "keyNotificationUser"
    val keyNotificationID = "keyNotificationID"
    val keyGlobalSignature = "keyGlobalSignature"
    val keyHaveUploadImage = "keyHaveUploadImage"
    val keyVersionCode = "keyVersionCode"
    val keyTerms = "keyTerms"
    val keyEmailPackageName = "keyEmailPackageName"
    val keyBackendUrl = "keyBackendUrl"

    // The type read is the type of defaultValue (String, Int, Boolean, Long or Float).
    fun getValue(key: String, defaultValue: Any): Any {
        val value by Preference(context, key, defaultValue)
        return value
    }

    fun putValue(key: String, value: Any) {
        var stored by Preference(context, key, value)
        stored = value
    }

    fun removePref(key: String) {
        Preference(context, key, "").prefs.edit().remove(key).apply()
    }

    fun migrateToEncryptedSharedPreferences(file: File) {
        val legacy = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE)
        legacy.all.forEach { (key, value) -> if (value != null) putValue(key, value) }
        legacy.edit().clear().commit()
        file.delete()
    }
}
