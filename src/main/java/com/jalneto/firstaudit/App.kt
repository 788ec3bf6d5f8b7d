/*
 * Application subclass that sets up process-wide state in onCreate. It publishes itself through
 * the companion, opens the preferences manager and captures the platform's default HTTPS socket
 * factory and hostname verifier. It migrates an old plain preferences file when one exists and
 * configures Realm's default database. A lazily created Volley queue carries network requests, and
 * the companion's setDefaultCert later switches HTTPS trust according to a stored preference.
 */
package com.jalneto.firstaudit

import android.app.Application
import android.content.SharedPreferences
import android.util.Log

import androidx.preference.PreferenceManager

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.jalneto.firstaudit.dpModel.MigrationHelper
import com.jalneto.firstaudit.extensions.DelegatesExt
import com.jalneto.firstaudit.extensions.isInteger
import com.jalneto.firstaudit.utility.SSLCerts
import com.jalneto.firstaudit.utility.SharedPreferencesManager

import io.realm.Realm
import io.realm.RealmConfiguration

import java.io.File

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

class App : Application() {
    private val requestQueue: RequestQueue by lazy {

        Volley.newRequestQueue(applicationContext)
    }

    override fun onCreate() {
        super.onCreate()

        instance = this
        newInstance = this

        sharedPrefs = SharedPreferencesManager(this.applicationContext)
        // These are captured before setDefaultCert can replace them, so the -1 branch there can
        // restore the platform originals.
        defaultSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

        // The path is the parent of filesDir plus /shared_prefs/<name>.xml, and migration runs
        // only when that file exists.
        val legacyPrefsPath: String =
            this.applicationContext.filesDir.parent + "/shared_prefs/" +
                    sharedPrefs!!.sharedPreferencesName + ".xml"
        val legacyPrefsFile: File = File(legacyPrefsPath)
        if (legacyPrefsFile.exists())
            sharedPrefs!!.migrateToEncryptedSharedPreferences(legacyPrefsFile)
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(this.applicationContext)

        // Realm must be initialised before migrationToNeuVersion sets the default configuration.
        Realm.init(this)
        migrationToNeuVersion()
    }

    private fun migrationToNeuVersion() {

        // Schema version 13 with MigrationHelper lets databases stored under older versions be
        // upgraded when opened.
        val config: RealmConfiguration = RealmConfiguration.Builder()
            .schemaVersion(13)
            .migration(MigrationHelper)
            .allowWritesOnUiThread(true)
            .build()

        Realm.setDefaultConfiguration(config)

        Log.d("realm", "Default12")
    }

    fun <T> addToRequestQueue(request: Request<T>, tag: String = "") {
        // An empty tag falls back to the class simple name, so addToRequestQueue(r) tags r as
        // "App".
        request.tag = if (tag.isEmpty()) TAG else tag
        requestQueue.add(request)
    }

    fun cancelPendingRequests(tag: Any) {
        requestQueue.cancelAll(tag)
    }

    companion object{
        var instance: Application? = null
        var sharedPrefs: SharedPreferencesManager? = null
        var prefsDefault: SharedPreferences? = null
        var defaultSSLSocketFactory: SSLSocketFactory? = null
        var defaultHostnameVerifier: HostnameVerifier? = null
        /**
         * Only the companion can change this, through activityResumed and activityDestroyed.
         */
        var isActivityVisible: Boolean = false
            private set

        var newInstance: App by DelegatesExt.notNullSingleValue()
        private val TAG = App::class.java.simpleName

        fun activityResumed() {
            isActivityVisible = true
        }

        fun activityDestroyed() {
            isActivityVisible = false
        }

        fun setDefaultCert(){
            // When getString yields null, cert becomes -1, the branch that restores the captured
            // defaults.
            val cert = prefsDefault!!.getString("defaultCert", "-1")?.isInteger() ?: -1
            // A value of -2 runs createSSLCerts, -1 restores the saved factory and verifier, and
            // any other number goes to setDefaultSSLCerts.
            when(cert){
                -2 -> {
                    SSLCerts.createSSLCerts()
                }

                -1, -2 -> { //Restore the system defaults
                    HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSocketFactory)
                    HttpsURLConnection.setDefaultHostnameVerifier(defaultHostnameVerifier)
                }

                else -> {   //Single Default Cert
                    SSLCerts.setDefaultSSLCerts(cert)
                }
            }
        }
    }
}
