/*
 * Collects a global signature for an assignment on a pad, saves it as a PNG, records the file path
 * in shared preferences and then opens the checklist editor. onCreate reads the intent extras,
 * clears the stored signature path and wires the pad listener. That listener decides whether
 * saving and moving on are allowed. Two flags stop the next/back buttons and the clear button from
 * acting in the same round. The clear confirmation callback and onResume release those flags.
 * Saving happens only inside onFinishButtonClick, just before the next screen is launched.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.github.gcacace.signaturepad.views.SignaturePad
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.saveSignature
import com.jalneto.firstaudit.ui.activities.editChecklist.EditChecklistActivity
import com.jalneto.firstaudit.utility.AlertDialogHelper
import com.jalneto.firstaudit.utility.DelegateAlertDialog

import kotlinx.android.synthetic.main.activity_global_signature.*

import org.jetbrains.anko.textColor

class GlobalSignatureActivity: AppCompatActivity(), DelegateAlertDialog {

    // Properties
    private var assignmentID = "assignmentID"
    /**
     * Written only by enableDisableButtons: the pad listener sets both true when a signature is
     * completed and false when the pad is cleared.
     */
    private var enableSignatureSave = false
    private var enableSignatureNext = false
    private var isRequiredQuestions = false
    private var canFinish = false
    /**
     * Guard flags: once next or back has been pressed, clear is ignored, and while a clear
     * confirmation is pending, next and back are ignored.
     */
    private var onFinishButtonClick = false
    private var buttonClearResponsibleOnClick = false

    private lateinit var alertDialogHelper: AlertDialogHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_global_signature)
        alertDialogHelper = AlertDialogHelper(this@GlobalSignatureActivity)
        // Applies the colors of the configuration module to the view
        configureView()
        //Data received by intent
        assignmentID = intent.getStringExtra("AssignmentID") ?: return
        // Reached only when an AssignmentID extra exists; without it onCreate returns above, so no
        // listeners are attached and the stored path is not reset.
        isRequiredQuestions = intent.getBooleanExtra("isRequiredQuestions", false)
        canFinish =  intent.getBooleanExtra("canFinish", false)
        //Reset String of signature path, New signature will be loaded
        sharedPrefs.putValue(sharedPrefs.keyGlobalSignature, "")
        // Signature Pad
        signaturePadGlobal.setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onStartSigning() {
                // Event triggered when the pad is touched
            }

            override fun onSigned() {
                // Event triggered when the pad is signed
                enableDisableButtons( true, true)
            }

            override fun onClear() {
                // Event triggered when the pad is cleared
                enableDisableButtons( false, false)
            }
        })

        // Sets its guard before the call so that a clear tap in the meantime opens no dialog;
        // onFinishButtonClick lowers it again when nothing is signed.
        buttonNextCheckListGlobal.setOnClickListener {
            if (buttonClearResponsibleOnClick == false) {
                onFinishButtonClick = true
                onFinishButtonClick()
            }
        }

        // If next or back already fired, this tap shows no dialog and only lowers the clear guard.
        buttonResetSignatureGlobal.setOnClickListener {
            if (onFinishButtonClick == false) {
                buttonClearResponsibleOnClick = true
                onDeleteSignatureClick()
            }
            else {
                buttonClearResponsibleOnClick = false
            }
        }
        // Raises the finish guard so that clear stays disabled until onResume resets it.
        buttonBackGlobalSign.setOnClickListener {
            if (buttonClearResponsibleOnClick == false) {
                onFinishButtonClick = true
                finish()
            }
        }

        signaturePadGlobal.setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onStartSigning() {
                // Event triggered when the pad is touched
            }

            override fun onSigned() {
                // Event triggered when the pad is signed
                enableDisableButtons( true, true)
            }

            override fun onClear() {
                // Event triggered when the pad is cleared
                enableDisableButtons( false, false)
            }
        })
    }

    /**
     * Locks portrait and applies palette c1 to the background and status bar, c2 to the three
     * buttons, and c4 to the pad and the label text.
     */
    private fun configureView(){
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        changStatusBarColor(configurationModules.colors.c1)
        globalSignatureLayout.setBackgroundColor(configurationModules.colors.c1)

        buttonBackGlobalSign.setBackgroundColor(configurationModules.colors.c2)
        signaturePadGlobal.setBackgroundColor(configurationModules.colors.c4)
        buttonNextCheckListGlobal.setBackgroundColor(configurationModules.colors.c2)
        textView2.textColor = configurationModules.colors.c4
        buttonResetSignatureGlobal.setBackgroundColor(configurationModules.colors.c2)

    }

    /**
     * Does nothing when nothing has been signed, so the preference keeps the empty value written
     * in onCreate.
     */
    private fun onSaveSignatureClick() {
        if (enableSignatureSave) {
            // saving the last signature
            val signatureBitmap = signaturePadGlobal!!.signatureBitmap
            val file = saveSignature(assignmentID, "globalSignature.png", signatureBitmap, isGlobalSignature = true)
            sharedPrefs.putValue(sharedPrefs.keyGlobalSignature, file.absoluteFile.toString())
        }
    }
    /**
     * The reset button id tags the dialog, and confirmOnClick matches the user's answer against
     * that id.
     */
    private fun onDeleteSignatureClick() {
        alertDialogHelper.alertMessageConfirm(this@GlobalSignatureActivity, getString(R.string.confirmGlobalSignatureDelete), getString(
            R.string.globalSignature_alertTitle_notice),
        buttonResetSignatureGlobal.id)
    }


    /**
     * The first argument controls next and the second controls save; every current call passes the
     * same value for both.
     */
    private fun enableDisableButtons(enableResponsibleNext: Boolean, enableResponsibleSave: Boolean) {
        enableSignatureSave = enableResponsibleSave
        enableSignatureNext = enableResponsibleNext
    }

    /**
     * Signed pad: saves, launches the editor with the intent values and closes. Blank pad: stays
     * here and shows the hint dialog.
     */
    private fun onFinishButtonClick() {
        if (enableSignatureNext) {
            onSaveSignatureClick()
            EditChecklistActivity.launch(this, assignmentID, isRequiredQuestions, canFinish)
            finish()
        } else {
            // The user stays on this screen, so Clear works again.
            onFinishButtonClick = false
            alertDialogHelper.alertMessage(this@GlobalSignatureActivity, getString(R.string.globalSignatures_label_hint), getString(
                R.string.responsibleSignature_alertTitle_notice))
        }
    }


    /**
     * Either answer to the reset dialog lowers the clear guard, but only a confirm erases the pad;
     * answers tagged with other ids are ignored.
     */
    override fun confirmOnClick(onClickButton: Int, confirm: Boolean, editText: String) {
        if ((onClickButton == buttonResetSignatureGlobal.id) && confirm) {
            signaturePadGlobal!!.clear()
            buttonClearResponsibleOnClick = false
        }
       else if ((onClickButton == buttonResetSignatureGlobal.id) && !confirm) {
           buttonClearResponsibleOnClick = false
        }
    }

    /**
     * Releases both guards whenever the screen comes back to the foreground, so a flag left raised
     * cannot lock the buttons.
     */
    override fun onResume() {
        super.onResume()
        onFinishButtonClick = false
        buttonClearResponsibleOnClick = false
    }


}
