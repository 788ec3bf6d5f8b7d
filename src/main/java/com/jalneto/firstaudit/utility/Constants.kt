/*
 * Collects app-wide flags, the tag names used for network values and shared preferences, the
 * activity alias names, and the server endpoint paths. Every endpoint is built by joining a suffix
 * onto the private BASE_URI, so changing that prefix moves them all.
 */
package com.jalneto.firstaudit.utility

object Constants {
    /*  Application flags */
    const val DEBUG_MODE = true

    /* Network Tags */
    const val BACKEND_URI = "URL"
    const val ACCESS_TOKEN = "keyAuthToken"

    /* Shared Preferences Tags */
    const val APP_CONFIGURATION = "keyAppConfiguration"
    const val USER_NAME = "KeyUserName"
    const val USER_PASSWORD = "KeyUserPassword"
    const val USER_LOGIN_DATA = "KEYJsonString"


    /** For Dynamic Alias **/
    val APP_ACTIVITY_ALIAS = listOf("Firstaudit", "Origo", "Mcr")

    /*Network Request End Points*/
    private const val BASE_URI = "/web/v2/appconnect"
    /**
     * String templates and + give the same constant result here. For example, this one is
     * "/web/v2/appconnect/getprofile", a path with no host.
     */
    const val GET_PROFILE_URI = "$BASE_URI/getprofile"
    const val LOGIN_URI = BASE_URI + "/login"
    const val GET_IS_UPLOAD_IMAGE = BASE_URI + "/haveuploadimage"
    const val PARSE_URI = BASE_URI + "/parse"
    const val PARSE_URI_UPLOAD_IMAGE = BASE_URI + "/parseToAuditor"
    /**
     * This path and the others that end in a slash keep that trailing separator, for example
     * "/web/v2/appconnect/configuration/".
     */
    const val GET_CONFIGURATION_URI = BASE_URI + "/configuration/"
    const val LIVE_STATUS_URI = BASE_URI + "/stations/"
    const val CHECKOUT_STATUS_URI = BASE_URI + "/checkout/"
    const val UPLOAD_COMPLETED = BASE_URI + "/uploadCompleted"
    const val UPLOAD_IMAGE_URI = BASE_URI + "/imagetoquestion"

    /*** Collaborative Audit Process end points ***/
    const val COLLABORATIVE_FETCH_STATION_URI = "$BASE_URI/getStations/"
    const val COLLABORATIVE_FINISH_ASSIGNMENT_URI = "$BASE_URI/setIsFinish/"
    const val COLLABORATIVE_CHECK_IN_ASSIGNMENT_URI = "$BASE_URI/checkInAssignment/"
    const val COLLABORATIVE_CHECK_IN_ASSIGNMENT_COMPLETED_URI = "$BASE_URI/checkInAssignmentCompleted/"
    const val COLLABORATIVE_FETCH_ASSIGNMENT_ID_URI = "$BASE_URI/checkOutAssignmentFor/"
    const val COLLABORATIVE_CHECK_OUT_ASSIGNMENT_COMPLETED_URI = "$BASE_URI/checkOutCompleted/"
    const val COLLABORATIVE_FETCH_ASSIGNMENT_URI = "$BASE_URI/checkOutFor/"

    /*** Station Audit Process Flags ***/
    const val SEND_MULTIPLE_ASSIGNMENT = false
}
