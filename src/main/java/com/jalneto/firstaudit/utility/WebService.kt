/*
 * Wraps each server call the app makes in a Volley request and turns failed calls into user-facing
 * dialogs. Each public call writes a banner line to the debug file and builds a request object
 * that gets this object, the caller's callback and a matching pair of success and error listeners.
 * It then sets a 60-second timeout and adds the request to the shared queue reached through
 * App.newInstance. Results arrive later through the callback interfaces declared at the top, so no
 * call returns a value. exceptionHandling records a VolleyError with writeVolleyErrorToDebugFile
 * and then shows a dialog chosen by HTTP status code.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
import com.android.volley.Request
import com.android.volley.VolleyError
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.CheckOutStatus
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.DebugHelper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.Calendar

/**
 * As a Kotlin object there is one shared instance, and it has no fields. The only state its
 * methods touch is the debug file and the request queue owned by App.
 */
object WebService {

    /**
     * exceptionHandling passes this down to the alert callback objects built in the handle*
     * methods; nothing in this object calls handelFinish itself.
     */
    interface HandelErrorCallBack {
        fun handelFinish()
    }

    interface AccessTokenCallBack {
        fun fetchSuccess(dataString: String)
        fun fetchFailed(volleyError: VolleyError)

        /**
         * A third failure path with no error argument; implementers must provide it even though no
         * method here calls it directly.
         */
        fun fetchFailedURLProblem()
    }

    interface DataCallBack {
        fun fetchSuccess(dataString: String)
        fun fetchFailed(volleyError: VolleyError)

        /**
         * Same argument-free failure path as in AccessTokenCallBack, so a class can share one
         * handler for both.
         */
        fun fetchFailedURLProblem()
    }

    interface ConfigurationCallBack {
        fun fetchSuccess(dataString: String)
        fun fetchFailed(volleyError: VolleyError)
    }

    interface PDFCallBack {
        fun fetchSuccess(dataString: String)
        /**
         * Unlike the other failure methods, the error here is nullable, so implementers must
         * handle a null VolleyError.
         */
        fun fetchFailed(errorString: VolleyError?)
    }

    interface SendChecklistCallBack {
        /**
         * The id is the one given to sendChecklist (default "-1"), handed back so a single
         * callback can tell which submission finished.
         */
        fun fetchSuccess(dataString: String, id: String)
        fun fetchFailed(volleyError: VolleyError, id: String)
    }

    interface FetchLiveStatusCallBack {
        fun fetchStatusSuccess(dataString: String)
        fun fetchStatusFailed(volleyError: VolleyError)
    }

    /**
     * Success receives an already built CheckOutStatus, and failure receives a String rather than
     * a VolleyError.
     */
    interface CheckAllowedToCheckoutStationCallBack {
        fun fetchSuccess(checkOutStatus: CheckOutStatus)
        fun fetchFailed(volleyError: String)
    }

    interface UploadImageCallBack {
        /**
         * The id mirrors the one given to uploadImage, as in SendChecklistCallBack.
         */
        fun uploadSuccess(dataString: String, id: String)
        fun uploadFailed(volleyError: String, id: String)
    }

    interface ForceCheckoutStationCallBack {
        /**
         * The Forced suffix keeps these signatures distinct from
         * CheckAllowedToCheckoutStationCallBack. Without it, one class implementing both
         * interfaces would have two clashing fetchSuccess(CheckOutStatus) methods.
         */
        fun fetchSuccessForced(checkOutStatus: CheckOutStatus)
        fun fetchFailedForced(volleyError: String)
    }

    interface UploadingIsCompleted {
        fun uploadCompleteSuccess(dataString: String)
        fun uploadCompleteFailed(volleyError: VolleyError)
    }

    interface IsUploadImage {
        /**
         * Has only a success method carrying a Boolean; there is no separate failure method to
         * implement.
         */
        fun isUploadImageSuccess(haveUploadImage: Boolean)
    }

    interface CollaborativeCallback {
        fun onSuccess(dataString: String)
        fun onFailed(volleyError: VolleyError)
    }

    /**
     * Posts the given params to serverLink and reports the raw response string through
     * AccessTokenCallBack.
     */
    fun fetchAccessToken(context: Context, serverLink: String, params: MutableMap<String, String>, callBack: AccessTokenCallBack) {
        debugFile.appendText("******************* ${Calendar.getInstance().time} fetchAccessToken *******************\n")
        Log.d("webservice", "${Calendar.getInstance().time} fetchAccessToken: serverLink: $serverLink")

        // serverLink is passed twice: once among the request's own arguments and once as the
        // Volley URL after the HTTP method.
        val fetchRequest = FetchAccessTokenRequest(this,
                params,
                serverLink,
                callBack,
                context,
                Request.Method.POST,
                serverLink,
                FetchAccessTokenListener(callBack),
                FetchAccessTokenErrorListener(serverLink, callBack, context))

        // The only call allowed one retry. Volley's default backoff multiplier is 1, so the
        // retry's timeout grows to 60000 + 60000 × 1 = 120000 ms. Caching is also left at the
        // request's default here, while most other calls switch it off.
        fetchRequest.retryPolicy = DefaultRetryPolicy(60000, 1, DEFAULT_BACKOFF_MULT)

        // Access the RequestQueue through your singleton class.
        App.newInstance.addToRequestQueue(fetchRequest)
    }

    /**
     * Sends the access token by POST to serverLink and hands the response string to DataCallBack.
     */
    fun fetchData(context: Context, serverLink: String, accessToken: String, callBack: DataCallBack) {
        debugFile.appendText("******************* ${Calendar.getInstance().time} fetchData *******************\n")
        Log.d("webservice", "${Calendar.getInstance().time} fetchData: serverLink: $serverLink")

        val fetchRequest = FetchDataRequest(this,
                accessToken,
                serverLink,
                callBack,
                context,
                Request.Method.POST,
                serverLink,
                FetchDataListener(callBack),
                FetchDataErrorListener(serverLink, callBack, context))

        // Zero retries, so a timeout after 60 s or any failure goes straight to
        // FetchDataErrorListener with no second attempt.
        fetchRequest.retryPolicy = DefaultRetryPolicy(60000, 0, DEFAULT_BACKOFF_MULT)

        // Access the RequestQueue through your singleton class.
        fetchRequest.setShouldCache(false)
        // Caching is off so each call reaches the server instead of reusing a stored response.
        App.newInstance.addToRequestQueue(fetchRequest)
    }

    /**
     * The only GET request in this object; every other call uses POST.
     */
    fun fetchPDF(context: Context, serverLink: String, accessToken: String, callBack: PDFCallBack) {
        debugFile.appendText("******************* ${Calendar.getInstance().time} fetchPDF *******************\n")
        Log.d("webservice", "${Calendar.getInstance().time} fetchPDF, serverLink: $serverLink")

        val pdfRequest = FetchPdfRequest(this,
                accessToken,
                serverLink,
                callBack,
                context,
                Request.Method.GET,
                serverLink,
                FetchPdfResponseListener(callBack),
                FetchPdfErrorListener(context, callBack))

        // Same single-attempt, 60-second policy as fetchData.
        pdfRequest.retryPolicy = DefaultRetryPolicy(60000, 0, DEFAULT_BACKOFF_MULT)

        // Access the RequestQueue through your singleton class.
        pdfRequest.setShouldCache(false)
        App.newInstance.addToRequestQueue(pdfRequest)
    }

    /**
     * Posts with the access token and returns the configuration response as a string through
     * ConfigurationCallBack.
     */
    fun fetchConfiguration(context: Context, serverLink: String, accessToken: String, callBack: ConfigurationCallBack) {
        debugFile.appendText("******************* ${Calendar.getInstance().time} fetchConfiguration *******************\n")
        Log.d("webservice", "${Calendar.getInstance().time} fetchConfiguration, serverLink: $serverLink")

        val configurationRequest = FetchConfigurationRequest(this,
                accessToken,
                serverLink,
                callBack,
                context,
                Request.Method.POST,
                serverLink,
                FetchConfigurationListener(callBack),
                FetchConfigurationErrorListener(serverLink, callBack, context))

        configurationRequest.retryPolicy = DefaultRetryPolicy(60000, 0, DEFAULT_BACKOFF_MULT)

        // Caching off, as in the other token-based calls.
        configurationRequest.setShouldCache(false)
        App.newInstance.addToRequestQueue(configurationRequest)
    }

    /**
     * id defaults to "-1" when the caller gives none. It goes to the request and to both
     * listeners, so each outcome reports it back.
     */
    fun sendChecklist(context: Context, serverLink: String, jsonObject: JSONObject, id: String = "-1", accessToken: String, callBack: SendChecklistCallBack) {
        debugFile.appendText("******************* ${Calendar.getInstance().time} sendChecklist *******************\n")
        Log.d("webservice", "${Calendar.getInstance().time} sendChecklist, serverLink: $serverLink, assignmentId: $id")

        val sendChecklistRequest = SendChecklistRequest(this,
                jsonObject,
                accessToken,
                serverLink,
                callBack,
                id,
                context,
                Request.Method.POST,
                serverLink,
                SendChecklistSuccessListener(callBack, id),
                SendChecklistErrorListener(context, callBack, id))

        // No retry, so a checklist times out once after 60 s rather than being sent a second time.
        sendChecklistRequest.retryPolicy = DefaultRetryPolicy(60000, 0, DEFAULT_BACKOFF_MULT)

        sendChecklistRequest.setShouldCache(false)
        // Only this call and uploadImage add their request with the "webservice" tag; the rest use
        // the untagged form of addToRequestQueue.
        App.newInstance.addToRequestQueue(sendChecklistRequest, "webservice")
    }

    /**
     * Posts with the access token. Success and failure go to fetchStatusSuccess and
     * fetchStatusFailed of FetchLiveStatusCallBack.
     */
    fun fetchLiveStatus(context: Context, serverLink: String, accessToken: String, callBack: FetchLiveStatusCallBack) {
        debugFile.appendText("******************* ${Calendar.getInstance().time} fetchLiveStatus *******************\n")
        Log.d("webservice", "${Calendar.getInstance().time} fetchData: serverLink: $serverLink")

        val fetchRequest = FetchLiveStatusRequest(this,
                accessToken,
                serverLink,
                callBack,
                context,
                Request.Method.POST,
                serverLink,
                FetchLiveStatusResponseListener(callBack),
                FetchLiveStatusErrorListener(context, callBack))

        // Single attempt with a 60-second timeout; caching is switched off below.
        fetchRequest.retryPolicy = DefaultRetryPolicy(60000, 0, DEFAULT_BACKOFF_MULT)

        fetchRequest.setShouldCache(false)
        App.newInstance.addToRequestQueue(fetchRequest)
    }

    /**
     * Posts with the access token. Its listener hands the caller a CheckOutStatus, and its error
     * listener hands over a String.
     */
    fun checkAllowedToCheckoutStation(context: Context, serverLink: String, accessToken: String, callBack: CheckAllowedToCheckoutStationCallBack) {
        debugFile.appendText("******************* ${Calendar.getInstance().time} checkAllowedToCheckoutStation *******************\n")
        Log.d("webservice", "${Calendar.getInstance().time} checkAllowedToCheckoutStation: serverLink: $serverLink")

        val checkAllowedStringRequest = CheckAllowedToCheckoutStationRequest(this,
                accessToken,
                serverLink,
                callBack,
                context,
                Request.Method.POST,
                serverLink,
                CheckAllowedToCheckoutStationListener(callBack),
                CheckAllowedToCheckoutStationErrorListener(context, callBack))

        // No retry and no caching, like the other token-based calls.
        checkAllowedStringRequest.retryPolicy = DefaultRetryPolicy(60000, 0, DEFAULT_BACKOFF_MULT)

        // Access the RequestQueue through your singleton class.
        checkAllowedStringRequest.setShouldCache(false)
        App.newInstance.addToRequestQueue(checkAllowedStringRequest)
    }

    /**
     * Same flow as checkAllowedToCheckoutStation but reported through the Forced-suffixed callback
     * methods.
     */
    fun forceCheckoutStation(context: Context, serverLink: String, accessToken: String, callBack: ForceCheckoutStationCallBack) {
        debugFile.appendText("******************* ${Calendar.getInstance().time} forceCheckoutStation *******************\n")
        Log.d("webservice", "${Calendar.getInstance().time} forceCheckoutStation: serverLink: $serverLink")

        val forceCheckoutRequest = ForceCheckoutStationRequest(this,
                accessToken,
                serverLink,
                callBack,
                context,
                Request.Method.POST,
                serverLink,
                ForceCheckoutStationResponseListener(callBack),
                ForceCheckoutStationErrorListener(context, callBack))

        // One attempt with a 60-second timeout.
        forceCheckoutRequest.retryPolicy = DefaultRetryPolicy(60000, 0, DEFAULT_BACKOFF_MULT)

        // Access the RequestQueue through your singleton class.
        forceCheckoutRequest.setShouldCache(false)
        App.newInstance.addToRequestQueue(forceCheckoutRequest)
    }

    /**
     * Takes no Context, unlike most calls here, so its request and listeners are built without
     * one. id defaults to "-1", as in sendChecklist.
     */
    fun uploadImage(serverLink: String, imageData: FileData, id: String = "-1", accessToken: String, callBack: UploadImageCallBack) {
        debugFile.appendText("******************* ${Calendar.getInstance().time} uploadImage *******************\n")
        Log.d("webservice", "${Calendar.getInstance().time} uploadImage: serverLink: $serverLink")

        // The image goes into the request object together with the token and id.
        val uploadImageMultipartRequest = UploadImageRequest(this,
                accessToken,
                imageData,
                serverLink,
                callBack,
                id,
                Request.Method.POST,
                serverLink,
                UploadImageSuccessListener(callBack, id),
                UploadImageErrorListener(callBack, id))

        // No retry, so a failed upload is not resent automatically.
        uploadImageMultipartRequest.retryPolicy = DefaultRetryPolicy(60000, 0, DEFAULT_BACKOFF_MULT)

        uploadImageMultipartRequest.setShouldCache(false)
        // Tagged "webservice", like sendChecklist.
        App.newInstance.addToRequestQueue(uploadImageMultipartRequest, "webservice")
    }

    /**
     * Posts with the access token and reports through UploadingIsCompleted.
     */
    fun setEvaluationIsCompleted(context: Context, serverLink: String, accessToken: String, callBack: UploadingIsCompleted) {
        debugFile.appendText("******************* ${Calendar.getInstance().time} setEvaluationIsCompleted *******************\n")
        Log.d("webservice", "${Calendar.getInstance().time} setEvaluationIsCompleted: serverLink: $serverLink")

        val uploadingIsCompletedRequest = SetEvaluationIsCompletedRequest(this,
                accessToken,
                serverLink,
                callBack,
                context,
                Request.Method.POST,
                serverLink,
                SetEvaluationIsCompletedSuccessListener(callBack),
                SetEvaluationIsCompletedErrorListener(context, callBack))

        // One attempt, 60-second timeout, caching switched off below.
        uploadingIsCompletedRequest.retryPolicy = DefaultRetryPolicy(60000, 0, DEFAULT_BACKOFF_MULT)

        uploadingIsCompletedRequest.setShouldCache(false)
        App.newInstance.addToRequestQueue(uploadingIsCompletedRequest)
    }

    /**
     * Unlike every other call here, it writes no Log line and sets no retry policy or caching. Its
     * request is also not given this object, so the request and its defaults come entirely from
     * Volley.
     */
    fun isUploadImage(serverLink: String, accessToken: String, callBack: IsUploadImage) {
        debugFile.appendText("******************* ${Calendar.getInstance().time} isUploadImage *******************\n")
        val isUploadImageRequest = IsUploadImageRequest(
                accessToken,
                serverLink,
                callBack,
                Request.Method.POST,
                serverLink,
                IsUploadImageResponseListener(callBack),
                IsUploadImageErrorListener(callBack))

        // Added without a tag.
        App.newInstance.addToRequestQueue(isUploadImageRequest)
    }


    /**
     * The debug banner and log name this call fetchCollaborativeStations, so search the debug file
     * for that text.
     */
    fun fetchCollaborative(context: Context, serverLink: String, accessToken: String, callBack: CollaborativeCallback) {
        debugFile.appendText("******************* ${Calendar.getInstance().time} fetchCollaborativeStations *******************\n")
        Log.d("webservice", "${Calendar.getInstance().time} fetchCollaborativeStations: serverLink: $serverLink")

        val fetchCollaborativeRequest = FetchCollaborativeRequest(this,
                accessToken,
                serverLink,
                callBack,
                context,
                Request.Method.POST,
                serverLink,
                FetchCollaborativeListener(callBack),
                FetchCollaborativeErrorListener(context, callBack))

        // Single attempt with a 60-second timeout.
        fetchCollaborativeRequest.retryPolicy = DefaultRetryPolicy(60000, 0, DEFAULT_BACKOFF_MULT)

        fetchCollaborativeRequest.setShouldCache(false)
        // Untagged, with caching turned off on the line before.
        App.newInstance.addToRequestQueue(fetchCollaborativeRequest)
    }

    /**
     * The error is always written to the debug file first, even for the status codes that get
     * their own dialog. The callback is only handed on to the dialog's button callback.
     */
    internal fun exceptionHandling(context: Context, volleyError: VolleyError, handelErrorCallBack: HandelErrorCallBack) {
        val errorMessage = writeVolleyErrorToDebugFile(volleyError)

        val alertDialog = AlertDialogUtility(context)

        // Volley leaves networkResponse null when no HTTP response arrived, such as on a timeout
        // or a lost connection.
        if (volleyError.networkResponse != null) {
            // For example, a 401 shows the unauthorized confirm dialog, while a 500 falls to the
            // else branch and shows the server-error dialog containing the logged text.
            when (volleyError.networkResponse.statusCode) {
                HttpURLConnection.HTTP_UNAUTHORIZED -> handleInvalidToken(alertDialog, handelErrorCallBack)

                HttpURLConnection.HTTP_FORBIDDEN -> handleAccessDenied(alertDialog, handelErrorCallBack)

                HttpURLConnection.HTTP_NOT_FOUND -> handleRequestNotFound(alertDialog, handelErrorCallBack)

                else -> handleServerError(alertDialog, errorMessage, handelErrorCallBack)
            }
        } else {
            // With no status code to go on, the error is treated like any unrecognized server
            // error.
            handleServerError(alertDialog, errorMessage, handelErrorCallBack)
        }
    }

    /**
     * Uses alertConfirmMessage, as handleServerError does, while the 403 and 404 handlers use
     * showMessage.
     */
    internal fun handleInvalidToken(alertDialog: AlertDialogUtility, handelErrorCallBack: HandelErrorCallBack) {
        Log.d("webservice", "${Calendar.getInstance().time}, handleInvalidToken")

        // The dialog utility is passed to InvalidTokenAlertCallBack in two argument positions,
        // followed by the caller's handelErrorCallBack.
        val invalidTokenAlertCallBack = InvalidTokenAlertCallBack(alertDialog, alertDialog, handelErrorCallBack)

        alertDialog.alertConfirmMessage(
                R.string.noticeLabel,
                R.string.unAuthorizedMessage,
                callBack = invalidTokenAlertCallBack)
    }

    /**
     * Shows the access-denied title and message through showMessage, with the callback wrapped in
     * AccessDeniedAlertCallBack.
     */
    internal fun handleAccessDenied(alertDialog: AlertDialogUtility, handelErrorCallBack: HandelErrorCallBack) {
        Log.d("webservice", "${Calendar.getInstance().time}, handleAccessDenied")

        val accessDeniedAlertCallBack = AccessDeniedAlertCallBack(alertDialog, handelErrorCallBack)

        alertDialog.showMessage(
                R.string.accessDeniedTitle,
                R.string.accessDeniedMessage,
                callBack = accessDeniedAlertCallBack)
    }

    /**
     * Private, unlike the 401 and 403 handlers, so only exceptionHandling in this object can reach
     * it.
     */
    private fun handleRequestNotFound(alertDialog: AlertDialogUtility, handelErrorCallBack: HandelErrorCallBack) {
        Log.d("webservice", "${Calendar.getInstance().time}, handleRequestNotFound")

        val requestNotFoundAlertCallBack = RequestNotFoundAlertCallBack(alertDialog, handelErrorCallBack)

        alertDialog.showMessage(
                R.string.noticeLabel,
                R.string.requestNotFoundMessage,
                callBack = requestNotFoundAlertCallBack)
    }

    /**
     * The volleyError argument here is already the formatted text from
     * writeVolleyErrorToDebugFile, not the error object.
     */
    private fun handleServerError(alertDialog: AlertDialogUtility, volleyError: String, handelErrorCallBack: HandelErrorCallBack) {
        Log.d("webservice", "${Calendar.getInstance().time}, handleServerError")

        // The error text also goes to the alert callback, alongside the dialog utility passed
        // twice.
        val serverErrorAlertCallBack = ServerErrorAlertCallBack(alertDialog, alertDialog, volleyError, handelErrorCallBack)

        // The text fills the resource's format argument, so the dialog shows the same text that
        // was written to the debug file.
        val errorMessage = alertDialog.context.getString(R.string.connectionErrorSendEmailMessage, volleyError)
        alertDialog.alertConfirmMessage(R.string.connectionError, message = errorMessage, callBack = serverErrorAlertCallBack)
    }

    /**
     * Builds a readable error summary, appends it to the debug log through DebugHelper, and
     * returns it for dialogs.
     */
    fun writeVolleyErrorToDebugFile(volleyError: VolleyError): String {
        // A null message still gives a line, so for a timeout the result can be just "error: \n".
        var errorString = "error: ${volleyError.message ?: ""}\n"
        var data = ""
        // Status and body lines are added only when an HTTP response exists.
        if (volleyError.networkResponse != null) {
            errorString += "statusCode: ${volleyError.networkResponse?.statusCode ?: ""}\n"
            if (volleyError.networkResponse?.data != null) {
                // The body bytes are decoded as UTF-8. For a 500 whose body is {} and whose
                // message is null, the result is "error: \nstatusCode: 500\ndata: {}\n".
                data = "data: ${String(volleyError.networkResponse.data, Charsets.UTF_8)}\n"
                errorString += data
            }
        }

        // The logged text is prefixed with the error's own toString output, which the returned
        // string does not include.
        DebugHelper.writeExceptionError("exceptionHandling", "", "$volleyError\n$errorString")

        // The return value is the string that handleServerError places into its dialog.
        return errorString
    }

}
