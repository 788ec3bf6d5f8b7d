package com.jalneto.firstaudit

import android.app.Application
import android.os.Looper
import androidx.preference.PreferenceManager
import backend.Backend
import host.AndroidKeyStoreHost
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** Robolectric plays the device; the device has an AndroidKeyStore, so it is there before the app starts. */
class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        AndroidKeyStoreHost.install()
    }
}

/** Base of the job tests: the backend replacement on this machine, set as the app's backend in its settings. */
@RunWith(HostRunner::class)
abstract class JobTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointAppAtBackend() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.connection), "http://127.0.0.1:${backend.port()}").commit()
    }

    /** Runs the main looper (Volley replies, uiThread posts) until [done] holds. */
    fun waitFor(millis: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    companion object {
        val backend: Backend by lazy {
            val data = Files.createTempDirectory("backend")
            File("stubs/backend/data").copyRecursively(data.toFile())
            Backend.start(0, data)
        }
    }
}
