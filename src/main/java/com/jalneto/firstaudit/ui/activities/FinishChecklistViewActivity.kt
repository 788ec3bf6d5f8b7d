/*
 * Closes out an audit assignment. It loads the FAAssignment named by the "AssignmentID" intent
 * extra from Realm and lets the user set the day of service and whether defects were found. It
 * then either opens a signature screen or marks the assignment signed. initialize fetches the
 * record and, through nameNextActivity, fills the two signature flags that the next-button handler
 * dereferences, so onCreate must run it before any click can arrive. Edits live only in the
 * in-memory faAssignment until createOrUpdate writes them back, which happens in onPause, on every
 * button exit and when a missing date is defaulted.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.helper.DebugHelper
import com.jalneto.firstaudit.utility.getAgeInSeconds
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst

import kotlinx.android.synthetic.main.activity_finish_checklist_view.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor

import java.util.Calendar
import java.util.Date

class FinishChecklistViewActivity : AppCompatActivity(){

    /**
     * Set by initialize and replaced by onResume. Later code uses it with !!, so a stored record
     * whose id matches the AssignmentID extra is required.
     */
    private var faAssignment: FAAssignment? = null
    private var dateTimePicker: SingleDateAndTimePicker? = null
    private var leftSelected: GradientDrawable? = null
    /**
     * Both flags are filled by nameNextActivity from default shared preferences. Each defaults to
     * true when its key has never been stored.
     */
    private var responsibleSignature : Boolean? = null
    private var iMySelfSignature : Boolean? = null

    private var nextActivityName:String = ""

    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finish_checklist_view)
        configureView()
        initialize()

        leftSelected = GradientDrawable()
        leftSelected!!.setColor(configurationModules.colors.c2)
        leftSelected!!.cornerRadii = floatArrayOf(50f, 0f, 10f, 0f, 0f, 0f, 0f, 0f)

        // A picked date only updates the in-memory assignment. It is saved on the next pause or
        // button exit.
        dateTimePicker!!.addOnDateChangedListener(object : SingleDateAndTimePicker.OnDateChangedListener{
            override fun onDateChanged(displayed: String?, date: Date?) {
                faAssignment!!.dayOfService = date
            }
        })

        textViewKeineMangel.setOnClickListener {
            faAssignment!!.mangel = false
            setKeineMangelView()
        }

        textViewMangelVorhanden.setOnClickListener {
            faAssignment!!.mangel = true
            setMangelVorhandView()
        }

        // The branch order gives the user's own signature priority over the responsible person's.
        // Only when neither is required does this screen complete the audit itself. Example:
        // iMySelf false and responsible true opens ContactSignatureActivity.
        buttonNextSignature.setOnClickListener {
            when {
                iMySelfSignature!! -> {
                    faAssignment!!.createOrUpdate()
                    startActivity<UserSignatureActivity>("AssignmentID" to faAssignment!!.id)
                }
                responsibleSignature!! -> {
                    faAssignment!!.createOrUpdate()
                    startActivity<ContactSignatureActivity>("AssignmentID" to faAssignment!!.id)
                }
                else -> {
                    faAssignment!!.isSigned = true
                    // Adds getAgeInSeconds(timeStamp) to the accumulated duration, then zeroes
                    // timeStamp. Example: a duration of 600 and a call returning 120 gives 720.
                    faAssignment!!.duration +=  getAgeInSeconds(faAssignment!!.timeStamp)
                    faAssignment!!.timeStamp = 0L
                    faAssignment!!.createOrUpdate()

                    finish()
                }
            }
        }

        buttonBackChecklistDetails.setOnClickListener {
            faAssignment!!.createOrUpdate()
            finish()
        }


    }

    /**
     * Locks the screen to portrait and applies the configured palette. It ends with the no-defects
     * styling as the default, which initialize switches only if the stored mangel is true.
     */
    private fun configureView() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        changStatusBarColor(configurationModules.colors.c1)
        finishChecklistLayout.setBackgroundColor(configurationModules.colors.c1)
        buttonBackChecklistDetails.setBackgroundColor(configurationModules.colors.c2)
        textViewFinalize.textColor = configurationModules.colors.c4
        textViewAuditCompleted.textColor = configurationModules.colors.c4
        dateTimePickerSign.setSelectedTextColor(configurationModules.colors.c2)
        textViewDefectsIdentufued.textColor = configurationModules.colors.c4
        buttonNextSignature.setBackgroundColor(configurationModules.colors.c2)
        setKeineMangelView()

    }

    private fun initialize(){

        faAssignment = FAAssignment().queryFirst{equalTo("id", intent.getStringExtra("AssignmentID"))}

        // The picker is resolved through de.mcr.checklist.R, not this app's R class.
        dateTimePicker = findViewById(de.mcr.checklist.R.id.dateTimePickerSign)
        if (faAssignment!!.dayOfService != null) {
            // Any exception from setDefaultDate is logged and swallowed, leaving the picker on its
            // own initial date.
            try {
                Log.d("FinishChecklistView",faAssignment!!.dayOfService.toString())
                dateTimePicker!!.setDefaultDate(faAssignment!!.dayOfService!!)
            }
            catch (e:Exception){
                DebugHelper.writeExceptionError("FinishChecklistView initialize", "",e.toString())
                Log.d("FinishChecklistView",e.toString())
            }
        }
        else {
            // With no stored date, the current moment is shown and saved at once, so a reopened
            // screen finds a date.
            val cal= Calendar.getInstance()
            dateTimePicker!!.selectDate(Calendar.getInstance())
            faAssignment!!.dayOfService =cal.time
            faAssignment!!.createOrUpdate()
        }

        if (faAssignment?.mangel!!){
            setMangelVorhandView()
        }
        buttonNextSignature.text = nameNextActivity()
    }

    private fun nameNextActivity(): String {
        // Reads which signatures are required and picks the button label accordingly
        val sPrefer = PreferenceManager.getDefaultSharedPreferences(this)
        val responsible = sPrefer.getBoolean("responsible", true)
        val iMyself = sPrefer.getBoolean("iMySelf", true)

        responsibleSignature = responsible
        iMySelfSignature = iMyself
        var nameOfActivity = ""
        // The label is "finish" only when both preferences are false. Every other combination
        // shows "next", matching the click handler's routing.
        if (!iMySelfSignature!!) {
            nameOfActivity = if (!responsibleSignature!!) {
                resources.getString(R.string.finalize_button_finish)
            } else{
                resources.getString(R.string.finalize_button_next)
            }
        }
        else {
            nameOfActivity = resources.getString(R.string.finalize_button_next)
        }
        nextActivityName = nameOfActivity
        return  nameOfActivity
    }

    /**
     * The selected "no defects" option gets a c2 fill with c3 text, and the other option gets a
     * transparent fill with a c2 outline. cornerRadii takes x/y pairs for top-left, top-right,
     * bottom-right and bottom-left, so this array rounds only the left corners.
     */
    private fun setKeineMangelView() {
        val viewLeft = GradientDrawable()
        viewLeft.shape = GradientDrawable.RECTANGLE
        viewLeft.cornerRadii = floatArrayOf(25f, 25f,0f,0f,0f,0f,25f,25f)
        viewLeft.setColor(configurationModules.colors.c2)

        val viewRight = GradientDrawable()
        viewRight.shape = GradientDrawable.RECTANGLE
        viewRight.cornerRadii = floatArrayOf(0f, 0f,25f,25f,25f,25f,0f,0f)
        viewRight.setColor(Color.TRANSPARENT)
        viewRight.setStroke(3, configurationModules.colors.c2)

        textViewKeineMangel.setTextColor(configurationModules.colors.c3)
        textViewMangelVorhanden.setTextColor(configurationModules.colors.c2)

        textViewKeineMangel.background = viewLeft
        textViewMangelVorhanden.background = viewRight
    }

    /**
     * This mirrors setKeineMangelView: the filled shape, here rounded on the right, goes on
     * textViewMangelVorhanden. The outlined left-rounded shape goes on textViewKeineMangel.
     */
    private fun setMangelVorhandView() {
        val viewLeft = GradientDrawable()
        viewLeft.shape = GradientDrawable.RECTANGLE
        viewLeft.cornerRadii = floatArrayOf(0f, 0f,25f,25f,25f,25f,0f,0f)
        viewLeft.setColor(configurationModules.colors.c2)

        val viewRight = GradientDrawable()
        viewRight.shape = GradientDrawable.RECTANGLE
        viewRight.cornerRadii = floatArrayOf(25f, 25f,0f,0f,0f,0f,25f,25f)
        viewRight.setColor(Color.TRANSPARENT)
        viewRight.setStroke(3, configurationModules.colors.c2)


        textViewKeineMangel.setTextColor(configurationModules.colors.c2)
        textViewMangelVorhanden.setTextColor(configurationModules.colors.c3)

        textViewKeineMangel.background = viewRight
        textViewMangelVorhanden.background = viewLeft
    }

    /**
     * Re-reads the record whenever the screen returns to the foreground, for example from a
     * signature screen, so it reflects what is stored now. onPause has already saved the local
     * edits.
     */
    override fun onResume() {
        super.onResume()
        faAssignment = FAAssignment().queryFirst{equalTo("id",intent.getStringExtra("AssignmentID"))}
    }

    /**
     * Runs on every pause, including when a signature screen opens and when finish() closes this
     * one.
     */
    override fun onPause() {
        super.onPause()
        faAssignment!!.createOrUpdate()
    }

}
