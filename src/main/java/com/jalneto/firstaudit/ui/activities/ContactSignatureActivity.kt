/*
 * Captures or shows a contact's signature for the assignment whose id arrives in the
 * "AssignmentID" extra, and lets the user edit the signer's name. initialize loads the assignment
 * from Realm and shows either the stored signature image or an empty pad. The pad listener and
 * enableDisableButtons keep two flags that gate saving and finishing. Saving writes the pad bitmap
 * to a file, puts its path in signature2 and persists the assignment; it runs on pause, on back
 * and before finishing. Clearing goes through a confirmation dialog whose answer comes back in
 * confirmOnClick.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.github.gcacace.signaturepad.views.SignaturePad
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.deleteFileFromDB
import com.jalneto.firstaudit.extensions.saveSignature
import com.jalneto.firstaudit.utility.AlertDialogHelper
import com.jalneto.firstaudit.utility.DelegateAlertDialog
import com.jalneto.firstaudit.utility.getAgeInSeconds
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import java.io.File

class ContactSignatureActivity : AppCompatActivity(), DelegateAlertDialog {

    /**
     * True only after a stroke on the pad, so onSaveSignatureClick never replaces a stored image
     * with the pad's bitmap while that image is on screen.
     */
    private var enableSignatureSave = false
    /**
     * Gates onFinishButtonClick; it is set when the pad is signed or when a stored signature file
     * exists.
     */
    private var enableSignatureNext = false
    /**
     * Each button handler sets one of these two flags and checks the other, so a pending delete
     * dialog blocks save and back, and a finish in progress blocks clear. onResume resets both.
     */
    private var onFinishButtonClick = false
    private var buttonClearResponsibleOnClick = false
    private var faAssignment: FAAssignment? = null
    private var alertDialogHelper: AlertDialogHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_signature)
        alertDialogHelper = AlertDialogHelper(this)
        configureView()
        initialize()

        // onSigned turns everything on and onClear turns it off. onClear also fires when
        // confirmOnClick calls clear() on the pad.
        findViewById<SignaturePad>(R.id.signaturePadContact).setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onSigned() {
                enableDisableButtons(true, true, true)
            }

            override fun onStartSigning() {}

            override fun onClear() {
                enableDisableButtons(false, false, false)
            }
        })
        //BUTTON SAVE
        findViewById<Button>(R.id.buttonSaveContactSignature).setOnClickListener {
            if (!buttonClearResponsibleOnClick) {
                onFinishButtonClick = true
                onFinishButtonClick()
            }
        }

        findViewById<Button>(R.id.buttonClearResponsibleSignature).setOnClickListener {
            if (!onFinishButtonClick) {
                buttonClearResponsibleOnClick = true
                onDeleteSignatureClick()
            } else {
                buttonClearResponsibleOnClick = false
            }
        }
        //BUTTON BACK
        findViewById<ImageView>(R.id.buttonBackSignContact).setOnClickListener {
            // Back saves only if the pad was signed, then closes without marking the assignment
            // signed.
            if (!buttonClearResponsibleOnClick) {
                onFinishButtonClick = true
                onSaveSignatureClick()
                finish()
            }
        }

        findViewById<EditText>(R.id.editTxtSignContact).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Each edit writes contact_name on the loaded object; it reaches storage only
                // through a later createOrUpdate.
                faAssignment!!.contact_name = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun configureView() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        changStatusBarColor(configurationModules.colors.c1)
        findViewById<ConstraintLayout>(R.id.contactSignatureLayout).setBackgroundColor(configurationModules.colors.c1)
        findViewById<ImageView>(R.id.buttonBackSignContact).setBackgroundColor(configurationModules.colors.c2)
        findViewById<SignaturePad>(R.id.signaturePadContact).setBackgroundColor(Color.WHITE)
        findViewById<ConstraintLayout>(R.id.signaturePadContactLayout).setBackgroundColor(configurationModules.colors.c2)
        findViewById<Button>(R.id.buttonSaveContactSignature).setBackgroundColor(configurationModules.colors.c2)
        findViewById<Button>(R.id.buttonClearResponsibleSignature).setBackgroundColor(configurationModules.colors.c2)
        // White fill with a 4-pixel border in the configured c2 colour, used as the name field's
        // background.
        val drawable = GradientDrawable()
        drawable.setColor(Color.WHITE)
        drawable.setStroke(4, configurationModules.colors.c2)
        val editText = findViewById<EditText>(R.id.editTxtSignContact)
        editText.background = drawable
    }

    private fun initialize() {
        // Realm lookup of the assignment whose "id" equals the extra passed by the caller.
        faAssignment = FAAssignment().queryFirst { equalTo("id", intent.getStringExtra("AssignmentID")) }
        findViewById<EditText>(R.id.editTxtSignContact).hint = ""
        // The name starts empty and becomes the name of the slug whose slug matches
        // contact_header, ignoring case. The hint shows the same name, so a header of "manager"
        // picks the slug "Manager" and shows its name.
        faAssignment!!.contact_name = ""

        if (!faAssignment!!.contact_header.isNullOrEmpty()) {
            val slug = faAssignment!!.faSlugs.firstOrNull { it.slug.equals(faAssignment!!.contact_header, ignoreCase = true) }

            if (slug != null) {
                findViewById<EditText>(R.id.editTxtSignContact).hint = slug.name
                faAssignment!!.contact_name = slug.name
            }
        }


        // A null path becomes File(""), which does not exist, so the pad branch is taken.
        val file = File(faAssignment!!.signature2 ?: "")
        // Show the stored signature if present, otherwise the signature pad
        if (file.exists()) {
            findViewById<SignaturePad>(R.id.signaturePadContact).visibility = View.GONE
            findViewById<ImageView>(R.id.imagViewSignaturePadContact).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imagViewSignaturePadContact).setImageBitmap(BitmapFactory.decodeFile(file.absolutePath))
            // With a stored file, Next and the save button are enabled but enableSave stays false,
            // so leaving the screen keeps the stored file.
            enableDisableButtons(true, false, true)
        } else {
            findViewById<SignaturePad>(R.id.signaturePadContact).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imagViewSignaturePadContact).visibility = View.GONE
            enableDisableButtons(false, false, false)
        }
    }

    private fun onSaveSignatureClick() {

        if (enableSignatureSave) {

            if (!faAssignment!!.contact_header.isNullOrEmpty()) {

                // The typed name is copied into the matching slug only when contact_header is set
                // and the field is not empty.
                if (findViewById<EditText>(R.id.editTxtSignContact).text.isNotEmpty()) {
                    val slug = faAssignment!!.faSlugs.firstOrNull { it.slug.equals(faAssignment!!.contact_header, ignoreCase = true) }
                    if (slug != null) {
                        slug.name = findViewById<EditText>(R.id.editTxtSignContact).text.toString()
                    }
                }
            }

            // An empty field falls back to the hint, which is the slug's name or an empty string.
            if (findViewById<EditText>(R.id.editTxtSignContact).text.isEmpty()) {
                faAssignment!!.contact_name = findViewById<EditText>(R.id.editTxtSignContact).hint.toString()
            }

            val signatureBitmap = findViewById<SignaturePad>(R.id.signaturePadContact).signatureBitmap
            // The file is named "contactSignature.png" and keyed by the assignment id, so each new
            // save targets the same name.
            val file = saveSignature(faAssignment!!.id, "contactSignature.png", signatureBitmap)
            faAssignment?.signature2 = file.absolutePath
            faAssignment!!.createOrUpdate()
        }
    }

    // Asks for confirmation before deleting the signature
    private fun onDeleteSignatureClick() {
        alertDialogHelper!!.alertMessageConfirm(this, getString(R.string.confirmIMySelfSignatureDelete), getString(R.string.iMySelfSignature_alertTitle_notice), findViewById<Button>(R.id.buttonClearResponsibleSignature).id)
    }

    /**
     * Argument order is next, save, then button. The save button's enabled state is kept apart
     * from the save flag. For example, (true, false, true) is used when a stored file is shown.
     */
    private fun enableDisableButtons(enableNext: Boolean, enableSave: Boolean, enableSaveButton: Boolean) {
        findViewById<Button>(R.id.buttonSaveContactSignature).isEnabled = enableSaveButton
        this.enableSignatureSave = enableSave
        this.enableSignatureNext = enableNext
    }

    private fun onFinishButtonClick() {
        if (this.enableSignatureNext) {
            // Saves first, so signature2 points at the new file before isSigned is persisted.
            onSaveSignatureClick()
            faAssignment!!.isSigned = true
            // The seconds since timeStamp, from getAgeInSeconds, are added to duration, and
            // timeStamp is then set to 0. For example, a duration of 120 plus 30 elapsed seconds
            // gives 150.
            faAssignment!!.duration =
                faAssignment!!.duration + getAgeInSeconds(faAssignment!!.timeStamp)
            faAssignment!!.timeStamp = 0
            faAssignment!!.createOrUpdate()
            val intent = Intent(applicationContext, AssignmentDetailViewActivity::class.java)
            intent.putExtra("AssignmentID", faAssignment!!.id)
            // CLEAR_TOP finishes the activities above an existing detail screen, this one
            // included, instead of stacking a new detail screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        } else alertDialogHelper!!.alertMessage(this, getString(R.string.alertResponsibleSignatureSignFirst), getString(R.string.responsibleSignature_alertTitle_notice))
    }

    override fun confirmOnClick(onClickButton: Int, confirm: Boolean, editText: String) {
        // The dialog reports the clear button's id, which was passed in onDeleteSignatureClick, so
        // only answers for that dialog are handled here.
        if (onClickButton == findViewById<Button>(R.id.buttonClearResponsibleSignature).id && confirm) {

            findViewById<SignaturePad>(R.id.signaturePadContact).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imagViewSignaturePadContact).visibility = View.GONE
            // The file is removed, then the path is emptied and the assignment is marked unsigned
            // and persisted. Clearing the pad then fires onClear, which disables the buttons.
            deleteFileFromDB(File(faAssignment!!.signature2 ?: ""))
            faAssignment!!.signature2 = ""
            faAssignment!!.isSigned = false
            faAssignment!!.createOrUpdate()
            findViewById<SignaturePad>(R.id.signaturePadContact).clear()
            buttonClearResponsibleOnClick = false

        } else if (onClickButton == findViewById<Button>(R.id.buttonClearResponsibleSignature).id && !confirm) {
            // A cancel only lifts the block that the clear button placed on save and back.
            buttonClearResponsibleOnClick = false
        }
    }

    override fun onResume() {
        super.onResume()
        // These flags are reset so that buttons pressed before the screen was left do not keep
        // blocking each other.
        onFinishButtonClick = false
        buttonClearResponsibleOnClick = false
    }

    override fun onPause() {
        super.onPause()
        // Whenever the screen leaves the foreground, a fresh pad signature is persisted, gated by
        // enableSignatureSave.
        onSaveSignatureClick()
    }
}
