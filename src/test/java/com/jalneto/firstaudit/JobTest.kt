package com.jalneto.firstaudit

import android.app.Application
import android.os.Looper
import androidx.preference.PreferenceManager
import backend.Backend
import host.AndroidKeyStoreHost
import com.jalneto.firstaudit.ui.activities.DashboardActivity
import com.jalneto.firstaudit.ui.activities.LoginActivity
import kotlinx.android.synthetic.main.activity_login.buttonLogin
import kotlinx.android.synthetic.main.activity_login.checkBoxTerms
import kotlinx.android.synthetic.main.activity_login.editTxtPassword
import kotlinx.android.synthetic.main.activity_login.editTxtUserName
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.dpModel.MapperExtensions
import com.jalneto.firstaudit.dpModel.jsonData
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import androidx.core.content.FileProvider
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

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

    /** The backend replacement, started afresh for each test over a copy of its data folder. */
    lateinit var backend: Backend

    /** The backend's copy of its data folder. */
    lateinit var data: Path

    @Before
    fun pointAppAtBackend() {
        data = Files.createTempDirectory("backend")
        File("stubs/backend/data").copyRecursively(data.toFile())
        backend = Backend.start(0, data)
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.connection), "http://127.0.0.1:${backend.port()}").commit()
    }

    /** A device starts the app's content providers with its process; FileProvider's roots of an earlier one are gone. */
    @Before
    fun startProviders() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "${app.packageName}.com.squareup.picasso")
    }

    /** On the device each test would be a new process: the app's set-once App.newInstance and its cached profile go with it. */
    @After
    fun endProcess() {
        backend.stop()
        for (name in listOf("jsonObject", "configurationObject"))
            MapperExtensions::class.java.getDeclaredField(name).apply { isAccessible = true }.set(MapperExtensions, null)
        val delegate = App::class.java.getDeclaredField("newInstance\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("value").apply { isAccessible = true }.set(delegate, null)
    }

    /** Logs in through the login screen, as a user does; returns it once it has started the dashboard. */
    fun login(user: String = "auditor1", password: String = "first2024"): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.editTxtUserName.setText(user)
        login.editTxtPassword.setText(password)
        login.checkBoxTerms.isChecked = true
        while (shadowOf(app).nextStartedActivity != null) Unit
        login.buttonLogin.performClick()
        waitFor { shadowOf(login).peekNextStartedActivity()?.component?.className == DashboardActivity::class.java.name }
        return login
    }

    /** A new assignment from data row [row] of tour [tourId], added to the logged-in user as the station list does. */
    fun newAssignment(tourId: Int = 10, row: Int = 0): FAAssignment {
        val assignment = AssignmentHelper.createAssignment(jsonData.tours.first { it.id == tourId }, row)!!
        val user = FAUser().queryFirst { equalTo("username", sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String) }!!
        user.faAssignment.add(assignment)
        user.createOrUpdate()
        return assignment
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
}
