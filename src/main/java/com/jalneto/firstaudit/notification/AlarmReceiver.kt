/*
 * Decides, each time an alarm broadcast arrives, whether the reminder it describes is due now, and
 * either posts it or cancels it. onReceive first ensures the notification channel exists, then
 * reads the reminder from the intent extras into fields and compares the current time with the
 * start date. It then applies the weekday mask and the repeat rule chosen by NotificationPeriod.
 * Times of day are floats in an hour-plus-minutes-over-100 form, so 14:37 is 14.37.
 * testNotificationUhr and isDayinWeek serve the hourly and multi-week rules. A boot broadcast also
 * hands off to NotificationUtils before the same checks run.
 */
package com.jalneto.firstaudit.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.ui.activities.NotificationActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Keeps no state between broadcasts that it relies on: every field read in onReceive is set from
 * the current intent's extras first, or keeps its initializer when the extra is absent.
 */
class AlarmReceiver : BroadcastReceiver() {
    private var notificationId: Int? = null
    private var notificationDescription: String? = ""
    private var notificationTitle: String? = ""
    private var notificationDate: String? = ""
    private var notificationPeriod: Int? = 0

    /**
     * Last time of day, in the hour.minute form, that the hourly rules 5 and 6 may fire; 24f means
     * no limit.
     */
    private var endNotificationTime: Float? = 24f
    private var startNotificationTime: Float? = 0f
    private var notificationDays: String? = ""
    /**
     * Seven-flag weekday mask split from notificationDays; index 0 is Monday and index 6 is Sunday
     * (see wochentagnummer).
     */
    private var days: Array<String>? = null

    private lateinit var firstauditNotification: Notification
    private var userName: String? = null

    companion object {
        const val NOTIFICATION_ID = "NOTIFICATION_ID"
        const val CHANNEL_ID = "firstaudit"
        const val CHANNEL_NAME = "firstaudit Notification"
    }

    /**
     * Every posted or cancelled notification uses the extra NOTIFICATION_ID as its id, so a later
     * broadcast for the same reminder replaces or removes the earlier one.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (Intent.ACTION_BOOT_COMPLETED == intent!!.action) {
            val notificationUtils = NotificationUtils()
            notificationUtils.setNotification(App.instance!!)
        }
        // Runs before any notify call, because on Android O and later a notification posted to a
        // channel that does not exist is not shown.
        createChannel()

        if (intent.extras != null) {
            notificationId = intent.getIntExtra("NOTIFICATION_ID", 0)
            notificationDescription = intent.getStringExtra("NotificationDescription")
            notificationTitle = intent.getStringExtra("NotificationTitle")
            notificationDate = intent.getStringExtra("NotificationTime")
            userName = intent.getStringExtra("UserName")
            notificationPeriod = intent.getIntExtra("NotificationPeriod", 0)
            endNotificationTime = intent.getFloatExtra("EndNotificationTime", 24f)
            startNotificationTime = intent.getFloatExtra("StartNotificationTime", 0f)
            notificationDays = intent.getStringExtra("NotificationDays")

            if (notificationDate != null && notificationDays != null) {
                // The mask is flags joined by "x", e.g. "1x1x1x1x1x0x0" for weekdays only.
                // Trailing empty pieces are dropped, so a trailing "x" adds no entry.
                days = notificationDays!!.split("x".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()

                // Encodes the current time as hours plus minutes times 0.01, e.g. 08:32 becomes
                // 8.32. The start and end times from the extras must use the same encoding for the
                // comparisons below to hold.
                val uhr = (Calendar.getInstance()[Calendar.HOUR_OF_DAY]
                        + (Calendar.getInstance()[Calendar.MINUTE] * 0.01)).toFloat()
                val calendar = Calendar.getInstance()
                val timeNow = calendar.time
                val calendarNow = Calendar.getInstance()
                calendarNow.time = timeNow
                val tagNow = calendarNow[Calendar.DAY_OF_WEEK]
                val dayNow = calendarNow[Calendar.DAY_OF_MONTH]
                val yearNow = calendarNow[Calendar.DAY_OF_YEAR]

                // NotificationTime must match this pattern; SimpleDateFormat.parse throws
                // ParseException on text it cannot read.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS", Locale.getDefault())

                val calendarNotification = Calendar.getInstance()

                val startDate = sdf.parse(notificationDate!!)
                if (startDate != null) {
                    calendarNotification.time = startDate
                    val tagNotification = calendarNotification[Calendar.DAY_OF_WEEK]
                    val dayNotification = calendarNotification[Calendar.DAY_OF_MONTH]
                    val yearNotification = calendarNotification[Calendar.DAY_OF_YEAR]
                    // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. This maps Monday
                    // (2) to 0 and so on up to Saturday (7) to 5, and Sunday (1) to 6, matching
                    // the Monday-first mask.
                    val wochentagnummer = if (tagNow == 1) {
                        6
                    } else {
                        tagNow - 2
                    }

                    val notificationManager: NotificationManager = context!!.getSystemService(
                        Context.NOTIFICATION_SERVICE
                    ) as NotificationManager

                    // The activity receives the reminder id twice, under "POSITION" and
                    // "notificationID", plus the user name and description.
                    val notificationIntent = Intent(context, NotificationActivity::class.java)
                    notificationIntent.putExtra("POSITION", notificationId!!)
                    notificationIntent.putExtra("UserName", userName)
                    notificationIntent.putExtra("notificationID", notificationId!!)
                    notificationIntent.putExtra("NotificationDescription", notificationDescription)

                    notificationIntent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP
                            or Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Using the reminder id as the request code gives each reminder its own
                    // PendingIntent. FLAG_UPDATE_CURRENT swaps in this intent's extras when one
                    // already exists for that id.
                    val pendingIntent = PendingIntent.getActivity(
                        context,
                        notificationId!!,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )

                    // Only the O-and-later builder takes a channel id; the older branch builds the
                    // same notification without one and uses the launcher icon.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val notificationBuilder = Notification.Builder(context, CHANNEL_ID)
                            .setAutoCancel(true)
                            .setWhen(System.currentTimeMillis())
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.firstaudit_logo_transparent)
                            .setOngoing(true)
                            .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
                            .setContentTitle(notificationTitle)
                            .setStyle(Notification.BigTextStyle().bigText("" + notificationDescription))
                            .setContentText("" + notificationDescription)
                        firstauditNotification = notificationBuilder.build()
                    } else {
                        val notificationBuilder = Notification.Builder(context)
                            .setAutoCancel(true)
                            .setWhen(System.currentTimeMillis())
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setOngoing(true)
                            .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
                            .setContentTitle(notificationTitle)
                            .setStyle(Notification.BigTextStyle().bigText("" + notificationDescription))
                            .setContentText("" + notificationDescription)
                        firstauditNotification = notificationBuilder.build()
                    }


                    // The weekday mask gates every period rule. On a day whose flag is not "1",
                    // the notification for this id is cancelled whatever the period.
                    if ("1" == days!![wochentagnummer]) {
                        when (notificationPeriod) {
                            // Fires only within five minutes after the start time. Cases 2, 3 and
                            // 4 also require the same weekday, day of month or month and day as the
                            // start date.
                            1 -> if (uhr >= startNotificationTime!!
                                && uhr <= startNotificationTime!! + 0.05f
                            ) {
                                notificationManager.notify(notificationId!!, firstauditNotification)
                            } else {
                                notificationManager.cancel(notificationId!!)
                            }

                            2 -> if (uhr >= startNotificationTime!!
                                && uhr <= startNotificationTime!! + 0.05f && tagNow == tagNotification
                            ) {
                                notificationManager.notify(notificationId!!, firstauditNotification)
                            } else {
                                notificationManager.cancel(notificationId!!)
                            }

                            3 -> if (uhr >= startNotificationTime!!
                                && uhr <= startNotificationTime!! + 0.05f && dayNow == dayNotification
                            ) {
                                notificationManager.notify(notificationId!!, firstauditNotification)
                            } else {
                                notificationManager.cancel(notificationId!!)
                            }

                            4 -> if (uhr >= startNotificationTime!!
                                && uhr <= startNotificationTime!! + 0.05f
                                && calendarNow[Calendar.MONTH] == calendarNotification[Calendar.MONTH] && dayNow == dayNotification
                            ) {
                                notificationManager.notify(notificationId!!, firstauditNotification)
                            } else {
                                notificationManager.cancel(notificationId!!)
                            }

                            // Repeats every two hours from the start time until
                            // endNotificationTime. Example: start 8.00, now 12.03, which passes
                            // because 12.03 minus two twice gives 8.03, inside 8.00 to 8.05.
                            5 -> if (uhr <= endNotificationTime!!
                                && testNotificationUhr(startNotificationTime!!, uhr, 2)
                            ) {
                                notificationManager.notify(notificationId!!, firstauditNotification)
                            } else {
                                notificationManager.cancel(notificationId!!)
                            }

                            // Same as case 5 with a one-hour step, e.g. start 9.15 fires at 9.15,
                            // 10.15, 11.15 and so on until the end time.
                            6 -> if (uhr <= endNotificationTime!!
                                && testNotificationUhr(startNotificationTime!!, uhr, 1)
                            ) {
                                notificationManager.notify(notificationId!!, firstauditNotification)
                            } else {
                                notificationManager.cancel(notificationId!!)
                            }

                            // Every second week from the start date, within the five-minute window
                            // after the start time.
                            10 -> {
                                // isDayinWeek advances the calendar it is given, so it works on a
                                // copy and calendarNotification is left unchanged.
                                val startWeek = Calendar.getInstance()
                                startWeek.time = calendarNotification.time
                                if (uhr >= startNotificationTime!! && uhr <= startNotificationTime!! + 0.05f
                                    && isDayinWeek(startWeek, calendarNow, 2)
                                ) {
                                    notificationManager.notify(
                                        notificationId!!,
                                        firstauditNotification
                                    )
                                } else {
                                    notificationManager.cancel(notificationId!!)
                                }
                            }

                            // As case 10, but the cycle is six weeks long.
                            11 -> {
                                val startWeek = Calendar.getInstance()
                                startWeek.time = calendarNotification.time
                                if (uhr >= startNotificationTime!!
                                    && uhr <= startNotificationTime!! + 0.05f && isDayinWeek(
                                        startWeek, calendarNow, 6
                                    )
                                ) {
                                    notificationManager.notify(
                                        notificationId!!,
                                        firstauditNotification
                                    )
                                } else {
                                    notificationManager.cancel(notificationId!!)
                                }
                            }

                            else -> notificationManager.cancel(notificationId!!)
                        }
                    } else {
                        notificationManager.cancel(notificationId!!)
                    }
                }
            }
        }
    }

    /**
     * Called on every broadcast. Creating a channel whose id already exists does not reset the
     * importance, vibration or lights a user has changed for it.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val context = App.instance!!.applicationContext
            val notificationManager = App.instance!!.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager


            val mChannel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )

            // Configure the notification channel.
            mChannel.enableVibration(true)
            mChannel.setShowBadge(true)
            mChannel.enableLights(true)
            mChannel.lightColor = ContextCompat.getColor(context, R.color.Red)
            mChannel.description = context.getString(R.string.notification_channel_description)
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * Subtracts intervall hours from the current time until it lands in the five-minute window
     * after validUhr (true) or falls below validUhr (false). Example: validUhr 8.00, intervall 2,
     * aktuelleUhr 11.03 gives 9.03 and then 7.03, so false. Only whole hours are subtracted, so
     * the minute part never changes between steps.
     */
    private fun testNotificationUhr(validUhr: Float, aktuelleUhr: Float, intervall: Int): Boolean {
        if (aktuelleUhr in validUhr..validUhr + 0.05f) {
            return true
        } else if (aktuelleUhr > validUhr) {
            return testNotificationUhr(validUhr, aktuelleUhr - intervall, intervall)
        }
        return false
    }

    /**
     * Steps validDate forward by periode weeks until it reaches the week of aktuellesDatum.
     * Because validDate is changed in place, callers pass a copy.
     */
    private fun isDayinWeek(validDate: Calendar, aktuellesDatum: Calendar, periode: Int): Boolean {
        val sameWeek = (validDate[Calendar.WEEK_OF_YEAR] == aktuellesDatum[Calendar.WEEK_OF_YEAR]
                && validDate[Calendar.YEAR] == aktuellesDatum[Calendar.YEAR])
        // When both dates fall in the same week of the same year, the result is true if now is no
        // more than five minutes past the stepped start time. Example: start Monday of week 10 at
        // 08:00, periode 2, now Monday of week 12 at 08:02. One step lands on week 12 at 08:00,
        // and 08:05 is at or after 08:02, so true.
        if (sameWeek) {
            return validDate.timeInMillis + TimeUnit.MINUTES.toMillis(5) >= aktuellesDatum.timeInMillis
        } else if (validDate.timeInMillis + TimeUnit.MINUTES.toMillis(5) > aktuellesDatum.timeInMillis) {
            return false
        } else {
            // Calendar.add rolls over year ends, so the recursion ends once validDate reaches or
            // passes the current week.
            validDate.add(Calendar.WEEK_OF_YEAR, periode)
            return isDayinWeek(validDate, aktuellesDatum, periode)
        }
    }
}
