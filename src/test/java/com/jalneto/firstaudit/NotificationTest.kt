/*
 * Tests the checklist reminder: the alarm scheduled after login, the notification posted when that
 * alarm fires, and the tap that leads through login to the dashboard. It also covers the rules on
 * weekdays, the time window, yearly dates, a change of user and removed tours. Each test logs in,
 * then rewrites tour 11 of the stored profile through remindAt or boot. These store the JSON and
 * broadcast BOOT_COMPLETED, so the app schedules its alarm again from that profile. fire then
 * fires the single scheduled alarm and runs the main looper; alarms and shown are the alarm and
 * notification manager shadows, fetched anew on each use.
 */
package com.jalneto.firstaudit

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.jalneto.firstaudit.dpModel.MapperExtensions
import com.jalneto.firstaudit.notification.AlarmReceiver
import com.jalneto.firstaudit.ui.activities.DashboardActivity
import com.jalneto.firstaudit.ui.activities.LoginActivity
import com.jalneto.firstaudit.ui.activities.NotificationActivity
import kotlinx.android.synthetic.main.activity_login.buttonLogin
import kotlinx.android.synthetic.main.activity_login.checkBoxTerms
import kotlinx.android.synthetic.main.activity_login.editTxtPassword
import kotlinx.android.synthetic.main.activity_login.editTxtUserName
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class NotificationTest : JobTest() {
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Reminder days with only today enabled ([today] true) or every day but today, Monday first. */
    private fun days(today: Boolean): String {
        // Calendar numbers Sunday 1 to Saturday 7, and this maps Monday to 0 and Sunday to 6. On a
        // Wednesday (4), d is 2, so days(true) gives 0x0x1x0x0x0x0 and days(false) gives
        // 1x1x0x1x1x1x1.
        val d = Calendar.getInstance()[Calendar.DAY_OF_WEEK].let { if (it == 1) 6 else it - 2 }
        return (0..6).joinToString("x") { if ((it == d) == today) "1" else "0" }
    }

    private fun profile() = JSONObject(sharedPrefs.getValue(sharedPrefs.keyJsonString, "") as String)

    /**
     * Throws NoSuchElementException if the profile has no tour with id 11.
     */
    private fun tour11(profile: JSONObject) = profile.getJSONArray("tours").let { t -> (0 until t.length()).map { t.getJSONObject(it) }.first { it.getInt("id") == 11 } }

    /** The stored profile now has tour 11's reminder of [period] (2: weekly) start at [time] on [days]; then the device reboots. */
    private fun remindAt(time: Date, days: String, period: Int = 2) {
        // The JSON objects are changed in place, so boot stores the edited profile.
        val profile = profile()
        val tour = tour11(profile)
        // Written in the pattern yyyy-MM-dd HH:mm:ss.SSSS in the default locale.
        tour.getJSONObject("notification").put("date", SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS", Locale.getDefault()).format(time))
        tour.put("notification_days", days)
        tour.put("period", period)
        boot(profile)
    }

    /** [profile] is the stored profile; then the device reboots. */
    private fun boot(profile: JSONObject) {
        // The callback's arguments are ignored; idling after the broadcast lets the boot receiver
        // run and reschedule.
        MapperExtensions.setJsonData(profile.toString()) { _, _, _ -> }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun fire() {
        // single() fails unless exactly one alarm is scheduled.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Activities started so far, newest first. */
    private fun drainStarted() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun job30ReminderIsScheduledPostedAndOpensTheTourAfterLogin() {
        login()
        // Login alone schedules the reminder from the profile: a wake-up alarm at 08:00 repeating
        // every 7 days, whose pending intent goes to AlarmReceiver carrying the tour's
        // description.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.interval)
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(listOf(8, 0), listOf(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE]))
        val sent = shadowOf(alarm.operation).savedIntent
        assertEquals(AlarmReceiver::class.java.name, sent.component!!.className)
        assertEquals("Hygiene-Kurzcheck", sent.getStringExtra("NotificationDescription"))

        // A start of now on today's weekday is inside the window, so firing posts one notification
        // on the firstaudit channel, which must also exist.
        remindAt(Date(), days(true))
        fire()
        val n = shown.allNotifications.single()
        assertEquals("firstaudit", n.channelId)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("firstaudit"))
        assertEquals("Checklist reminder", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hygiene-Kurzcheck", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(NotificationActivity::class.java.name, tap.component!!.className)
        // Clears the starts left over from login, so the next drain holds only what the trampoline
        // started.
        drainStarted()
        val trampoline = Robolectric.buildActivity(NotificationActivity::class.java, tap).setup().get()
        // NotificationActivity finishes right away, after starting login with the notification
        // flag, POSITION 1, notificationID 1 and the user name.
        assertTrue(trampoline.isFinishing)
        val toLogin = drainStarted().single()
        assertEquals(LoginActivity::class.java.name, toLogin.component!!.className)
        assertEquals(listOf(true, 1, 1, "auditor1"), listOf(toLogin.getBooleanExtra("notification", false),
            toLogin.getIntExtra("POSITION", -1), toLogin.getIntExtra("notificationID", -1), toLogin.getStringExtra("UserName")))

        val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        login.editTxtUserName.setText("auditor1")
        login.editTxtPassword.setText("first2024")
        login.checkBoxTerms.isChecked = true
        login.buttonLogin.performClick()
        var dashboard: Intent? = null
        // Drains on every pass and keeps the newest start once there is one.
        waitFor { drainStarted().firstOrNull()?.let { dashboard = it }; dashboard != null }
        assertEquals(DashboardActivity::class.java.name, dashboard!!.component!!.className)
        // The notification flag and the position are passed on from login to the dashboard.
        assertEquals(listOf(true, 1), listOf(dashboard!!.getBooleanExtra("notification", false), dashboard!!.getIntExtra("POSITION", -1)))
    }

    @Test
    fun reminderSkipsOffDayAndPastWindowAndIsClearedForAnotherUser() {
        login()
        // Three rewrites, each followed by firing: today switched off, a start 10 minutes (600000
        // ms) back, then a start of now. Only the last one posts.
        remindAt(Date(), days(false))
        fire()
        assertEquals(0, shown.size())
        remindAt(Date(System.currentTimeMillis() - 10 * 60_000), days(true))
        fire()
        assertEquals(0, shown.size())
        remindAt(Date(), days(true))
        fire()
        assertEquals(1, shown.size())
        drainStarted()
        // Logging in as another user removes the posted notification.
        login("auditor2", "second2024")
        assertEquals(0, shown.size())
    }

    @Test
    fun yearlyReminderFiresOnTheCalendarDateOfItsStart() {
        login()
        // started on today's date in a year of another length, where that date has another day number
        val now = Calendar.getInstance()
        val leap = { year: Int -> GregorianCalendar().isLeapYear(year) }
        val leapDay = now[Calendar.MONTH] == Calendar.FEBRUARY && now[Calendar.DAY_OF_MONTH] == 29
        // Picks the fewest years back, 1 to 3, whose leap status differs from this year's, so that
        // a date after February has another day-of-year number there; for example, 1 March is day
        // 60 in a common year and day 61 in a leap year. On 29 February no year qualifies, and 4
        // is used.
        val back = (1..3).firstOrNull { leap(now[Calendar.YEAR] - it) != leap(now[Calendar.YEAR]) && !leapDay } ?: 4
        // With period 4 and a start years back, the reminder must still fire today, the same
        // calendar date.
        remindAt((now.clone() as Calendar).apply { add(Calendar.YEAR, -back) }.time, days(true), period = 4)
        fire()
        assertEquals(1, shown.size())
    }

    @Test
    fun reminderOfTheOnlyTourIsCancelledWhenThatTourGoes() {
        login()
        val profile = profile()
        // JSONObject.put returns the same object, so profile itself now holds only tour 11.
        // Booting with it leaves one alarm, and booting with no tours cancels that alarm.
        boot(profile.put("tours", JSONArray().put(tour11(profile))))
        assertEquals(1, alarms.scheduledAlarms.size)
        boot(profile.put("tours", JSONArray()))
        assertEquals(0, alarms.scheduledAlarms.size)
    }
}
