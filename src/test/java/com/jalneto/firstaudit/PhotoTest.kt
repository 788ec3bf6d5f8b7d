/*
 * Drives the photo list screen of one checklist question in two tests. Robolectric shadows take
 * the place of the camera and gallery apps: the test reads the intent each button started, writes
 * or registers JPEG bytes, and hands back a result. The helpers work together: photoList opens the
 * screen for a question and assignment, images re-reads the question from the database so it sees
 * what the activity saved, and row reads a control from one RecyclerView row. The first test
 * covers storing, editing and deleting photos and what the back button reports. The second checks
 * that a cancelled capture stores nothing.
 */
package com.jalneto.firstaudit

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAImage
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.ui.activities.PhotoDetailViewActivity
import com.jalneto.firstaudit.ui.activities.PhotoListViewActivity
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

class PhotoTest : FinalizeSteps() {
    /**
     * setup() takes the activity through create, start and resume, so the buttons can be clicked
     * at once.
     */
    private fun photoList(a: FAAssignment, q: FAQuestion) = Robolectric.buildActivity(PhotoListViewActivity::class.java,
        Intent(app, PhotoListViewActivity::class.java).putExtra("questionId", q.questionID).putExtra("assignmentId", a.id)).setup()

    /**
     * A blank 64×48 bitmap compressed at quality 90. It only has to be a valid, non-empty image,
     * so that stored files pass the length checks.
     */
    private fun jpeg() = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    /**
     * Re-queries by questionID instead of reading q, which was loaded before the activity saved
     * anything. The !! fails the test if the question is gone.
     */
    private fun images(q: FAQuestion) = FAQuestion().queryFirst { equalTo("questionID", q.questionID) }!!.faAnswers[0].faImage

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out yet, so callers
     * poll with waitFor instead of asserting at once.
     */
    private fun row(list: Activity, i: Int, id: Int): View? =
        list.findViewById<RecyclerView>(R.id.photoList).findViewHolderForAdapterPosition(i)?.itemView?.findViewById(id)

    @Test
    fun photosFromCameraAndGalleryAreStoredDrawnOnAndDeleted() {
        login()
        val a = newAssignment(11)
        val q = a.faChecklist!!.faQuestions.first { it.type == "yes_no" }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        val screen = photoList(a, q)
        val list = screen.get()

        list.click(R.id.buttonTakePhotoCamera)
        // Takes the intent the click started. The paired assertEquals compares action and request
        // code together, so a failure shows both.
        val camera = shadowOf(list).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE to 1, camera.intent.action to camera.requestCode)
        // The camera intent names its output URI in EXTRA_OUTPUT. The test acts as the camera app
        // by writing the JPEG there, then returns RESULT_OK with no data, as camera apps may when
        // given an output URI.
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(output)!!.use { it.write(jpeg()) }
        shadowOf(list).receiveResult(camera.intent, Activity.RESULT_OK, null)

        list.click(R.id.buttonTakePhotoGallery)
        val gallery = shadowOf(list).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK to 0, gallery.intent.action to gallery.requestCode)
        // A media URI chosen by the test. registerInputStream makes the resolver shadow serve the
        // JPEG for it, and the result intent carries it as data.
        val picked = Uri.parse("content://media/external/images/media/7")
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(jpeg()))
        shadowOf(list).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(picked))

        val stored = images(q)
        assertEquals(2, stored.size)
        // The path is the assertion message, so a failure names the offending file. Each file must
        // be non-empty and sit in a folder whose path ends in "<assignmentId>/image".
        stored.forEach { assertTrue(it.path!!, File(it.path!!).length() > 0 && File(it.path!!).parentFile!!.path.endsWith("${a.id}/image")) }

        // drawing on the first photo overwrites its file and marks it for upload again
        val photo = stored[0].apply { isUploaded = true }
        // The uploaded flag is saved and the file's modified time is forced to 1000 ms. The checks
        // after saving in the editor can then pass only if the flag was cleared and the file
        // rewritten.
        photo.createOrUpdate()
        File(photo.path!!).setLastModified(1000)
        waitFor { row(list, 0, R.id.edit_image)?.visibility == View.VISIBLE }
        // drawn again, the row shows its loaded thumbnail with its controls
        list.findViewById<RecyclerView>(R.id.photoList).adapter!!.notifyDataSetChanged()
        waitFor { true }
        assertEquals(View.VISIBLE, row(list, 0, R.id.edit_image)!!.visibility)
        // Tapping the thumbnail leaves the list. The list is paused and stopped, as when another
        // activity covers it, before the detail screen is taken with next.
        row(list, 0, R.id.news_image_landscape)!!.performClick()
        screen.pause().stop()
        val detail = next(list, PhotoDetailViewActivity::class.java)
        detail.sign(R.id.imageEditorPad)
        detail.click(R.id.buttonSaveImage)
        assertTrue(detail.isFinishing)
        // Read back by imageId, so the flag is checked as stored, not on the in-memory copy.
        assertFalse(FAImage().queryFirst { equalTo("imageId", photo.imageId) }!!.isUploaded)
        assertTrue(File(photo.path!!).lastModified() != 1000L && File(photo.path!!).length() > 0)

        // deleting the second photo asks first, then removes file and record
        screen.restart().resume()
        // Kept before deleting, because its path and id are still needed once its record is gone.
        val gone = stored[1]
        waitFor { row(list, 1, R.id.buttonDeletePhoto)?.visibility == View.VISIBLE }
        row(list, 1, R.id.buttonDeletePhoto)!!.performClick()
        assertEquals(app.getString(R.string.Photo_alertBody_remove), shadowOf(lastDialog()).message)
        confirm()
        // Only the edited photo may remain.
        assertEquals(listOf(photo.imageId), images(q).map { it.imageId })
        assertFalse(File(gone.path!!).exists())
        assertNull(FAImage().queryFirst { equalTo("imageId", gone.imageId) })

        // After changes, back finishes with RESULT_OK and returns the question id under
        // "questionId". In the second test, where nothing changed, it gives RESULT_CANCELED.
        list.click(R.id.buttonBackImageEditor)
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        assertEquals(q.questionID, shadowOf(list).resultIntent.getStringExtra("questionId"))
    }

    @Test
    fun cancelledCameraStoresNothingAndBackReportsNoChange() {
        login()
        val a = newAssignment(11)
        val q = a.faChecklist!!.faQuestions.first { it.type == "yes_no" }
        // Only the camera permission is granted, because the gallery is not used here.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val list = photoList(a, q).get()
        list.click(R.id.buttonTakePhotoCamera)
        // Cancels the camera request with no data and without writing any file to the output URI.
        shadowOf(list).receiveResult(shadowOf(list).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(0, images(q).size)
        list.click(R.id.buttonBackImageEditor)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).resultCode)
    }
}
