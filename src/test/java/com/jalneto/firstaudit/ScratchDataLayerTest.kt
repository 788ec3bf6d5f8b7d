package com.jalneto.firstaudit

import android.content.Context
import com.jalneto.firstaudit.dpModel.*
import com.jalneto.firstaudit.extensions.DelegatesExt
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.extensions.getSizeInMb
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.vicpin.krealmextensions.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(HostRunner::class)
class ScratchDataLayerTest {
    @Test fun dataPath() {
        val app = RuntimeEnvironment.getApplication()
        val t0 = System.currentTimeMillis()
        sharedPrefs.putValue(sharedPrefs.keyUserName, "auditor1")
        assertEquals("auditor1", sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String)
        sharedPrefs.putValue(sharedPrefs.keyVersionCode, 7)
        assertEquals(7, sharedPrefs.getValue(sharedPrefs.keyVersionCode, 0) as Int)
        sharedPrefs.putValue(sharedPrefs.keyTerms, true)
        assertEquals(true, sharedPrefs.getValue(sharedPrefs.keyTerms, false))
        sharedPrefs.putValue(sharedPrefs.keyAuthToken, "tok")
        sharedPrefs.removePref(sharedPrefs.keyAuthToken)
        assertEquals("", sharedPrefs.getValue(sharedPrefs.keyAuthToken, ""))
        val name: String by DelegatesExt.preference(app, "KeyUserName", "")
        assertEquals("auditor1", name)
        println("prefs ms " + (System.currentTimeMillis() - t0))
        // legacy migration
        app.getSharedPreferences(sharedPrefs.sharedPreferencesName, Context.MODE_PRIVATE).edit().putString("keyPdfTemplate", "<html>").putInt("keyNotificationID", 3).commit()
        val f = File(app.filesDir.parent + "/shared_prefs/" + sharedPrefs.sharedPreferencesName + ".xml")
        println("legacy exists " + f.exists() + " " + f)
        sharedPrefs.migrateToEncryptedSharedPreferences(f)
        assertEquals("<html>", sharedPrefs.getValue(sharedPrefs.keyPdfTemplate, ""))
        assertEquals(3, sharedPrefs.getValue(sharedPrefs.keyNotificationID, 0))
        assertFalse(f.exists())

        val tours = File("stubs/backend/data/tours.json").readText().trim().removeSuffix("}")
        val json = tours + ",\"user\":{\"username\":\"auditor1\",\"firstname\":\"Anna\",\"lastname\":\"A\",\"email\":\"a@x\",\"file_url\":\"\"}}"
        var ok = false
        MapperExtensions.setJsonData(json) { s, _, m -> ok = s; println(m) }
        assertTrue(ok)
        assertEquals("auditor1", jsonData.user.username)
        println("config " + configurationModules.colors.c13 + " " + getConfigurationModules().pdfPath)

        val u = FAUser(); u.username = jsonData.user.username; u.firstname = jsonData.user.firstname; u.save()
        val a = AssignmentHelper.createAssignment(jsonData.tours[0], 0)!!
        val user = FAUser().queryFirst { equalTo("username", "auditor1") }!!
        user.faAssignment.add(a); user.createOrUpdate()
        val list = query<FAAssignment> { equalTo("holdByUser", "auditor1"); equalTo("isDeleted", false) }
        assertEquals(1, list.size)
        val qs = list[0].faChecklist!!.faQuestions
        println("questions " + qs.size + " types " + qs.map { it.type + ":" + margin(it) + ":" + it.isRequired })
        assertTrue(qs.isNotEmpty())
        val q = FAQuestion().queryFirst { equalTo("questionID", qs.last().questionID) }
        assertNotNull(q)
        println("slugs " + list[0].faSlugs.map { it.slug + "=" + it.name + "/" + it.showOrder } + " locked " + list[0].faChecklist!!.isLocked + " revisors " + list[0].faChecklist!!.faRevisors.map { it.username })
        debugFile.writeText("x"); println("debug size " + getSizeInMb(debugFile))
        assertEquals(1, FAUser().queryFirst { equalTo("username", "auditor1") }!!.faAssignment.size)
    }
}
