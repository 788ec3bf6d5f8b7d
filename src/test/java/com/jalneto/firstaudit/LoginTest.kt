/*
 * Drives the login screen against the local backend and checks what each outcome leaves behind:
 * the stored token, the user name and Realm user, the alert messages, offline login from a cached
 * profile, the browser links, the launcher alias and the way back to login on an expired token.
 * Most tests fill in the form and press the button through submit. They then read the newest
 * showing dialog through dialog and message, answer it with answer, and run the main looper
 * through waitFor between steps. cutting puts a proxy in front of the backend that breaks off
 * chosen replies; each proxy it starts is kept in servers and stopped after the test.
 */
package com.jalneto.firstaudit

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import androidx.preference.PreferenceManager
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.dpModel.MapperExtensions
import com.jalneto.firstaudit.ui.activities.CollaborativeStationsActivity
import com.jalneto.firstaudit.ui.activities.DashboardActivity
import com.jalneto.firstaudit.ui.activities.LoginActivity
import com.vicpin.krealmextensions.queryFirst
import kotlinx.android.synthetic.main.activity_login.buttonLogin
import kotlinx.android.synthetic.main.activity_login.checkBoxTerms
import kotlinx.android.synthetic.main.activity_login.deficiencyManagementTextView
import kotlinx.android.synthetic.main.activity_login.editTxtPassword
import kotlinx.android.synthetic.main.activity_login.editTxtUserName
import kotlinx.android.synthetic.main.activity_login.txtLinkTerms
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL

class LoginTest : JobTest() {
    private val servers = mutableListOf<HttpServer>()

    @After
    fun stopServers() = servers.forEach { it.stop(0) }

    @Test
    fun loginOnlineStoresTokenProfileAndUser() {
        login()
        // Only checked to be non-empty, since the token's value comes from the backend.
        assertTrue((sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String).isNotEmpty())
        assertEquals("auditor1", sharedPrefs.getValue(sharedPrefs.keyUserName, ""))
        val user = FAUser().queryFirst { equalTo("username", "auditor1") }
        assertEquals("auditor1", user!!.username)
    }

    @Test
    fun wrongPasswordAndInvalidInputShowTheirMessages() {
        val login = submit("auditor1", "wrong")
        // A wrong password first brings up a dialog with a negative button, and the
        // invalid-credentials message shows only after that dialog is declined, so this wait comes
        // first.
        waitFor { dialog()?.getButton(AlertDialog.BUTTON_NEGATIVE) != null }
        answer(AlertDialog.BUTTON_NEGATIVE)
        waitFor { message() == app.getString(R.string.invalidLoginCredentialsMessage) }
        // Reuses the same login screen and reads the message right after the click, without
        // waitFor, so each of these messages must be up as soon as the click returns, with no
        // backend reply involved.
        val rejects = { user: String, password: String, terms: Boolean, text: Int ->
            submit(user, password, terms, login)
            assertEquals(app.getString(text), message())
        }
        rejects("", "x", true, R.string.login_alertBody_validateUserInput)
        // A user name with a dot, as in anna.a, draws the special-characters message rather than a
        // login attempt.
        rejects("anna.a", "x", true, R.string.login_alertBody_specialcharacters)
        rejects("auditor1", "first2024", false, R.string.errorCheckbox)
        // getValue returns the default true only when nothing is stored, so this shows the
        // unchecked box was written as false.
        assertEquals(false, sharedPrefs.getValue(sharedPrefs.keyTerms, true))
        // the backend refuses the profile of an account whose licence is not valid
        submit("auditor3", "third2024", login = login)
        // startsWith, because the shown message goes on past the licence-error text.
        waitFor { message()?.startsWith(app.getString(R.string.login_alertBody_LicenceError)) == true }
        // With the licence refused, no Realm user is created, the stored user name stays empty and
        // the screen starts no dashboard.
        assertNull(FAUser().queryFirst { equalTo("username", "auditor3") })
        assertEquals("", sharedPrefs.getValue(sharedPrefs.keyUserName, ""))
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun offlineLoginUsesTheCachedProfile() {
        shadowOf(login()).nextStartedActivity
        // a closed port: the app takes a refused connection for a wrong backend address
        val closed = ServerSocket(0).use { it.localPort }
        // From here on, the app's requests go to that closed port.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.connection), "http://127.0.0.1:$closed").commit()
        submit("auditor1", "first2024")
        waitFor { dialog()?.getButton(AlertDialog.BUTTON_NEGATIVE) != null }
        answer(AlertDialog.BUTTON_NEGATIVE)
        waitFor { message() == app.getString(R.string.backendUrlNotValid) }
        // With the default network marked inactive, the next submits are checked against the
        // profile cached by the first login.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        // A wrong password against the cached profile gives the no-connection message at once,
        // without waiting.
        submit("auditor1", "second2024")
        assertEquals(app.getString(R.string.assignmentDetail_alertBody_noConnection), message())
        // An upper-case user name still logs in offline, so the cached profile is matched without
        // regard to case.
        val offline = submit("AUDITOR1", "first2024")
        waitFor { shadowOf(offline).peekNextStartedActivity()?.component?.className == DashboardActivity::class.java.name }
    }

    @Test
    fun connectionBrokenOffWithoutMessageOffersOfflineLoginOrItsNotice() {
        // the reply to the login breaks off: no cached profile, so the login failure shows
        val cut = cutting("/login")
        // Every request now goes through the proxy, which breaks off any path containing /login.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.connection), cut).commit()
        val login = submit("auditor1", "first2024")
        waitFor { dialog()?.getButton(AlertDialog.BUTTON_NEGATIVE) != null }
        answer(AlertDialog.BUTTON_NEGATIVE)
        waitFor { message() == app.getString(R.string.login_alertBody_connectionFailed) }
        // The loading overlay must be gone by the time the failure is shown.
        assertNull(login.findViewById<View>(R.id.defaultLoadingScreen))
        // the reply to the configuration breaks off after the profile came: the profile is used
        val config = cutting("/configuration")
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.connection), config).commit()
        val again = submit("auditor1", "first2024")
        waitFor { shadowOf(again).peekNextStartedActivity()?.component?.className == DashboardActivity::class.java.name }
    }

    /** A server before the backend that breaks off its reply to paths holding [cut] after the first bytes, as a dropped connection does. */
    private fun cutting(cut: String): String {
        // Port 0 lets the system pick a free port, and the context on / receives every path.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { x ->
            val body = x.requestBody.readAllBytes()
            if (cut in x.requestURI.path) {
                // A length of 0 makes HttpServer send a chunked reply. The client starts reading a
                // body that holds only the partial JSON {" before the thrown IOException ends the
                // exchange.
                x.sendResponseHeaders(200, 0)
                x.responseBody.apply { write("{\"".toByteArray()); flush() }
                throw IOException("connection dropped")
            }
            // Any other request is forwarded to the backend with the same path and query, method,
            // headers and body.
            val c = URL("http://127.0.0.1:${backend.port()}${x.requestURI}").openConnection() as HttpURLConnection
            c.requestMethod = x.requestMethod
            // Only the first value of each header is passed on.
            x.requestHeaders.forEach { (k, v) -> c.setRequestProperty(k, v[0]) }
            if (body.isNotEmpty()) c.apply { doOutput = true }.outputStream.use { it.write(body) }
            // HttpURLConnection throws from inputStream on error codes, so replies of 400 and up
            // are read from errorStream instead.
            val reply = (if (c.responseCode < 400) c.inputStream else c.errorStream).use { it.readBytes() }
            x.responseHeaders.set("Content-Type", c.contentType)
            // A length of -1 tells HttpServer there is no body; otherwise the exact byte count is
            // declared.
            x.sendResponseHeaders(c.responseCode, if (reply.isEmpty()) -1 else reply.size.toLong())
            x.responseBody.use { it.write(reply) }
        }
        server.start()
        servers += server
        return "http://127.0.0.1:${server.address.port}"
    }

    @Test
    fun termsAndDeficiencyLinksOpenTheBrowser() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:${backend.port()}/web/login"))
        // Registers a browser for exactly this URL so the intent resolves. The deficiency link is
        // then expected to open /web/login on the configured backend address.
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        login.deficiencyManagementTextView.performClick()
        assertEquals(web.data, shadowOf(login).nextStartedActivity.data)
        // The terms text must hold exactly one URLSpan, since single() fails otherwise; clicking
        // it opens termsWebPage.
        val terms = login.txtLinkTerms
        (terms.text as Spanned).getSpans(0, terms.text.length, URLSpan::class.java).single().onClick(terms)
        assertEquals(app.getString(R.string.termsWebPage), shadowOf(login).nextStartedActivity.dataString)
        // A connection setting with spaces is no usable address, so the link shows
        // backendUrlNotValid and starts nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.connection), "127 0 0 1").commit()
        login.deficiencyManagementTextView.performClick()
        assertEquals(app.getString(R.string.backendUrlNotValid), message())
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun configuredAliasBecomesTheLauncherEntry() {
        login()
        val configuration = sharedPrefs.getValue(sharedPrefs.keyAppConfiguration, "") as String
        // The stored configuration has an empty app_alias. Setting it to origo makes the next
        // login screen ask to switch the launcher entry, and the name is capitalised to Origo both
        // in the message and in the alias component's name.
        MapperExtensions.setConfigurationData(configuration.replace("\"app_alias\":\"\"", "\"app_alias\":\"origo\""))
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertEquals(app.getString(R.string.changeAppAliasMessage, "Origo"), message())
        answer(AlertDialog.BUTTON_POSITIVE)
        // Reads the enabled state of the activity alias named after the package plus the given
        // alias.
        val state = { alias: String -> app.packageManager.getComponentEnabledSetting(ComponentName(app, "${app.packageName}.$alias")) }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("Origo"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("Firstaudit"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("Mcr"))
    }

    @Test
    fun expiredTokenLeadsBackToLogin() {
        shadowOf(login()).nextStartedActivity
        // A token the backend will not accept, so the stations screen's request comes back
        // unauthorized.
        sharedPrefs.putValue(sharedPrefs.keyAuthToken, "expired")
        val stations = Robolectric.buildActivity(CollaborativeStationsActivity::class.java,
            Intent(app, CollaborativeStationsActivity::class.java).putExtra("tourId", 20)).setup().get()
        waitFor { message() == app.getString(R.string.unAuthorizedMessage) }
        answer(AlertDialog.BUTTON_POSITIVE)
        // getValue returns the default gone only when the key is absent, so confirming the dialog
        // removed the token.
        assertEquals("gone", sharedPrefs.getValue(sharedPrefs.keyAuthToken, "gone"))
        val next = shadowOf(stations).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // Both flags must be set: masking with the pair and comparing the result to the pair fails
        // if either one is missing.
        assertTrue(next.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    /**
     * Fills in and submits the login form. terms defaults to checked, and a fresh login screen is
     * built unless one is passed in; the screen is returned so the caller can read what it
     * started.
     */
    private fun submit(user: String, password: String, terms: Boolean = true,
                       login: LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()): LoginActivity {
        login.editTxtUserName.setText(user)
        login.editTxtPassword.setText(password)
        login.checkBoxTerms.isChecked = terms
        login.buttonLogin.performClick()
        return login
    }

    /**
     * Only a dialog that is still showing counts, so a dismissed one reads as null.
     */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /**
     * Null when no dialog is showing or when it has no message.
     */
    private fun message() = dialog()?.let { shadowOf(it).message?.toString() }

    private fun answer(button: Int) {
        dialog()!!.getButton(button).performClick()
        // Runs what the click posted to the main looper before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
