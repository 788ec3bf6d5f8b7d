/*
 * Builds an in-memory key store from raw certificate resources and installs a TLS socket factory,
 * backed only by those entries, as the process-wide default for HttpsURLConnection. createSSLCerts
 * gathers every matching raw resource, and setDefaultSSLCerts takes a single resource id. Both go
 * through trust, so each call replaces whatever the previous call installed.
 */
package com.jalneto.firstaudit.utility

import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Makes HTTPS trust certificates bundled in res/raw (names ending in "xcx") instead of the system
 * ones.
 */
object SSLCerts {
    // The special choice: every bundled certificate at once.
    fun createSSLCerts() {
        // Reflection over R.raw: getInt(null) reads each static resource id; the suffix match
        // ignores case.
        trust(R.raw::class.java.fields.filter { it.name.endsWith("xcx", true) }.map { it.getInt(null) })
    }

    fun setDefaultSSLCerts(cert: Int) {
        trust(listOf(cert))
    }

    private fun trust(certs: List<Int>) {
        val factory = CertificateFactory.getInstance("X.509")
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading with nulls creates an empty store, which is required before entries can be
        // added.
        keyStore.load(null, null)
        // Aliases are built from the resource id, so two certificates never overwrite each other;
        // a file that fails to parse throws before the default factory is touched.
        certs.forEach { id ->
            App.instance!!.resources.openRawResource(id).use { keyStore.setCertificateEntry("cert$id", factory.generateCertificate(it)) }
        }
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(keyStore)
        val context = SSLContext.getInstance("TLS")
        // Null key managers: no client certificate is offered.
        context.init(null, trustManagerFactory.trustManagers, null)
        // Affects only HttpsURLConnections opened after this call.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }
}
