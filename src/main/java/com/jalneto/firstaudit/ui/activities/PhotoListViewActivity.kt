/*
 * Shows the photos of a question's first answer in a three-column grid and lets the user add,
 * delete or open them. onCreate reads the assignment and question ids from the launching intent,
 * loads the answer from Realm and wires the buttons. Both photo buttons go through
 * PermissionsHelper, which calls back permissionsGranted to open the camera or the gallery, and
 * the picked image returns in onActivityResult. There it is written to disk, stored as an FAImage
 * and appended to the answer. Every change sets updateResult, which onBackClicked turns into
 * RESULT_OK or RESULT_CANCELED for the caller, together with the question id.
 */
package com.jalneto.firstaudit.ui.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.domain.model.PhotoModelView
import com.jalneto.firstaudit.dpModel.FAAnswer
import com.jalneto.firstaudit.dpModel.FAImage
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.deleteFileFromDB
import com.jalneto.firstaudit.extensions.saveImage
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.ImageHelper
import com.jalneto.firstaudit.ui.adapters.DelegateDeletePhotoOnClickListener
import com.jalneto.firstaudit.ui.adapters.PhotoListViewAdapter
import com.jalneto.firstaudit.utility.DelegatePermissionsGranted
import com.jalneto.firstaudit.utility.PermissionsHelper
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.queryFirst

import java.io.File

import kotlinx.android.synthetic.main.activity_photo_list_view.*

import org.jetbrains.anko.textColor

class PhotoListViewActivity : AppCompatActivity(), DelegatePermissionsGranted, DelegateDeletePhotoOnClickListener {

    /**
     * Set only from the intent; saveImage and the detail-screen intent both read it with !!, so
     * those paths need onCreate to have found it.
     */
    private var assignmentID: String? = null
    private var questionId: String? = null

    /**
     * Reused buffer: updatePhotoListAdapter clears and refills it on each refresh before giving it
     * to the adapter.
     */
    private val photoModelViewList = ArrayList<PhotoModelView>()
    var faAnswer: FAAnswer? = null
    private var photoListViewAdapter: PhotoListViewAdapter? = null
    /**
     * Becomes true after any add, delete or edit launch and is never reset to false; onBackClicked
     * reads it to choose the result code.
     */
    var updateResult: Boolean = false
    private var takePhotoMillis: Long? = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_list_view)
        val permissionsHelper = PermissionsHelper(this)

        //Get questionId from the previousActivity
        configureView()
        // Without an assignment id onCreate stops here, after the colours are applied but before
        // the grid or any button is set up.
        val value = intent.getStringExtra("assignmentId")
        if (value != null) {
            assignmentID = value
        } else {
            return
        }

        val questionId =  intent.getStringExtra("questionId")
        if (questionId != null) {
            // The local value shadows the field, so the field is assigned through this explicitly.
            this.questionId = questionId
            val questionFromDB = FAQuestion().queryFirst { equalTo("questionID", questionId) }
            if (questionFromDB != null) {
              // Only the first answer is shown. If the question has no answer, nothing below runs:
              // the grid gets no adapter and none of the three buttons gets a listener, since all
              // of them are set inside this block.
              val faAnswerFromDB = questionFromDB.faAnswers.firstOrNull()
                if (faAnswerFromDB != null) {
                    faAnswer = faAnswerFromDB

                Log.d("faImage", "number of image: ${faAnswer!!.faImage.size}")
                //Set Images viewlist
                photoList.layoutManager = GridLayoutManager(this, 3)
                photoListViewAdapter = PhotoListViewAdapter(this)
                photoList.adapter = photoListViewAdapter
                updatePhotoListAdapter(faAnswerFromDB)

            //Button
            buttonBackImageEditor.setOnClickListener {
                onBackClicked()
            }

             //Take photo using the camera
             buttonTakePhotoCamera.setOnClickListener {
                 // Neither button opens a picker directly; the helper reports back through
                 // permissionsGranted, which chooses the camera on true and the gallery on false.
                 permissionsHelper.permissionsPickImage(this)
             }

            //Take photo from the gallery
            buttonTakePhotoGallery.setOnClickListener {
                permissionsHelper.isPermissionGranted(
                    this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                )
            }
        }
    }
    }
    }

    // Configure ui view
    private fun configureView() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT // Force the app to be portrait
        changStatusBarColor(configurationModules.colors.c1) //Set status bar color to background color

        //Background color
        PhotoListLayout.setBackgroundColor(configurationModules.colors.c1)

        //Navbar
        buttonBackImageEditor.setBackgroundColor(configurationModules.colors.c2)
        // configurationModules supplies the theme: c1 for backgrounds, c2 for buttons and c4 for
        // the title text.
        editTxtImageEditor.textColor = configurationModules.colors.c4

        //Button
        buttonTakePhotoCamera.setBackgroundColor(configurationModules.colors.c2)
        buttonTakePhotoGallery.setBackgroundColor(configurationModules.colors.c2)

        photoList.setBackgroundColor(configurationModules.colors.c1)
    }

    //Permissions delegate
    override fun permissionsGranted(value: Boolean) {
        takePhotoMillis = System.currentTimeMillis()

        if (value) {
            ImageHelper.launchCamera(this)
        } else {
            ImageHelper.choosePhotoFromGallery(this)
        }
    }

    //Get the image from the gallery or the camera
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or camera adds nothing. For a cancelled camera request, the final
        // else branch also deletes the file held in ImageHelper.imageUri.
        if (resultCode != RESULT_CANCELED) {
            Log.d("activityAge", "result")
            //get path gallery activitycode 0, resulcode -1
            if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
               //Get saveImage
                if (data == null) {
                    Log.d("", "image from gallery is null")
                    return
                }
                // The gallery's Uri is taken from the returned intent and asserted non-null.
                val selectedImage = ImageHelper.uriToImage(data.data!!)
                if (selectedImage != null && faAnswer != null) {
                    //Save the original image
                    val image = FAImage()
                    // The id is the user name, the current time in milliseconds and the id
                    // FAImage() generated, joined by dashes, for example "u1-1000-x". The same
                    // string names the saved .jpg file.
                    val userName: String = sharedPrefs.getValue(sharedPrefs.keyUserName, "imageId") as String
                    image.imageId = userName + "-" + System.currentTimeMillis() + "-" + image.imageId
                    val savePhotoFile = saveImage(
                        assignmentID!!,
                        "${image.imageId}.jpg",
                        selectedImage
                    )
                    // The absolute path is kept on the record so that deletePhotoOnClickListener
                    // can later remove the file itself.
                    image.path = savePhotoFile.absolutePath

                    //Update faAnswer
                    image.createOrUpdate()
                    // The image is persisted first, then added to the answer's list, and then the
                    // answer is saved so that the link between them is stored.
                    faAnswer!!.faImage.add(image)
                    faAnswer!!.createOrUpdate()
                    updateResult = true

                    updatePhotoListAdapter(faAnswer)

                } else {
                    Log.d("", "Bitmap is null")
                }
            }

            //get path camera activitycode 1, resulcode -1
            else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

                // The camera branch reads the Uri from ImageHelper's shared imageUri rather than
                // from data.
                val uri = ImageHelper.imageUri
                if (uri != null) {
                    val selectedImage = ImageHelper.uriToImage(uri)
                    if (selectedImage != null && faAnswer != null) {
                        //Save the original image
                        val image = FAImage()
                        val userName: String = sharedPrefs.getValue(sharedPrefs.keyUserName, "imageId") as String
                        image.imageId = userName + "-" + System.currentTimeMillis() + "-" + image.imageId
                        val savePhotoFile = saveImage(
                            assignmentID!!,
                            "${image.imageId}.jpg",
                            selectedImage
                        )
                        image.path = savePhotoFile.absolutePath

                        //Update faAnswer
                        image.createOrUpdate()
                        faAnswer!!.faImage.add(image)
                        faAnswer!!.createOrUpdate()
                        updateResult = true

                        // The Uri is removed after a successful save, and also in the else branch
                        // when decoding fails, so it is released in both cases.
                        updatePhotoListAdapter(faAnswer)

                        //Delete the Uri
                        ImageHelper.deleteUriFromMemory(ImageHelper.imageUri!!)

                    } else {
                        Log.d("", "Bitmap is null")
                        ImageHelper.deleteUriFromMemory(uri)
                    }
                } else {
                    Log.d("", "URI is null")
                }
            } else {
                //Pass any other result to the superclass
                super.onActivityResult(requestCode, resultCode, data)
            }
        } else if (requestCode == 1) {
            // A cancelled capture leaves the camera's file unused.
            ImageHelper.imageUri?.let { ImageHelper.deleteUriFromMemory(it) }
        }
    }

    //Delegates
    override fun deletePhotoOnClickListener(v: View, faImage: FAImage) {
        // The record is removed only after the user confirms in the dialog; dismissing it changes
        // nothing.
        AlertDialogUtility(this)
            .alertConfirmMessage(
                R.string.Photo_alertTitle_notice,
                R.string.Photo_alertBody_remove, callBack =
                object: AlertDialogUtility.AlertCallBack{
                    override fun confirmAlertOnBottomClick(confirm: Boolean) {
                        if (confirm) {
                         //Delete file from database
                            val filePath = faImage.path
                            if (filePath != null) {
                                // A null or empty path skips the file removal, but the database
                                // record is still deleted below.
                                if (filePath.isNotEmpty()) {
                                    val file = File(filePath)
                                    deleteFileFromDB(file)
                                }
                            }
                            // The record is matched by imageId, so every stored FAImage with that
                            // id is removed.
                            FAImage().delete { equalTo("imageId", faImage.imageId) }
                            // The answer is fetched again by answerId, and the grid is rebuilt
                            // from this stored copy.
                            faAnswer = FAAnswer().queryFirst { equalTo("answerId", faAnswer?.answerId) }

                            updateResult = true
                            updatePhotoListAdapter(faAnswer)

                            return
                        }
                    }
                })
    }

    override fun editPhotoOnClickListener(v: View, faImage: FAImage) {

        val intent  = Intent(this, PhotoDetailViewActivity::class.java)
        intent.putExtra("ImageID", faImage.imageId)
        intent.putExtra("AssignmentID", assignmentID!!)
        // This is set before launching because the detail screen reports nothing back here;
        // onRestart reloads the grid when the user returns.
        updateResult = true
        startActivity(intent)
    }
    override fun onRestart() {
        super.onRestart()

        // On returning from another activity, the answer is read again by answerId so that edited
        // or removed images appear; a null faAnswer makes the query match a null answerId.
        faAnswer = FAAnswer().queryFirst { equalTo("answerId", faAnswer?.answerId) }
        updatePhotoListAdapter(faAnswer)
    }

    /**
     * Rebuilds the grid from the answer's current image list. A null answer leaves the grid
     * unchanged.
     */
    fun updatePhotoListAdapter(fAAnswer: FAAnswer?) {
        if (fAAnswer != null) {
            photoModelViewList.clear()
            fAAnswer.faImage.forEach {
                // Null entries in the image list are skipped.
                if (it != null) {
                    photoModelViewList.add(PhotoModelView(it, null))

                }
            }
            // The !! requires the adapter created in onCreate, which exists only when an answer
            // was found.
            photoListViewAdapter!!.setImageAdapterList(photoModelViewList)
        }
    }

    override fun onBackPressed() {
        onBackClicked()
        // onBackClicked sets the result before super finishes the activity, so the caller receives
        // it.
        super.onBackPressed()
    }

    /**
     * Returns the question id with RESULT_OK if anything changed, or RESULT_CANCELED otherwise. If
     * questionId is null or no longer in Realm, no result is set and finish is not called.
     */
    private fun onBackClicked() {
        val questionID = questionId
        if (questionID != null) {
            val questionFromDB = FAQuestion().queryFirst { equalTo("questionID", questionID) }
            if (questionFromDB != null) {
                val intent = Intent()

                intent.putExtra("questionId", questionFromDB.questionID)
                if (updateResult) {
                    setResult(Activity.RESULT_OK, intent)
                } else {
                    setResult(Activity.RESULT_CANCELED, intent)
                }
                finish()
            }
        }
    }
}
