// Stands in for SingleDateAndTimePicker: a row of NumberPicker wheels (weekday, day, month, year, hour, AM/PM, minute) over one Calendar.
package com.github.florent37.singledateandtimepicker

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import java.text.DateFormat
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Date

class SingleDateAndTimePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    fun interface OnDateChangedListener {
        fun onDateChanged(displayed: String?, date: Date?)
    }

    private val calendar = Calendar.getInstance()
    private val listeners = ArrayList<OnDateChangedListener>()
    private val symbols = DateFormatSymbols.getInstance()
    private var stepMinutes = 1
    private var monthNumbers = false
    private var amPm = false

    private val days = wheel(Calendar.DAY_OF_WEEK)
    private val daysOfMonth = wheel(Calendar.DAY_OF_MONTH)
    private val months = wheel(Calendar.MONTH)
    private val years = wheel(Calendar.YEAR)
    private val hours = wheel(Calendar.HOUR_OF_DAY)
    private val amPmWheel = wheel(Calendar.AM_PM)
    private val minutes = wheel(Calendar.MINUTE)

    init {
        orientation = HORIZONTAL
        days.visibility = View.GONE
        amPmWheel.visibility = View.GONE
        refresh()
    }

    val date: Date
        get() = calendar.time

    fun setDefaultDate(date: Date) {
        calendar.time = date
        refresh()
    }

    fun selectDate(calendar: Calendar) = setDefaultDate(calendar.time)

    fun addOnDateChangedListener(listener: OnDateChangedListener) {
        listeners += listener
    }

    fun setDisplayDays(display: Boolean) = show(days, display)
    fun setDisplayDaysOfMonth(display: Boolean) = show(daysOfMonth, display)
    fun setDisplayMonths(display: Boolean) = show(months, display)
    fun setDisplayYears(display: Boolean) = show(years, display)
    fun setDisplayHours(display: Boolean) = show(hours, display)
    fun setDisplayMinutes(display: Boolean) = show(minutes, display)

    fun setDisplayMonthNumbers(display: Boolean) {
        monthNumbers = display
        refresh()
    }

    fun setIsAmPm(isAmPm: Boolean) {
        amPm = isAmPm
        hours.tag = if (isAmPm) Calendar.HOUR else Calendar.HOUR_OF_DAY
        show(hours, hours.visibility == View.VISIBLE)
        refresh()
    }

    fun setStepMinutes(minutes: Int) {
        stepMinutes = minutes
        refresh()
    }

    /**
     * Sets the text colour of every row on every wheel, where the library colours only the
     * selected row.
     */
    fun setSelectedTextColor(color: Int) = wheels().forEach { it.setTextColor(color) }

    /**
     * Tints the whole widget's background with the colour at low alpha, where the library colours
     * only the band behind the selected row.
     */
    fun setSelectorColor(color: Int) = setBackgroundColor(Color.argb(0x30, Color.red(color), Color.green(color), Color.blue(color)))

    private fun wheels() = (0 until childCount).map { getChildAt(it) as NumberPicker }

    private fun show(wheel: NumberPicker, display: Boolean) {
        wheel.visibility = if (display) View.VISIBLE else View.GONE
        amPmWheel.visibility = if (amPm && hours.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }

    private fun wheel(field: Int) = NumberPicker(context).also { picker ->
        picker.tag = field
        picker.wrapSelectorWheel = false
        picker.setOnValueChangedListener { _, _, value ->
            val f = picker.tag as Int
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val keepDay = f == Calendar.MONTH || f == Calendar.YEAR
            if (keepDay) calendar.set(Calendar.DAY_OF_MONTH, 1)
            calendar.set(f, if (f == Calendar.MINUTE) value * stepMinutes else value)
            if (keepDay) calendar.set(Calendar.DAY_OF_MONTH, minOf(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
            refresh()
            val displayed = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(calendar.time)
            listeners.forEach { it.onDateChanged(displayed, calendar.time) }
        }
        addView(picker, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    private fun refresh() {
        for (picker in wheels()) {
            val f = picker.tag as Int
            val min = if (f == Calendar.YEAR) 1900 else calendar.getActualMinimum(f)
            val max = when (f) {
                Calendar.MINUTE -> 59 / stepMinutes
                Calendar.YEAR -> 2100
                else -> calendar.getActualMaximum(f)
            }
            val labels = when (f) {
                Calendar.DAY_OF_WEEK -> symbols.shortWeekdays.copyOfRange(1, 8)
                Calendar.MONTH -> if (monthNumbers) Array(12) { "%02d".format(it + 1) } else symbols.shortMonths.copyOf(12)
                Calendar.AM_PM -> symbols.amPmStrings
                Calendar.MINUTE -> Array(max + 1) { "%02d".format(it * stepMinutes) }
                else -> null
            }
            picker.displayedValues = null
            picker.minValue = min
            picker.maxValue = max
            picker.displayedValues = labels
            picker.value = if (f == Calendar.MINUTE) calendar.get(f) / stepMinutes else calendar.get(f)
        }
    }
}
