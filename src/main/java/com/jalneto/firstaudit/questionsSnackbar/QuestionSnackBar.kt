/*
 * Builds a bottom bar that asks the user for one answer: either a choice from a list of strings
 * through a NumberPicker, or a date or date-and-time through a SingleDateAndTimePicker, as chosen
 * by SnackBarType. The companion make finds a parent from a given view, inflates the snackbar
 * layout as a QuestionSnackBarView and passes it to the constructor. The constructor's init styles
 * the bar, shows and configures the picker that matches the type, and wires the two buttons.
 * Confirming reports the picked index or date to SnackBarCallback, clearing reports the callback's
 * defaults, and both then dismiss the bar.
 */
package com.jalneto.firstaudit.questionsSnackbar

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.findSuitableParent
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.extensions.vibrate
import java.util.Date
import org.jetbrains.anko.textColor

/**
 * The content view is handed to the base class twice, as the view to show and as its
 * ContentViewCallback, so QuestionSnackBarView drives the in and out animations. contentList and
 * defaultValueIndex are read only for TEXT, and defaultValueDate only for DATE and DATE_TIME.
 */
class QuestionSnackBar(
    val title: String = App.newInstance.string(
        R.string.snackTitleRevisorLabel
    ),
    val parent: ViewGroup,
    private var contentList: Array<out String>? = emptyArray(),
    defaultValueIndex: Int,
    defaultValueDate: Date,
    content: QuestionSnackBarView,
    private val type: SnackBarType,
    private val ctx : Context,
    callback : SnackBarCallback
) :
    BaseTransientBottomBar<QuestionSnackBar>(parent, content, content) {
    init {
        // A transparent background lets the inflated layout's own styling show in place of the
        // bar's default background.
        view.setBackgroundColor(ContextCompat.getColor(view.context, android.R.color.transparent))

        // Remove the padding to match the parent
        view.setPadding(0, 0, 0, 0)

        // Set the width of the Snackbar to match the parent
        val layoutParams = view.layoutParams
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT

        // With an indefinite duration the bar never times out; it stays until something dismisses
        // it, here either of the two buttons.
        duration = LENGTH_INDEFINITE
        val finish = view.findViewById<TextView>(R.id.buttonQuestionFinish)
        // Confirm looks up the same picker id that the type branch below configured, so each
        // type's listener and its setup must use the same view id.
        finish.setOnClickListener {
            when(type){
                SnackBarType.TEXT -> {
                    val picker = view.findViewById<NumberPicker>(R.id.snackBarNumberPicker)
                    // picker.value is an index into contentList because minValue is 0, and endDate
                    // stays null; with ["A","B","C"] and "C" selected, the callback gets index 2.
                    callback.confirmOnClick(picker.value)
                    dismissSnack()
                }
                SnackBarType.DATE -> {
                    val picker = view.findViewById<SingleDateAndTimePicker>(R.id.dateTimePickerSign)
                    // DATE and DATE_TIME differ only in which columns the picker shows, so both
                    // report picker.date the same way and leave index at -1.
                    callback.confirmOnClick(endDate = picker.date)
                    dismissSnack()
                }
                SnackBarType.DATE_TIME -> {
                    val picker = view.findViewById<SingleDateAndTimePicker>(R.id.dateTimePickerSign)
                    callback.confirmOnClick(endDate = picker.date)
                    dismissSnack()
                }
            }
        }
        val clear = view.findViewById<TextView>(R.id.buttonQuestionClear)
        clear.setOnClickListener {
            // With no arguments the callback gets index -1 and a null date; a TEXT confirm never
            // produces -1, since the picker's minimum is 0.
            callback.confirmOnClick()
            dismissSnack()
        }


        val tittle  = view.findViewById<TextView>(R.id.textViewQuestionTittle)
        tittle.text = title



        // Each branch sets the same button labels and colors, then makes only its own picker
        // visible.
        when(type){
            SnackBarType.TEXT -> {

                clear.text = ctx.string(R.string.snackBarClearLabel)
                clear.textColor = configurationModules.colors.c5
                finish.text = ctx.string(R.string.snackFinishLabel)
                finish.textColor = configurationModules.colors.c5
                val picker = view.findViewById<NumberPicker>(R.id.snackBarNumberPicker)

                picker.visibility = View.VISIBLE
                picker.minValue = 0
                // TEXT requires a non-null contentList, or the !! throws. The range 0..size-1
                // makes the picker's value an index, so defaultValueIndex must fall inside it; for
                // example, 3 items give a maximum of 2.
                picker.maxValue = contentList!!.size - 1
                picker.value = defaultValueIndex
                // displayedValues shows the string at each index in place of the number.
                picker.displayedValues = contentList
                // Blocking descendant focus keeps the picker's inner text field from taking focus,
                // so values are chosen by scrolling only.
                picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
                // Without wrapping, the wheel stops at the first and last item instead of cycling
                // around.
                picker.wrapSelectorWheel = false


                // These color setters are guarded to API 29 (Q) and up, so older devices keep the
                // default picker colors.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    picker.setTextColor(configurationModules.colors.c2)
                    picker.outlineAmbientShadowColor = configurationModules.colors.c2
                    picker.outlineSpotShadowColor = configurationModules.colors.c2
                }


                // Each step of the wheel gives a short vibration as feedback.
                picker.setOnValueChangedListener { _, oldVal, newVal ->
                    // Check if the value has changed
                    if (oldVal != newVal) {
                        picker.context.vibrate()
                    }
                }
            }
            SnackBarType.DATE -> {
                clear.text = ctx.string(R.string.snackBarClearLabel)
                clear.textColor = configurationModules.colors.c5
                finish.text = ctx.string(R.string.snackFinishLabel)
                finish.textColor = configurationModules.colors.c5
                val picker = view.findViewById<SingleDateAndTimePicker>(R.id.dateTimePickerSign)
                picker.visibility = View.VISIBLE
                // The picker opens on defaultValueDate, which make fills with the current time
                // when the caller gives none.
                picker.setDefaultDate(defaultValueDate)

                //DISPLAY CONFIGURATION
                picker.setDisplayHours(false)
                // Hours, minutes and the days column are off, so the user picks only day of month,
                // month (shown with numbers) and year.
                picker.setDisplayMinutes(false)
                picker.setDisplayDays(false)
                picker.setDisplayMonthNumbers(true)
                picker.setDisplayMonths(true)
                picker.setDisplayYears(true)
                picker.setDisplayDaysOfMonth(true)



                picker.setSelectorColor(configurationModules.colors.c2)
                picker.setSelectedTextColor(configurationModules.colors.c3)
                // Every date change from the wheels triggers a vibration, matching the TEXT
                // picker's feedback.
                picker.addOnDateChangedListener { displayed, date ->
                    picker.context.vibrate()
                }

            }
            SnackBarType.DATE_TIME -> {

                clear.text = ctx.string(R.string.snackBarClearLabel)
                clear.textColor = configurationModules.colors.c5
                finish.text = ctx.string(R.string.snackFinishLabel)
                finish.textColor = configurationModules.colors.c5
                val picker = view.findViewById<SingleDateAndTimePicker>(R.id.dateTimePickerSign)
                picker.visibility = View.VISIBLE
                picker.setDefaultDate(defaultValueDate)


                //DISPLAY CONFIGURATION
                picker.setDisplayHours(true)
                // Same date columns as DATE, with hours and minutes added.
                picker.setDisplayMinutes(true)
                picker.setDisplayDays(false)
                picker.setDisplayMonthNumbers(true)
                picker.setDisplayMonths(true)
                picker.setDisplayYears(true)
                picker.setDisplayDaysOfMonth(true)
                //TIME CONFIGURATION
                picker.setIsAmPm(false)
                // A 24-hour clock with one-minute steps lets any minute of the day be picked.
                picker.setStepMinutes(1)

                picker.setSelectorColor(configurationModules.colors.c2)
                picker.setSelectedTextColor(configurationModules.colors.c3)
                picker.addOnDateChangedListener { displayed, date ->
                    picker.context.vibrate()
                }

            }
        }

    }

    /**
     * Both buttons close the bar through this one method after notifying the callback.
     */
    private fun dismissSnack(){
        dismiss()
    }


    companion object {
        /**
         * Makes a question snackbar attached to a suitable parent found from `view`.
         *
         * @param view The view to find a parent from.
         * @param contentList values shown by the picker, only required in case type is TEXT
         * @param defaultValueIndex value by default for case type is TEXT, index into contentList
         * @param defaultValueDate value by default for cases type is DATE or DATE_TIME
         * @param type kind of picker to show
         * @param title title shown on the snackbar
         * @param context context used to resolve the button labels
         * @param callback receives the selected value
         */
        fun make(
            view: View,
            contentList: Array<String>?,
            defaultValueIndex: Int = 0,
            defaultValueDate: Date = Date(),
            type: SnackBarType,
            title : String = "",
            context: Context,
            callback: SnackBarCallback

        ): QuestionSnackBar {
            // When no parent is found, make throws IllegalArgumentException instead of building a
            // bar.
            val parent = view.findSuitableParent()
                ?: throw IllegalArgumentException(
                    "No suitable parent found from the given view. Please provide a valid view."
                )

            // The view is inflated with attachToRoot false, so the base bar adds it to the parent
            // itself.
            val contentView = LayoutInflater.from(view.context).inflate(
                R.layout.snackbar_layout, parent, false
            )
            // The cast requires the root of snackbar_layout to be a QuestionSnackBarView;
            // otherwise it throws ClassCastException.
            val customView  = contentView  as QuestionSnackBarView
            // Arguments are passed by position in constructor order, with title first.
            return QuestionSnackBar(title, parent, contentList, defaultValueIndex, defaultValueDate, customView, type , context, callback)
        }
    }


}
