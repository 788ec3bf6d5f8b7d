/*
 * Sends checklists from the assignment detail screen against the local backend and checks both the
 * stored state and the server's view. A signed checklist with one saved photo must reach state
 * "verschickt", with its data and photo marked uploaded. The backend must then serve that photo by
 * name, and a second send must be refused. A photo whose file is missing makes the send report one
 * failed image and leaves the photo not uploaded. An unsigned checklist is refused and stays
 * "inbearbeitung".
 */
package com.jalneto.firstaudit

import android.graphics.Bitmap
import android.view.View
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAImage
import com.jalneto.firstaudit.extensions.saveImage
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class SendTest : FinalizeSteps() {
    /**
     * Re-reads the assignment by id each call, so polling sees the state the send wrote.
     */
    private fun stored(a: FAAssignment) = FAAssignment().queryFirst { equalTo("id", a.id) }!!

    @Test
    fun signedChecklistIsSentWithItsPhotoAndMarkedSent() {
        login()
        val a = signed(newAssignment(11))
        val answer = a.faChecklist!!.faQuestions.first { it.type == "yes_no" }.faAnswers[0]
        val image = FAImage()
        // The bitmap is written under the assignment's id as "<imageId>.jpg". The image is saved
        // before the answer is linked and saved, so the link refers to a stored record.
        image.path = saveImage(a.id, "${image.imageId}.jpg", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)).absolutePath
        image.createOrUpdate()
        answer.faImage.add(image)
        answer.createOrUpdate()

        val detail = detail(a)
        detail.click(R.id.buttonSend)
        waitFor { stored(a).state == "verschickt" }
        assertTrue(stored(a).isDataUploaded)
        assertTrue(FAImage().queryFirst { equalTo("imageId", image.imageId) }!!.isUploaded)

        // the backend serves the photo it received for this checklist
        val name = "${image.imageId}_${detail.identifier}_e${a.checkListId}_q2_i0.jpg"
        val photo = URL("http://127.0.0.1:${backend.port()}/web/v2/appconnect/files/uploads/${a.id}/$name").openConnection() as HttpURLConnection
        // Authorizes with the token kept at login; an empty default is sent if none was stored.
        photo.setRequestProperty("Authorization", "Bearer ${sharedPrefs.getValue(sharedPrefs.keyAuthToken, "")}")
        assertEquals(200, photo.responseCode)

        detail.click(R.id.buttonSend)
        assertEquals(app.getString(R.string.checklist_is_already_signed), shadowOf(lastDialog()).message)
    }

    @Test
    fun photoWhoseFileIsGoneCountsAsNotUploaded() {
        login()
        val a = signed(newAssignment(11))
        val answer = a.faChecklist!!.faQuestions.first { it.type == "yes_no" }.faAnswers[0]
        // Points at a file in filesDir that the test never creates.
        val image = FAImage().apply { path = File(app.filesDir, "gone.jpg").absolutePath }
        image.createOrUpdate()
        answer.faImage.add(image)
        answer.createOrUpdate()
        val detail = detail(a)
        detail.click(R.id.buttonSend)
        // getLatestAlertDialog is null until some dialog has shown, hence the ?.let. The literal
        // German text carries the count 1 for the one missing image.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message } == "1 Bilder konnten nicht hochgeladen werden. Bitte versuchen Sie es erneut." }
        // A null lookup means the loading overlay was removed from the view tree once the send
        // failed.
        assertNull(detail.findViewById<View>(R.id.defaultLoadingScreen))
        assertFalse(FAImage().queryFirst { equalTo("imageId", image.imageId) }!!.isUploaded)
    }

    @Test
    fun unsignedChecklistIsNotSent() {
        login()
        val a = answered(newAssignment(11))
        detail(a).click(R.id.buttonSend)
        assertEquals(app.getString(R.string.assignmentDetail_alertBody_notSigned), shadowOf(lastDialog()).message)
        // The refused send leaves the stored state unchanged.
        assertEquals("inbearbeitung", stored(a).state)
    }
}
