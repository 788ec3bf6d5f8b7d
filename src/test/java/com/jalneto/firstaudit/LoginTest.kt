package com.jalneto.firstaudit

import com.jalneto.firstaudit.dpModel.FAUser
import com.vicpin.krealmextensions.queryFirst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : JobTest() {
    @Test
    fun loginOnlineStoresTokenProfileAndUser() {
        login()
        assertTrue((sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String).isNotEmpty())
        assertEquals("auditor1", sharedPrefs.getValue(sharedPrefs.keyUserName, ""))
        val user = FAUser().queryFirst { equalTo("username", "auditor1") }
        assertEquals("auditor1", user!!.username)
    }
}
