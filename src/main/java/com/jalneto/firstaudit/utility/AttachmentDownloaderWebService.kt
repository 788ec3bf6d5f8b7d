package com.jalneto.firstaudit.utility

import android.content.Context
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.FAChecklist
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.extensions.attachmentFile
import com.jalneto.firstaudit.extensions.attachmentUserFile
import com.jalneto.firstaudit.extensions.isUrlValid
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.extensions.termsChecklistFile
import com.jalneto.firstaudit.helper.DebugHelper
import com.vicpin.krealmextensions.createOrUpdate
import java.io.FileOutputStream
import java.net.HttpURLConnection

object AttachmentDownloaderWebService {

    /**
     * Shared by every call on this singleton object. Each of the three file downloaders overwrites
     * it at the start, and the 303 branch reads it later, when the error arrives. If another
     * download starts in between, that branch sees the newer call's value.
     */
    private var isUrlNotValid = false

    fun downloadAttachmentFile(context: Context,
                                attachmentUrl: String,
                                assignmentId: String,
                                question: FAQuestion,
                                accessToken: String,
                                callBack: AttachmentDownloaderCallBack
    ) {
        // The changed URL is used only for the request. The file name and the log text still come
        // from the attachmentUrl as given.
        var requestUrl = attachmentUrl
        isUrlNotValid = !attachmentUrl.isUrlValid()
        if (isUrlNotValid) {
            requestUrl = "https://$attachmentUrl"
        }
        val inputStreamVolleyRequest = InputStreamVolleyRequest(Request.Method.GET, requestUrl,
                Response.Listener<ByteArray> { response ->
                    var success = false
                    // Everything after the last '/' becomes the file name, so
                    // "host/docs/report.pdf" gives "report.pdf". A URL with no '/' is used whole.
                    // After a redirect the name comes from the Location value instead.
                    val fileName = attachmentUrl.substringAfterLast("/")
                    val file = attachmentFile(assignmentId, fileName)
                    try {
                        if (response != null) {
                            Log.d("downloadFile", "success")
                            // use closes the stream even when write throws. Any exception is
                            // caught below and leaves success false.
                            FileOutputStream(file).use { it.write(response) }
                            success = true
                        } else {
                            Log.d("downloadFile", "attachment File is null: attachmentUrl,$attachmentUrl")
                        }
                    } catch (e: Exception) {
                        Log.d("downloadFile", "UNABLE TO Save Attachment FILE: attachmentUrl, $attachmentUrl,error: $e")
                    }
                    if (success) {
                        // The path is saved to the question and stored before fetchSuccess, so the
                        // caller already sees the updated record.
                        question.infoBox = file.absolutePath
                        question.createOrUpdate()
                        callBack.fetchSuccess(file.absolutePath)
                    } else {
                        callBack.fetchFailed("UNABLE TO Save Attachment FILE: attachmentUrl, $attachmentUrl")
                    }
                },
                Response.ErrorListener { error ->
                    Log.d("downloadFile", "Error UNABLE TO DOWNLOAD FILE: attachmentUrl, $attachmentUrl, $error")
                    // networkResponse is null when no HTTP reply arrived, for example on a timeout
                    // or with no connection. That case falls to the run block.
                    error.networkResponse?.let {
                        when (it.statusCode) {
                            HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP -> downloadAttachmentFile(context, it.headers?.get("Location") ?: "https://$attachmentUrl", assignmentId, question, accessToken, callBack)
                            HttpURLConnection.HTTP_SEE_OTHER -> {
                                if (isUrlNotValid) {
                                    Log.d("downloadFile", exceptionHandling(error))
                                    // The caller gets the raw Volley message, not the text from
                                    // exceptionHandling, and gets "" when that message is null.
                                    callBack.fetchFailed(error.message ?: "")
                                } else {
                                    downloadAttachmentFile(context, it.headers?.get("Location") ?: "https://$attachmentUrl", assignmentId, question, accessToken, callBack)
                                }
                            }
                            else -> {
                                Log.d("downloadFile", exceptionHandling(error))
                                callBack.fetchFailed(error.message ?: "")
                            }
                        }
                    } ?: run {
                        Log.d("downloadFile", exceptionHandling(error))
                        callBack.fetchFailed(error.message ?: "")
                    }
                }, null, accessToken)
        // Every call goes through the app's one request queue, like the other requests.
        // Each attempt waits 60000 ms (one minute). With Volley's default of one retry and a
        // backoff multiplier of 1, the retry's timeout doubles to 120000 ms.
        inputStreamVolleyRequest.retryPolicy = DefaultRetryPolicy(1000 * 60, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Turning the cache off means every call goes to the network instead of Volley's response
        // cache.
        inputStreamVolleyRequest.setShouldCache(false)
        App.newInstance.addToRequestQueue(inputStreamVolleyRequest)
    }


    /**
     * Works like downloadAttachmentFile, but saves the file under the user's folder from
     * attachmentUserFile and updates no model. Every callback passes forUserFile = true, so a
     * handler shared with the attachment download can tell the two apart.
     */
    fun downloadAttachmentFileOfUser(context: Context,
                               attachmentUrl: String,
                               userID: String,
                               accessToken: String,
                               callBack: AttachmentDownloaderCallBack
    ) {
        var requestUrl = attachmentUrl
        isUrlNotValid = !attachmentUrl.isUrlValid()
        if (isUrlNotValid) {
            requestUrl = "https://$attachmentUrl"
        }
        val inputStreamVolleyRequest = InputStreamVolleyRequest(Request.Method.GET, requestUrl,
                Response.Listener<ByteArray> { response ->
                    var success = false
                    val fileName = attachmentUrl.substringAfterLast("/")
                    // The folder comes from userID, and the name comes from the last path segment,
                    // as in the attachment download.
                    val file = attachmentUserFile(userID, fileName)
                    try {
                        if (response != null) {
                            Log.d("downloadFile", "success")
                            FileOutputStream(file).use { it.write(response) }
                            success = true
                        } else {
                            Log.d("downloadFile", "attachment File is null: attachmentUrl, $attachmentUrl")
                        }
                    } catch (e: Exception) {
                        Log.d("downloadFile", "UNABLE TO Save Attachment FILE: attachmentUrl, $attachmentUrl, $e")
                    }
                    if (success) {
                        // The only record of the saved path is the value handed to the callback.
                        callBack.fetchSuccess(file.absolutePath, true)
                    } else {
                        callBack.fetchFailed("UNABLE TO Save Attachment FILE: attachmentUrl, $attachmentUrl,", true)
                    }
                },
                Response.ErrorListener { error ->
                    Log.d("downloadFile", "Error UNABLE TO DOWNLOAD FILE: attachmentUrl, $attachmentUrl, $error")
                    error.networkResponse?.let {
                        when (it.statusCode) {
                            HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP -> downloadAttachmentFileOfUser(context, it.headers?.get("Location") ?: "https://$attachmentUrl", userID, accessToken, callBack)
                            HttpURLConnection.HTTP_SEE_OTHER -> {
                                // Same 303 rule as above: follow only when the original URL passed
                                // isUrlValid.
                                if (isUrlNotValid) {
                                    Log.d("downloadFile", exceptionHandling(error))
                                    callBack.fetchFailed(error.message ?: "", true)
                                } else {
                                    downloadAttachmentFileOfUser(context, it.headers?.get("Location") ?: "https://$attachmentUrl", userID, accessToken, callBack)
                                }
                            }
                            else -> {
                                Log.d("downloadFile", exceptionHandling(error))
                                callBack.fetchFailed(error.message ?: "", true)
                            }
                        }
                    } ?: run {
                        Log.d("downloadFile", exceptionHandling(error))
                        callBack.fetchFailed(error.message ?: "", true)
                    }
                }, null, accessToken)
        inputStreamVolleyRequest.retryPolicy = DefaultRetryPolicy(1000 * 60, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        inputStreamVolleyRequest.setShouldCache(false)
        App.newInstance.addToRequestQueue(inputStreamVolleyRequest)
    }

    /**
     * Works like downloadAttachmentFile, but the file location depends only on the name from
     * termsUrl, not on an assignment. The saved path goes into faChecklist.termsPath. Two
     * different URLs that end in the same segment map to the same file.
     */
    fun downloadTermsChecklistFile(context: Context,
                             termsUrl: String,
                             faChecklist: FAChecklist,
                             accessToken: String,
                             callBack: AttachmentDownloaderCallBack
    ) {
        var requestUrl = termsUrl
        isUrlNotValid = !termsUrl.isUrlValid()
        if (isUrlNotValid) {
            requestUrl = "https://$termsUrl"
        }
        val inputStreamVolleyRequest = InputStreamVolleyRequest(Request.Method.GET, requestUrl,
                Response.Listener<ByteArray> { response ->
                    var success = false
                    val fileName = termsUrl.substringAfterLast("/")
                    // termsChecklistFile gets only the file name, so a later download with the
                    // same last segment writes to the same file.
                    val file = termsChecklistFile(fileName)
                    try {
                        if (response != null) {
                            Log.d("downloadFile", "success")
                            FileOutputStream(file).use { it.write(response) }
                            success = true
                        } else {
                            Log.d("downloadFile", "attachment File is null: termsUrl, $termsUrl")
                        }
                    } catch (e: Exception) {
                        Log.d("downloadFile", "UNABLE TO Save Attachment FILE: termsUrl, $termsUrl, $e")
                    }
                    if (success) {
                        // Stored before fetchSuccess, so the checklist record already holds
                        // termsPath when the callback runs.
                        faChecklist.termsPath = file.absolutePath
                        faChecklist.createOrUpdate()
                        callBack.fetchSuccess(file.absolutePath)
                    } else {
                        callBack.fetchFailed("UNABLE TO Save Attachment FILE: termsUrl, $termsUrl")
                    }
                },
                Response.ErrorListener { error ->
                    Log.d("downloadFile", "Error UNABLE TO DOWNLOAD FILE: termsUrl, $termsUrl, $error")
                    error.networkResponse?.let {
                        when (it.statusCode) {
                            HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP -> downloadTermsChecklistFile(context, it.headers?.get("Location") ?: "https://$termsUrl", faChecklist, accessToken, callBack)
                            HttpURLConnection.HTTP_SEE_OTHER -> {
                                if (isUrlNotValid) {
                                    Log.d("downloadFile", exceptionHandling(error))
                                    // The explicit false is the same as the interface default.
                                    callBack.fetchFailed(error.message ?: "", false)
                                } else {
                                    downloadTermsChecklistFile(context, it.headers?.get("Location") ?: "https://$termsUrl", faChecklist, accessToken, callBack)
                                }
                            }
                            else -> {
                                Log.d("downloadFile", exceptionHandling(error))
                                callBack.fetchFailed(error.message ?: "", false)
                            }
                        }
                    } ?: run {
                        Log.d("downloadFile", exceptionHandling(error))
                        callBack.fetchFailed(error.message ?: "", false)
                    }
                }, null, accessToken)
        inputStreamVolleyRequest.retryPolicy = DefaultRetryPolicy(1000 * 60, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        inputStreamVolleyRequest.setShouldCache(false)
        App.newInstance.addToRequestQueue(inputStreamVolleyRequest)
    }

    fun collaborativeDownloadImage(context: Context,
                                   imageUrl: String,
                                   accessToken: String,
                                   callBack: CollaborativeDownloaderCallBack
    ) {
        val inputStreamVolleyRequest = InputStreamVolleyRequest(Request.Method.GET, imageUrl,
                Response.Listener<ByteArray> { response ->
                    callBack.fetchSuccess(response)
                },
                Response.ErrorListener { error ->
                    Log.d("downloadFile", "Error UNABLE TO DOWNLOAD FILE: termsUrl, $imageUrl, $error")
                    callBack.fetchFailed(error.message ?: "")
                }, null, accessToken)

        // Same timeout and retry settings as the file downloads.
        inputStreamVolleyRequest.retryPolicy = DefaultRetryPolicy(1000 * 60, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        inputStreamVolleyRequest.setShouldCache(false)
        App.newInstance.addToRequestQueue(inputStreamVolleyRequest)
    }

    /**
     * Turns an error into a message for the log. Known status codes map to string resources, with
     * an English fallback when App.instance is null. Other codes, and errors with no
     * networkResponse, use volleyError.toString(). Both branches assign a value, so the result is
     * never null even though the type allows it. The debug file is written only when an HTTP reply
     * exists.
     */
    internal fun exceptionHandling(volleyError: VolleyError): String? {
        var errorMessage: String? = null

        volleyError.networkResponse?.let {
            writeVolleyErrorToDebugFile(volleyError)
            // For example, a 403 gives the accessDeniedMessage resource, and a 500 gives
            // commonErrorMessage.
            when (volleyError.networkResponse.statusCode) {
                HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                    errorMessage = App.instance?.string(R.string.commonErrorMessage) ?: "An error occurred!"
                }
                HttpURLConnection.HTTP_FORBIDDEN -> {
                    errorMessage = App.instance?.string(R.string.accessDeniedMessage) ?: "You need the permission to perform this action"
                }
                HttpURLConnection.HTTP_NOT_FOUND -> {
                    errorMessage = App.instance?.string(R.string.requestNotFoundMessage) ?: "The request URL was not found on the server"
                }
                HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    errorMessage = App.instance?.string(R.string.unAuthorizedMessage) ?: "The token is invalid or expired"
                }
                else -> {
                    // Any status not listed, such as 400 or 3xx, falls back to the full error
                    // text.
                    errorMessage = volleyError.toString()
                }
            }
        } ?: run {
            errorMessage = volleyError.toString()
        }

        return errorMessage
    }

    /**
     * Builds the text in the form "error: <message>\nstatusCode: <code>\ndata: <body>\n". The body
     * is decoded with Kotlin's String(ByteArray), which uses UTF-8. The status and data lines are
     * added only when an HTTP reply exists.
     */
    private fun writeVolleyErrorToDebugFile(volleyError: VolleyError): String {
        var output = "error: ${volleyError.message ?: ""}\n"
        if (volleyError.networkResponse != null) {
            output += "statusCode: " + (volleyError.networkResponse?.statusCode ?: "") + "\n"
            volleyError.networkResponse?.data?.let {
                output += "data: ${String(it)}\n"
            }
        }
        // The second argument is passed as an empty string. The file gets the error's own
        // toString() followed by the text built above.
        DebugHelper.writeExceptionError("exceptionHandling", "", "$volleyError\n$output")
        // exceptionHandling ignores this return value. It calls this function only for the file
        // write.
        return output
    }

    /**
     * Callback for the three file downloaders. forUserFile defaults to false, and only
     * downloadAttachmentFileOfUser passes true.
     */
    interface AttachmentDownloaderCallBack {
        fun fetchSuccess(attachmentPath: String, forUserFile: Boolean = false)
        fun fetchFailed(errorString: String, forUserFile: Boolean = false)
    }

    /**
     * Callback for collaborativeDownloadImage. It gets the response bytes unchanged, or the error
     * message ("" when it is null).
     */
    interface CollaborativeDownloaderCallBack {
        fun fetchSuccess(data: ByteArray)
        fun fetchFailed(errorString: String)
    }

}
