/*
 * Covers the settings around connecting. On first start, with no backend set, the login screen
 * asks for an account name, rejects one containing a slash, and stores the backend URL resource
 * followed by the name. Login still works through the legacy API with a password holding
 * URL-reserved characters. HTTPS login fails its TLS handshake until the local certificate is
 * chosen in settings. The debug report goes out as an attachment that is not a plain zip. The
 * settings screen must list licences, support and certificate choices. latest, settings and save
 * are shared helpers for dialogs and the preference fragment.
 */
package com.jalneto.firstaudit

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.ui.activities.LoginActivity
import com.jalneto.firstaudit.ui.activities.SettingsActivity
import kotlinx.android.synthetic.main.activity_login.buttonConnectionSetting
import kotlinx.android.synthetic.main.activity_login.buttonLogin
import kotlinx.android.synthetic.main.activity_login.checkBoxTerms
import kotlinx.android.synthetic.main.activity_login.editTxtPassword
import kotlinx.android.synthetic.main.activity_login.editTxtUserName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class SettingsTest : JobTest() {
    /**
     * A getter, so each use fetches the default shared preferences afresh.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Test
    fun firstStartAsksForTheAccountName() {
        // commit() writes at once, so LoginActivity, built next, starts with no backend set.
        prefs.edit().remove(app.getString(R.string.connection)).commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.login_alertBody_configureBackendURL), shadowOf(ask).message)
        // "acme/x" holds a slash. A new dialog must replace the first one, and nothing may be
        // stored.
        save(ask, "acme/x")
        val again = ShadowAlertDialog.getLatestAlertDialog()
        assertNotSame(ask, again)
        assertEquals(app.getString(R.string.backendNameNotValid), shadowOf(again).message)
        assertEquals("", prefs.getString(app.getString(R.string.connection), ""))
        save(again, "acme")
        // The stored value is the BackendUrl string resource with the account name appended.
        assertEquals(app.getString(R.string.BackendUrl) + "acme", prefs.getString(app.getString(R.string.connection), ""))
        login.buttonConnectionSetting.performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun apiVersionSettingOffLogsInThroughTheLegacyPath() {
        prefs.edit().putBoolean(app.getString(R.string.connectWithAPI2Key), false).commit()
        // the legacy path carries the password, which may hold characters that a URL reserves
        val users = data.resolve("users.json").toFile()
        users.writeText(users.readText().replace("\"first2024\"", "\"first 20#24?\""))
        login(password = "first 20#24?")
        // The legacy path leaves the auth token empty but stores the user name.
        assertEquals("", sharedPrefs.getValue(sharedPrefs.keyAuthToken, ""))
        assertEquals("auditor1", sharedPrefs.getValue(sharedPrefs.keyUserName, ""))
    }

    @Test
    fun httpsLoginTrustsTheChosenCertificate() {
        // Points the app at the backend's HTTPS port, while defaultCert still holds its standing
        // value.
        prefs.edit().putString(app.getString(R.string.connection), "https://127.0.0.1:${backend.httpsPort()}").commit()
        try {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            login.editTxtUserName.setText("auditor1")
            login.editTxtPassword.setText("first2024")
            login.checkBoxTerms.isChecked = true
            login.buttonLogin.performClick()
            // Waits for a showing dialog that has a negative button and presses it. The next wait
            // then requires the connection-failed message.
            waitFor { latest()?.getButton(AlertDialog.BUTTON_NEGATIVE) != null }
            latest()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            waitFor { latest()?.let { shadowOf(it).message } == app.getString(R.string.login_alertBody_connectionFailed) }
            // The debug log must name SSLHandshakeException, so the failure came from TLS and not
            // from the credentials.
            assertTrue(debugFile.readText().contains("SSLHandshakeException"))
            // Picks the entry whose value is the raw resource id of localbackendxcx. After that,
            // the shared login must succeed.
            settings().findPreference<ListPreference>("defaultCert")!!.value = R.raw.localbackendxcx.toString()
            login()
        } finally {
            // Restores the "Standard" value "-1", checked in the last test, and re-applies it, so
            // later tests do not keep the local certificate.
            prefs.edit().putString("defaultCert", "-1").commit()
            App.setDefaultCert()
        }
    }

    @Test
    fun debugReportIsMailedAsEncryptedAttachment() {
        login()
        val settings = settings()
        settings.findPreference<Preference>("preferenceDebugButton")!!.performClick()
        val send = shadowOf(settings.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/zip", send.type)
        assertEquals("helpdesk@vendor.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The attachment is served through the app's file provider authority, and the test reads
        // it back through the content resolver.
        assertEquals("${app.packageName}.my.package.name.provider", uri.authority)
        val bytes = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // Zip files begin with "PK". A size that is a whole number of 16-byte blocks, together
        // with the missing signature, tells encrypted output from a plain zip.
        assertTrue(bytes.size % 16 == 0 && bytes.size > 100 && !(bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()))
    }

    @Test
    fun settingsOfferLicencesSupportAndCertificates() {
        val settings = settings()
        // Clicks the preference with this key and returns the intent that the click started.
        val started = { key: String ->
            settings.findPreference<Preference>(key)!!.performClick()
            shadowOf(settings.requireActivity()).nextStartedActivity
        }
        assertEquals(OssLicensesMenuActivity::class.java.name, started("osslibrariesbutton").component!!.className)
        assertEquals(app.getString(R.string.newTicketURL), started("preferenceSupportButton").dataString)
        val certs = settings.findPreference<ListPreference>("defaultCert")!!
        // Entries and their values are checked in order, pairing "Standard" with -1,
        // "localbackend" with its raw resource id, and "Special" with -2.
        assertEquals(listOf("Standard", "localbackend", "Special"), certs.entries.map { it.toString() })
        assertEquals(listOf("-1", R.raw.localbackendxcx.toString(), "-2"), certs.entryValues.map { it.toString() })
    }

    /**
     * A dismissed dialog can still be the latest; takeIf turns it into null.
     */
    private fun latest(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /**
     * The preference fragment is found by its container id in SettingsActivity's layout.
     */
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        .supportFragmentManager.findFragmentById(R.id.settingsFragment) as PreferenceFragmentCompat

    /**
     * Reaches the EditText as the first child of the first child of the dialog's view. A changed
     * dialog layout makes the casts throw.
     */
    private fun save(dialog: AlertDialog, account: String) {
        ((shadowOf(dialog).view as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0).let { (it as EditText).setText(account) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idles the main looper so that work posted by the click, such as a follow-up dialog, runs
        // before the caller looks.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
