/*
 * Opens one audit question's answer or commentary in a full-screen editor, writes each edit
 * straight into the Realm-backed question, and reports on close whether the value changed.
 * onCreate reads the ExpandText extra, loads the question by id and its first answer, sets up the
 * input field, and attaches a TextWatcher that saves on every change. Answer edits go through
 * saveText, which also stamps the current global signature on the question; if the question
 * already holds a different signature, alertChangeGlobalSignature asks first. onBackClicked loads
 * the stored value again and compares it with oldValue, captured in onCreate, to pick the result
 * code.
 */
package com.jalneto.firstaudit.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.FAAnswer
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.saveSignature
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.sharedPrefs
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import kotlinx.android.synthetic.main.activity_edit_text_expanded.*
import java.io.File

class ExpandTextActivity : AppCompatActivity() {
    /**
     * Created in onCreate; while it is null, alertChangeGlobalSignature shows nothing and the edit
     * is not saved.
     */
    private var alertDialog: AlertDialogUtility? = null
    /**
     * Parcelable extra holding the question id, edit type, assignment id and commentary id; it
     * stays null without the extra, and then back only closes the screen.
     */
    private var expandText: ExpandText? = null
    /**
     * Stored value when the screen opened, set by the edit type; onBackClicked compares the stored
     * value with it, so an answer "12" edited to "13" returns RESULT_OK, while one edited back to
     * "12" returns RESULT_CANCELED.
     */
    private var oldValue: String = ""

    /**
     * Stays null when the module is off, the saved path is empty or the file is missing; saveText
     * then clears the question's signature path.
     */
    private var globalSignatureBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_text_expanded)
        alertDialog = AlertDialogUtility(this)

        expandQuestionDescriptionLayout.setBackgroundColor(configurationModules.colors.c7)

        backButton.setColorFilter(configurationModules.colors.c2)
        expandQuestionDescription.setTextColor(configurationModules.colors.c8)

        if (configurationModules.enabledModules.globalSignatures) {
            val globalSignatureString = sharedPrefs.getValue(sharedPrefs.keyGlobalSignature, "") as String
            if (globalSignatureString.isNotEmpty()) {
                val signatureFile = File(globalSignatureString)
                if (signatureFile.exists()) {
                    globalSignatureBitmap = BitmapFactory.decodeFile(signatureFile.absolutePath)
                }
            }
        }

        if (intent.hasExtra("expandText")) {
            expandText = intent.getParcelableExtra("expandText")
            expandText?.also { expanded ->
                val question = FAQuestion().queryFirst { equalTo("questionID", expanded.questionId) }
                question?.also { q ->
                    val answer = q.faAnswers.firstOrNull()
                    answer?.also { a ->
                        expandQuestionDescription.text = a.name
                        editTextExpandEditText.requestFocus()

                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showSoftInput(editTextExpandEditText, InputMethodManager.SHOW_FORCED)

                        // In answer mode, number questions get a decimal keypad, and commas become
                        // dots so "3,5" shows as "3.5".
                        if (q.type == "number" && expanded.type == ExpandType.TEXT_QUESTION) {
                            editTextExpandEditText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                            editTextExpandEditText.setText(a.answer.replace(",", "."))
                        } else {
                            editTextExpandEditText.inputType = InputType.TYPE_CLASS_TEXT or
                                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                                    InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or
                                    InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE or
                                    InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        }

                        // The edit type picks which stored value becomes the starting text and
                        // oldValue.
                        when (expanded.type) {
                            ExpandType.TEXT_QUESTION -> {
                                oldValue = a.answer
                                editTextExpandEditText.hint = string(R.string.hintAntwort)
                            }

                            ExpandType.COMMENTARY -> {
                                oldValue = q.commentary
                                editTextExpandEditText.hint = string(R.string.hintCommentary)
                            }
                        }

                        editTextExpandEditText.setText(if (q.type == "number" && expanded.type == ExpandType.TEXT_QUESTION) oldValue.replace(",", ".") else oldValue)
                        // Puts the cursor after the prefilled text.
                        editTextExpandEditText.setSelection(oldValue.length)

                        // Saves on every text change, so there is no separate save step and each
                        // keystroke writes to Realm.
                        editTextExpandEditText.addTextChangedListener(object : TextWatcher {
                            override fun afterTextChanged(newText: Editable) {
                                when (expanded.type) {
                                    ExpandType.TEXT_QUESTION -> {
                                        // Comparing with the stored answer means that restoring
                                        // the old text after a declined dialog writes nothing and
                                        // opens no new dialog.
                                        if (newText.toString() != a.answer) {
                                            // An already answered question with a stored signature asks before
                                            // replacing it, unless the stored signature equals the global one
                                            if (q.globalSignature.isNotEmpty() && a.answer.isNotEmpty()) {
                                                if (q.globalSignature.isNotEmpty()) {
                                                    val signatureFile = File(q.globalSignature)
                                                    if (signatureFile.exists()) {
                                                        val oldSignatureBitmap = BitmapFactory.decodeFile(signatureFile.absolutePath)
                                                        // Bitmap.sameAs checks size and pixels; sameAs(null)
                                                        // is false, so with no global signature loaded the
                                                        // dialog is shown.
                                                        if (oldSignatureBitmap.sameAs(globalSignatureBitmap)) {
                                                            saveText(q, a, expanded.assignmentId, newText.toString())
                                                        } else {
                                                            alertChangeGlobalSignature(q, a, expanded.assignmentId, newText.toString())
                                                        }
                                                    } else {
                                                        // With no stored signature file there is nothing to
                                                        // keep, so the edit is saved directly.
                                                        saveText(q, a, expanded.assignmentId, newText.toString())
                                                    }
                                                } else {
                                                    alertChangeGlobalSignature(q, a, expanded.assignmentId, newText.toString())
                                                }
                                            } else {
                                                saveText(q, a, expanded.assignmentId, newText.toString())
                                            }
                                        }
                                    }

                                    ExpandType.COMMENTARY -> {
                                        // Commentary edits skip all signature handling.
                                        if (q.commentary != newText.toString()) {
                                            q.commentary = newText.toString()
                                            q.createOrUpdate()
                                        }
                                    }
                                }
                            }

                            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
                            }

                            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                            }

                        })

                        if(editTextExpandEditText == null) {
                            finish()
                        }
                    } ?: finish()
                }
            }
        }

        // The toolbar back button takes the same result path as the system back key.
        backButton.setOnClickListener {
            onBackClicked()
        }
    }

    /**
     * Replaces the signature path with a new copy of the global bitmap, or with an empty string
     * when there is none, then sets the answer and persists both through the question's
     * createOrUpdate.
     */
    private fun saveText(question: FAQuestion, faAnswer: FAAnswer, assignmentId: String, newText: String) {
        question.globalSignature = globalSignatureBitmap?.run {
            val file = saveSignature(assignmentId, question.questionID, this, isGlobalSignature = true)
            file.absolutePath
        } ?: ""
        faAnswer.answer = newText
        question.createOrUpdate()
    }

    /**
     * Confirming saves the edit; declining puts the stored answer back and the cursor at its end,
     * which the watcher treats as unchanged.
     */
    private fun alertChangeGlobalSignature(question: FAQuestion, faAnswer: FAAnswer, assignmentId: String, newText: String) {
        alertDialog?.run {
            // Every differing keystroke can reach this again, so an open dialog is closed before a
            // new one is shown.
            if (this.dialog != null && this.dialog?.isShowing!!) this.dialog?.dismiss()
            this.alertConfirmMessage(
                R.string.Dashboard_alertTitle_notice,
                R.string.checklist_alertBody_clear,
                callBack = object : AlertDialogUtility.AlertCallBack {
                    override fun confirmAlertOnBottomClick(didConfirm: Boolean) {
                        if (didConfirm) saveText(question, faAnswer, assignmentId, newText)
                        else {
                            editTextExpandEditText.setText(faAnswer.answer)
                            editTextExpandEditText.setSelection(faAnswer.answer.length)
                        }
                    }
                }
            )
        }
    }

    /**
     * onBackClicked sets the result and finishes before the default back handling runs.
     */
    override fun onBackPressed() {
        onBackClicked()
        super.onBackPressed()
    }

    /**
     * Loads the question again so that the result reflects what the watcher has saved, not the
     * state held in onCreate.
     */
    private fun onBackClicked() {
        expandText?.also { expanded ->
            val question = FAQuestion().queryFirst { equalTo("questionID", expanded.questionId) }
            question?.also { q ->
                val answer = q.faAnswers.firstOrNull()
                answer?.also { a ->
                    val returnIntent = Intent()
                    returnIntent.putExtra("questionId", q.questionID)
                    // The value compared depends on the edit type: the saved answer or the saved
                    // commentary.
                    val newText = when(expanded.type){
                        ExpandType.TEXT_QUESTION -> {
                            // The answer id is returned only for answer edits; commentary results
                            // carry the commentary id instead.
                            returnIntent.putExtra("answerId", a.answerId)
                            a.answer
                        }

                        ExpandType.COMMENTARY ->{
                           returnIntent.putExtra("commentaryId", expanded.commentaryId)
                           q.commentary
                        }

                        else ->{
                            ""
                        }
                    }
                    // For a commentary that went from "" to "ok", the result is RESULT_OK with
                    // questionId and commentaryId; an unchanged value gives RESULT_CANCELED with
                    // the same extras.
                    setResult(
                        if(newText != oldValue) Activity.RESULT_OK else Activity.RESULT_CANCELED,
                        returnIntent)
                    finish()
                }
            }
        }
        // Without the extra, question or answer there is nothing to return, and the screen still closes.
        if (!isFinishing) finish()
    }
}
