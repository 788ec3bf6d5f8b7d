/*
 * Collects the signature of the user who holds an assignment, found through the AssignmentID
 * intent extra, and saves it as a PNG whose path goes into signature1. initialize must run before
 * any click handler, because it loads faAssignment and sets responsibleSignature. A file that
 * already exists is shown as an image in place of the pad. Two flags keep the clear confirmation
 * apart from the save and back actions, and onResume releases both. A fresh drawing is written on
 * next, on back and on every onPause, and the responsible preference decides whether next opens
 * the contact signature or closes the assignment.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager
import com.github.gcacace.signaturepad.views.SignaturePad
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.deleteFileFromDB
import com.jalneto.firstaudit.extensions.saveSignature
import com.jalneto.firstaudit.utility.AlertDialogHelper
import com.jalneto.firstaudit.utility.DelegateAlertDialog
import com.jalneto.firstaudit.utility.getAgeInSeconds
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor
import java.io.File

class UserSignatureActivity : AppCompatActivity(), DelegateAlertDialog {

    /**
     * Loaded in initialize; the !! there throws if no assignment matches the extra.
     */
    private lateinit var faAssignment: FAAssignment
    private var faUser: FAUser? = null
    private var alertDialogHelper: AlertDialogHelper? = null
    /**
     * Null until nameNextActivity runs; onNextButtonClick dereferences it with !!.
     */
    private var responsibleSignature: Boolean? = null
    private var enableSignatureNext = false
    private var enableSignatureSave = false
    /**
     * Set by save or back so that clear is ignored; reset only in onResume.
     */
    private var onFinishButtonClick = false
    /**
     * Set while the clear confirmation is open so that save and back are ignored; reset by either
     * dialog answer in confirmOnClick or by onResume.
     */
    private var buttonCleaUserSignatureOnClick = false
    private var nextActivityName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_signature)
        alertDialogHelper = AlertDialogHelper(this)

        configureView()
        initialize()

        (findViewById<SignaturePad>(R.id.signaturePadUser)).setOnSignedListener(object : SignaturePad.OnSignedListener{
            override fun onStartSigning() {
            }

            override fun onSigned() {
                // A new stroke allows moving on and writing the pad to file.
                enableDisableButtons(true, true, true)
            }

            override fun onClear() {
                enableDisableButtons(false, false, false)
            }
        })

        (findViewById<Button>(R.id.buttonSaveUserSignature)).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Ignored while a clear confirmation is pending.
                if(!buttonCleaUserSignatureOnClick){
                    onFinishButtonClick = true
                    onNextButtonClick()
                }
            }
        })

        (findViewById<Button>(R.id.buttonClearSignatureUser)).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Ignored once save or back has been pressed, until the activity resumes.
                if (!onFinishButtonClick){
                    buttonCleaUserSignatureOnClick = true
                    onDeleteSignatureClick()
                }
            }
        })

        (findViewById<ImageView>(R.id.buttonBackUserSignature)).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(!buttonCleaUserSignatureOnClick){
                    onFinishButtonClick = true
                    // Writes a fresh drawing before closing; when the shown signature was loaded
                    // from file, enableSignatureSave is false and nothing is written.
                    onSaveSignatureClick()
                    finish()
                }
            }
        })
    }

    private fun configureView(){
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        changStatusBarColor(configurationModules.colors.c1)
        (findViewById<ConstraintLayout>(R.id.userSignatureLayout))
            .setBackgroundColor(configurationModules.colors.c1)
        (findViewById<ImageView>(R.id.buttonBackUserSignature)).backgroundColor =
            configurationModules.colors.c2
        (findViewById<ConstraintLayout>(R.id.signaturePadUserLayout))
            .setBackgroundColor(configurationModules.colors.c2)
        (findViewById<SignaturePad>(R.id.signaturePadUser)).backgroundColor = Color.WHITE
        (findViewById<TextView>(R.id.editTxtSignUser)).textColor = configurationModules.colors.c4
        (findViewById<Button>(R.id.buttonSaveUserSignature)).backgroundColor =
            configurationModules.colors.c2
        (findViewById<Button>(R.id.buttonClearSignatureUser)).backgroundColor =
            configurationModules.colors.c2
        // A 4-pixel outline in colour c2 drawn around the signer's name.
        val shape = GradientDrawable()
        shape.setStroke(4, configurationModules.colors.c2)
        (findViewById<TextView>(R.id.editTxtSignUser)).background = shape
    }

    private fun initialize(){

        faAssignment = FAAssignment().queryFirst {
            equalTo("id", intent.getStringExtra("AssignmentID"))
        }!!
        // May be null; the name line below uses !!, so an assignment whose holdByUser matches no
        // user throws here.
        faUser = FAUser().queryFirst {
            equalTo("username", faAssignment.holdByUser)
        }

        (findViewById<TextView>(R.id.editTxtSignUser)).text = faUser!!.firstname + " " +
                faUser!!.lastname

        // A null path becomes an empty string so a File can still be built.
        val filePath = faAssignment.signature1 ?: ""
        val userSignedFile = File(filePath)
        if(userSignedFile.exists()){
            findViewById<SignaturePad>(R.id.signaturePadUser).visibility = View.GONE
            findViewById<ImageView>(R.id.imageViewSignaturePadUser).visibility = View.VISIBLE
            (findViewById<ImageView>(R.id.imageViewSignaturePadUser))
                .setImageBitmap(BitmapFactory.decodeFile(userSignedFile.absolutePath))
            // An existing file lets the user move on without saving again, and keeps the button
            // enabled.
            enableDisableButtons(true, false, true)
        } else {
            findViewById<SignaturePad>(R.id.signaturePadUser).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imageViewSignaturePadUser).visibility = View.GONE
            enableDisableButtons(false, false, false)
        }
        (findViewById<Button>(R.id.buttonSaveUserSignature)).text = nameNextActivity()

    }

    private fun nameNextActivity(): String {
        var nextActivity = ""
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
            // When the key is absent, true is used, so next leads to the contact signature by
            // default.
            responsibleSignature = sharedPreferences.getBoolean("responsible", true)
            nextActivityName = ""
            nextActivity = if(responsibleSignature!!) {
                resources.getString(R.string.iMySelfSignature_button_next)
            } else {
                resources.getString(R.string.iMySelfSignature_button_finish)
            }
            nextActivityName = nextActivity
        return nextActivity
    }

    private fun onSaveSignatureClick() {
        if (enableSignatureSave) {
            // signatureBitmap is the pad's drawing as a bitmap, written under the assignment's id
            // as userSignature.png.
            val signature = (findViewById<SignaturePad>(R.id.signaturePadUser)).signatureBitmap
            val signatureFile = saveSignature(
                faAssignment.id,
                "userSignature.png",
                signature
            )
            // Storing the absolute path is what lets initialize find and show this file on a later
            // visit.
            faAssignment.signature1 = signatureFile.absolutePath
            faAssignment.createOrUpdate()
        }
    }

    private fun onDeleteSignatureClick(){
        // The clear button's id is passed as the dialog tag so confirmOnClick can tell its answer
        // apart.
        alertDialogHelper!!.alertMessageConfirm(
            this,
            getString(R.string.confirmIMySelfSignatureDelete),
            getString(R.string.iMySelfSignature_alertTitle_notice),
            findViewById<Button>(R.id.buttonClearSignatureUser).id)
    }

    /**
     * enableNext gates moving on, enableSave gates writing the pad to file, and enableSaveButton is
     * the save button's enabled state. A fresh stroke sets all three. An empty pad clears all three.
     */
    private fun enableDisableButtons(enableNext: Boolean, enableSave: Boolean, enableSaveButton: Boolean) {
        with(findViewById<Button>(R.id.buttonSaveUserSignature)) {
            this.isEnabled = enableSaveButton
        }
        this.enableSignatureSave = enableSave
        enableSignatureNext = enableNext
    }


    private fun onNextButtonClick(){
        if(enableSignatureNext){
            // responsibleSignature is set by nameNextActivity during initialize, so this needs
            // initialize to have run.
            if(responsibleSignature!!) {
                onSaveSignatureClick()
                val intent = Intent(this, ContactSignatureActivity::class.java)
                intent.putExtra("AssignmentID", faAssignment.id)
                startActivity(intent)
            } else {
                onSaveSignatureClick()
                // Closes the assignment without a contact signature.
                faAssignment.isSigned = true   //Signature is complete
                // Adds the time since timeStamp to the running total: with duration 120 and
                // getAgeInSeconds returning 30, duration becomes 150, and timeStamp is then
                // zeroed.
                faAssignment.duration = faAssignment.duration + getAgeInSeconds(faAssignment.timeStamp)
                faAssignment.timeStamp = 0L
                faAssignment.createOrUpdate()

                val detailActivity = Intent(applicationContext, AssignmentDetailViewActivity::class.java)
                detailActivity.putExtra("AssignmentID", faAssignment.id)
                // If the detail activity is already in the back stack, the activities above it are
                // removed rather than a new copy stacked on top.
                detailActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(detailActivity)
            }
        } else {
            // Reached when nothing has been drawn and no saved file exists.
            alertDialogHelper!!.alertMessage(this,
                getString(R.string.alertIMySelfSignatureSignFirst),
                getString(R.string.iMySelfSignature_alertTitle_notice))
        }
    }

    override fun confirmOnClick(onClickButton: Int, confirm: Boolean, editText: String) {
        // Only the reply to the clear dialog acts here; other dialog tags are ignored.
        if(onClickButton == findViewById<Button>(R.id.buttonClearSignatureUser).id && confirm){
            findViewById<SignaturePad>(R.id.signaturePadUser).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imageViewSignaturePadUser).visibility = View.GONE
            val filePath = faAssignment.signature1 ?: ""
            // Removes the saved file, then blanks the path and the signed state so the assignment
            // is no longer treated as signed.
            deleteFileFromDB(File(filePath))
            faAssignment.signature1 = ""
            faAssignment.isSigned = false
            faAssignment.createOrUpdate()
            (findViewById<SignaturePad>(R.id.signaturePadUser)).clear()
            buttonCleaUserSignatureOnClick = false
        } else if(onClickButton == findViewById<Button>(R.id.buttonClearSignatureUser).id && !confirm){
            // A cancelled clear only releases the lock and keeps the current signature.
            buttonCleaUserSignatureOnClick = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Releases both click locks when the screen returns, for example back from the contact
        // signature.
        onFinishButtonClick = false
        buttonCleaUserSignatureOnClick = false
    }

    override fun onPause() {
        super.onPause()
        // Any fresh drawing is written whenever the activity leaves the foreground, including
        // after next or back have already saved it.
        onSaveSignatureClick()
    }
}
