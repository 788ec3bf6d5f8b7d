/*
 * Schedules one repeating alarm per audit tour and shows the notification that those alarms lead
 * to. setNotification cancels the alarms from the previous run using the highest index stored in
 * shared preferences, clears posted notifications if the user changed, then walks the tour list.
 * Each tour with a parseable notification date goes to scheduleNotification, which registers an
 * AlarmManager broadcast to AlarmReceiver whose request code is the tour's list index. The stored
 * index and user name are written during and after the loop, so each run can undo the previous
 * one. showNotification is the display side: it posts a notification whose tap opens
 * NotificationActivity with the tour's details.
 */
package com.jalneto.firstaudit.notification

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.MapperExtensions
import com.jalneto.firstaudit.extensions.convertStringToCalendar
import com.jalneto.firstaudit.extensions.convertStringToDate
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.ui.activities.NotificationActivity
import java.util.Calendar
import java.util.Date

/**
 * Holds no fields; all state that carries over between calls lives in shared preferences under the
 * keyNotificationID and keyNotificationUser keys.
 */
class NotificationUtils {


    /**
     * Does nothing while the stored JSON string is empty, so no alarms are cancelled or scheduled
     * before that data exists.
     */
    fun setNotification(application: Application) {

        // kill all alarms...
        val jsonString: String = App.sharedPrefs!!.getValue(App.sharedPrefs!!.keyJsonString, "") as String
        if (jsonString != "") {
            // end time of the previous tour is kept when a tour has no end date
            var notificationEndTime = 24f
            // Alarms set on the previous run used request codes 0 through this stored index, so
            // they are cancelled before the list is rescheduled.
            val notificationID = sharedPrefs.getValue(sharedPrefs.keyNotificationID, 0) as Int
            // The index is reset to 0 before cancelling; if the tour list turns out empty, it
            // stays 0, and the next run cancels request code 0 only.
            if (notificationID >= 0) {
                sharedPrefs.putValue(sharedPrefs.keyNotificationID, 0)
                cancelAltNotification(application, notificationID)
            }

            // if userName from local storage changed, killall the notification
            if (sharedPrefs.getValue(sharedPrefs.keyUserName, "") != sharedPrefs.getValue(sharedPrefs.keyNotificationUser, "")) {
                // Only removes notifications already posted; the alarms themselves are handled by
                // the index-based cancel above.
                val mNotificationManager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                mNotificationManager.cancelAll()
            }



            // The lambda's notificationID shadows the outer value and is the tour's list index. It
            // becomes the alarm's request code and is stored after each tour, so three tours give
            // codes 0, 1 and 2 and leave 2 stored; the next run then cancels 0 through 2.
            MapperExtensions.getJsonData().tours.forEachIndexed { notificationID, tour ->

                val notificationPeriod = tour.period
                val notificationDays = tour.notification_days
                val notificationDescription = tour.name
                val notificationTitle = application.resources.getString(R.string.notification_description)
                val notificationDateEnd = tour.end_notification_date
                if (notificationDateEnd !== null) {
                    val notificationDateInputEnd = notificationDateEnd["date"]
                    if (notificationDateInputEnd !== null) {
                        val calendarNotification = notificationDateInputEnd.convertStringToCalendar("yyyy-MM-dd HH:mm:ss.SSSS")
                        val timeHour = calendarNotification.get(Calendar.HOUR_OF_DAY)
                        val timeMinute = calendarNotification.get(Calendar.MINUTE)
                        // Encodes a time as hour plus minutes divided by 100, so 17:45 becomes
                        // 17.45. Because minutes stay below 0.60, these values sort in time order.
                        // The default 24 stands for the end of the day.
                        notificationEndTime = (timeHour + timeMinute * 0.01).toFloat()
                    }
                }
                val notification = tour.notification

                if (notification !== null) {
                    val notificationDateInput = notification["date"]
                    if (notificationDateInput !== null) {
                        val dateNotification = notificationDateInput.convertStringToDate("yyyy-MM-dd HH:mm:ss.SSSS")
                        if (dateNotification !== null) {
                            // A tour without a notification map, without a "date" entry or with an
                            // unparseable date gets no alarm, but its index is still stored below.
                            scheduleNotification(
                                    application,
                                    dateNotification,
                                    notificationDateInput,
                                    notificationID,
                                    notificationPeriod,
                                    notificationDescription,
                                    notificationTitle,
                                    notificationDays!!,
                                    notificationEndTime
                            )
                        }
                    }

                }


                // store current notificationID
                sharedPrefs.putValue(sharedPrefs.keyNotificationID, notificationID)

            }

            // Store current userName for new comparison
            sharedPrefs.putValue(sharedPrefs.keyNotificationUser, sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String)

        }
    }


    /**
     * Builds the broadcast intent with the tour's details and picks the repeat interval from
     * notificationPeriod. Only the time of day, the day of the month and the month are taken from
     * notificationTime; its year is never used.
     */
    private fun scheduleNotification(
            application: Application,
            notificationTime: Date,
            dateInput: String,
            notificationID: Int,
            notificationPeriod: Int,
            notificationDescription: String,
            notificationTitle: String,
            notificationDays: String,
            endNotificationTime: Float
    ) {
        // Notification periods
        // 1  -> one notification every day on a specific time
        // 2  -> one notification every week on a specific time
        // 3  -> one notification every month on a specific day and time
        // 4  -> one notification every year on a specific date and time
        // 5  -> one notification every 2 hours
        // 6  -> one notification every hour
        // 10 -> one notification every 2 weeks on a specific time
        // 11 -> one notification every 6 weeks on a specific time

        val alarmManager = application.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val calendar = Calendar.getInstance() // get a Calendar object with current time

        calendar.time = notificationTime

        val notificationHour = calendar.get(Calendar.HOUR_OF_DAY)
        val notificationMinute = calendar.get(Calendar.MINUTE)
        val notificationDay = calendar.get(Calendar.DATE)
        val notificationMonth = calendar.get(Calendar.MONTH)
        val notificationUserName = sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String

        // Same encoding as the end time, e.g. 08:05 becomes 8.05, passed along so the receiver
        // gets start and end in one format.
        val startNotificationTime = (notificationHour + notificationMinute * 0.01).toFloat()

        val alarmIntent = Intent(application.applicationContext, AlarmReceiver::class.java)

        alarmIntent
                .putExtra("NOTIFICATION_ID", notificationID)
                .putExtra("NotificationDescription", notificationDescription)
                .putExtra("NotificationTitle", notificationTitle)
                .putExtra("NotificationTime", dateInput)
                .putExtra("UserName", notificationUserName)
                .putExtra("NotificationPeriod", notificationPeriod)
                .putExtra("NotificationDays", notificationDays)
                .putExtra("EndNotificationTime", endNotificationTime)
                .putExtra("StartNotificationTime", startNotificationTime)

        Log.d("notification", "Notification tour: $notificationDescription, Begin um $dateInput, End um $endNotificationTime, Period $notificationPeriod, UserName $notificationUserName")
        var pendingIntent: PendingIntent
        // Request code is the tour index and FLAG_UPDATE_CURRENT is set, so a tour with the same
        // index replaces the extras of the existing PendingIntent, and setRepeating with an equal
        // PendingIntent replaces the earlier alarm. cancelNotification depends on this same code
        // and target class.
        pendingIntent = PendingIntent.getBroadcast(application, notificationID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)


        when (notificationPeriod) {
            1 -> {
                // Starts from today's date with only hour, minute and second replaced;
                // milliseconds keep the current value. The date's day is ignored here, so a date
                // on a Monday at 09:00 scheduled on a Wednesday first fires Wednesday 09:00. A
                // time already past today is passed on unchanged, not moved to the next day.
                val calendar = Calendar.getInstance()
                calendar[Calendar.HOUR_OF_DAY] = notificationHour
                calendar[Calendar.MINUTE] = notificationMinute
                calendar[Calendar.SECOND] = 0

                // getTimeInMillis: Returns the time represented by this Calendar, recomputing the time from its fields if necessary
                // daily AlarmManager.INTERVAL_DAY
                alarmManager.setRepeating(
                        AlarmManager.RTC_WAKEUP,
                        calendar.timeInMillis,
                        AlarmManager.INTERVAL_DAY,
                        pendingIntent
                ) // (type, startTime, intervall, pendingIntent)
            }
            2 -> {
                val calendar = Calendar.getInstance()
                calendar[Calendar.HOUR_OF_DAY] = notificationHour
                calendar[Calendar.MINUTE] = notificationMinute
                calendar[Calendar.SECOND] = 0
                // Weekly: the first trigger is today at the given time, so the weekday is the day
                // of scheduling.
                alarmManager.setRepeating(
                        AlarmManager.RTC_WAKEUP,
                        calendar.timeInMillis,
                        AlarmManager.INTERVAL_DAY * 7,
                        pendingIntent
                )
            }
            10 -> {
                val calendar = Calendar.getInstance()
                calendar[Calendar.HOUR_OF_DAY] = notificationHour
                calendar[Calendar.MINUTE] = notificationMinute
                calendar[Calendar.SECOND] = 0
                alarmManager.setRepeating(
                        AlarmManager.RTC_WAKEUP,
                        calendar.timeInMillis,
                        AlarmManager.INTERVAL_DAY * 7 * 2,
                        pendingIntent
                )
            }
            // Sets the day of the month from the date. The interval is fixed from the length of
            // the current month, e.g. 28 days when scheduled in a non-leap February, so later
            // repeats shift against that day in longer months.
            3 -> {
                val calendar = Calendar.getInstance()
                calendar[Calendar.DATE] = notificationDay
                calendar[Calendar.HOUR_OF_DAY] = notificationHour
                calendar[Calendar.MINUTE] = notificationMinute
                calendar[Calendar.SECOND] = 0

                alarmManager.setRepeating(
                        AlarmManager.RTC_WAKEUP,
                        calendar.timeInMillis,
                        AlarmManager.INTERVAL_DAY * numOfDayInMonth(),
                        pendingIntent
                )
            }
            // Sets month and day as well. The interval is 365 or 366 days, depending on the year
            // in which it is scheduled.
            4 -> {
                val calendar = Calendar.getInstance()
                calendar[Calendar.MONTH] = notificationMonth
                calendar[Calendar.DATE] = notificationDay
                calendar[Calendar.HOUR_OF_DAY] = notificationHour
                calendar[Calendar.MINUTE] = notificationMinute
                calendar[Calendar.SECOND] = 0
                alarmManager.setRepeating(
                        AlarmManager.RTC_WAKEUP,
                        calendar.timeInMillis,
                        AlarmManager.INTERVAL_DAY * numOfDayInYear(),
                        pendingIntent
                )
            }
            // Starts today at the given hour and minute, then repeats every hour around the clock.
            6 -> {
                // alle 1h
                val calendar = Calendar.getInstance()
                calendar[Calendar.HOUR_OF_DAY] = notificationHour
                calendar[Calendar.MINUTE] = notificationMinute
                calendar[Calendar.SECOND] = 0

                alarmManager.setRepeating(
                        AlarmManager.RTC_WAKEUP,
                        calendar.timeInMillis,
                        AlarmManager.INTERVAL_HOUR,
                        pendingIntent
                )
            }
            // Same start as the hourly case, with twice the interval.
            5 -> {
                // alle 2h
                val calendar = Calendar.getInstance()
                calendar[Calendar.HOUR_OF_DAY] = notificationHour
                calendar[Calendar.MINUTE] = notificationMinute
                calendar[Calendar.SECOND] = 0

                alarmManager.setRepeating(
                        AlarmManager.RTC_WAKEUP,
                        calendar.timeInMillis,
                        AlarmManager.INTERVAL_HOUR * 2,
                        pendingIntent
                )
            }
            11 -> {
                val calendar = Calendar.getInstance()
                calendar[Calendar.HOUR_OF_DAY] = notificationHour
                calendar[Calendar.MINUTE] = notificationMinute
                calendar[Calendar.SECOND] = 0
                // Six weeks, i.e. 42 days, counted from today at the given time.
                alarmManager.setRepeating(
                        AlarmManager.RTC_WAKEUP,
                        calendar.timeInMillis,
                        6 * 7 * AlarmManager.INTERVAL_DAY,
                        pendingIntent
                )
            }
            else -> {
                // Any other period value registers no alarm, although the PendingIntent above has
                // already been created.
                Log.d("notification", "we have no Notification")
            }

        }
    }

    private fun numOfDayInMonth(): Int {
        val mCalendar = Calendar.getInstance()
        // Moves the calendar to the first of the current month at 00:00:00 via set(year, month,
        // date, hour, minute, second); getActualMaximum then gives 28 to 31 for that month.
        mCalendar[mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), 1, 0, 0] = 0
        return mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    private fun numOfDayInYear(): Int {
        val mCalendar = Calendar.getInstance()
        // Jan 1 of the current year; the result is 366 in a leap year and 365 otherwise.
        mCalendar[mCalendar.get(Calendar.YEAR), 0, 1, 0, 0] = 0
        return mCalendar.getActualMaximum(Calendar.DAY_OF_YEAR)
    }

    private fun cancelAltNotification(application: Application, countNotificationId: Int) {
        if (countNotificationId >= 0) {
            // The range is inclusive, so a stored index of 2 cancels request codes 0, 1 and 2.
            for (i in 0..countNotificationId) {
                cancelNotification(application, i)
            }
        }
    }

    /**
     * PendingIntent matching ignores extras, so an intent with the same target class and request
     * code resolves to the PendingIntent that scheduleNotification registered.
     */
    private fun cancelNotification(application: Application, notificationID: Int) {
        val alarmIntent = Intent(application.applicationContext, AlarmReceiver::class.java)
        alarmIntent.putExtra("NOTIFICATION_ID", notificationID)

        val pendingIntent =
                PendingIntent.getBroadcast(application, notificationID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = application.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
        // Besides removing the alarm, this also cancels the PendingIntent itself, so a later
        // getBroadcast with the same code creates a new one.
        pendingIntent.cancel()
    }


    /**
     * Builds the activity intent with the tour's position, user name, id and description, and
     * posts it under notificationId.
     */
    fun showNotification(
        application: Application,
        stationPosition: Int,
        notifyUserName: String,
        notificationId: Int,
        notificationDescription: String,
        ) {

        val intent = Intent(App.instance, NotificationActivity::class.java)
        intent.putExtra("POSITION", stationPosition)
        intent.putExtra("UserName", notifyUserName)
        intent.putExtra("notificationID", notificationId)
        intent.putExtra("NotificationDescription", notificationDescription)
        // NEW_TASK is needed because the activity is started from the application context, not an
        // activity; CLEAR_TOP clears activities above an existing NotificationActivity instance in
        // its task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Using notificationId as the request code keeps one PendingIntent per tour;
        // FLAG_UPDATE_CURRENT refreshes its extras when the same id is shown again.
        val pendingIntent = PendingIntent.getActivity(App.instance, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val notificationTitle = application.resources.getString(R.string.notification_description)

        // create the notification
        val mBuilder = NotificationCompat.Builder(App.instance!!.applicationContext, "firstaudit")
                .setAutoCancel(true)  // hides the notification after its been selected
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.firstaudit_logo_transparent)
                .setOngoing(true)                       // set true makes it not allow to swipe it away
                .setContentTitle(notificationTitle)
                .setDefaults(Notification.DEFAULT_ALL) // consisting of DEFAULT_VIBRATE, DEFAULT_SOUND and DEFAULT_LIGHTS
                .setStyle(NotificationCompat.BigTextStyle().bigText(notificationDescription))
                .setContentText(notificationDescription) // content must be here to be displayed

        // The builder posts to channel id "firstaudit", which on Android 8 and later must already
        // exist for the notification to appear. Ongoing blocks swiping it away, while auto-cancel
        // still removes it when tapped.
        val mNotification = mBuilder.build()

        val mNotificationManager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Posting again with the same id replaces the notification already shown for that tour
        // instead of adding a second one.
        mNotificationManager.notify(notificationId, mNotification)

    }

}
