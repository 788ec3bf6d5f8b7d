/*
 * Stand-alone extension helpers for resource lookup, toasts, URL and text checks, connectivity,
 * keyboard, app version, HTML, status bar, vibration, integer grouping and date conversion. They
 * share no state, so they can be called in any order. A few build on each other. The Activity
 * hideKeyboard delegates to the Context variant. convertStringToCalendar relies on
 * convertStringToDate, whose fallback to the current date also sets the calendar's result.
 */
package com.jalneto.firstaudit.extensions

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import java.net.MalformedURLException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

fun Context.color(@ColorRes res: Int): Int {
    return ContextCompat.getColor(this, res)
}

fun Context.string(@StringRes res: Int) = resources.getString(res)

fun Context.drawable(@DrawableRes res: Int) = ContextCompat.getDrawable(this, res)

fun Context.toast(message: String, duration: Int = Toast.LENGTH_LONG) {
    Toast.makeText(this, message, duration).show()
}

fun String.isUrlValid(): Boolean {
    var isUrl = false
    try {
        // Both checks must pass: URLUtil looks at the scheme prefix, and WEB_URL checks the whole
        // string's shape.
        isUrl = URLUtil.isValidUrl(this) && Patterns.WEB_URL.matcher(this).matches()
    } catch (mfe: MalformedURLException) {
        Log.d("attachment", "is not url")
    }
    return isUrl
}

//Расчёт % прохождения\проверки
fun Int.getPercentage(amount: Int): String {
    // Integer division truncates, e.g. 1 of 3 gives "33%". A zero amount returns the bare count
    // with no percent sign.
    return if (amount != 0)
        ((this * 100 / amount).toString() + "%")
    else
        this.toString()
}

//Подключение к интернету
fun Context.isConnected(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network, or no capabilities for it, counts as offline. Only the four transports
    // below count as connected, and internet reachability is not checked.
    val activeNetwork = connectivityManager.activeNetwork ?: return false
    val capabilities =
        connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
    return when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> true
        else -> false
    }
}

//Убрать клаву
fun Activity.hideKeyboard() {
    // When no view has focus, a new view not attached to any window stands in for it.
    hideKeyboard(currentFocus ?: View(this))
}

fun Context.hideKeyboard(view: View) {
    val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

//версии приложения
fun Context.getVersionCode(): Int {
    return try {
        // The long version code is narrowed to Int, so values above Int.MAX_VALUE wrap. A missing
        // package gives 0.
        PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0)).toInt()
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
        0
    }
}

//Html
fun String.toSpanned(): Spanned {
    // API 24 and later need an explicit mode flag; older releases only have the one-argument
    // overload.
    return if (Build.VERSION.SDK_INT >= 24) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(this)
    }
}

//String to int
fun String.isInteger(): Int {
    return try {
        // Any unparsable input returns -1, e.g. "12a" gives -1, so a genuine "-1" cannot be told
        // apart from a failure.
        toInt()
    } catch (e: NumberFormatException) {
        e.printStackTrace()
        -1
    } catch (e: NullPointerException) {
        e.printStackTrace()
        -1
    }
}

//проверка строки на спец. символы
fun String.hasSpecialCharacters(): Boolean {
    // Matches anything other than an ASCII letter, digit or underscore, e.g. "user_1" gives false
    // and "a-b" gives true. An empty string gives false.
    val pattern: Pattern = Pattern.compile("[^a-z0-9_]", Pattern.CASE_INSENSITIVE)
    val matcher: Matcher = pattern.matcher(this)
    return matcher.find()
}

//установка цвета для статус бара
fun AppCompatActivity.changStatusBarColor(@ColorInt color: Int) {
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window.statusBarColor = color
    // Assigning replaces every other system UI visibility flag with low profile alone.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
}

/**
 * An invalid format pattern throws inside the try, so the result is an empty string.
 */
fun Date.convertToString(format: String = "dd.MM.yyyy HH:mm"): String {
    return try {
        val simpleDateFormat = SimpleDateFormat(format, Locale.getDefault())
        simpleDateFormat.format(this)
    } catch (e: Exception) {
        Log.d("Date", e.toString())
        ""
    }
}

/**
 * The default waveform starts at once, vibrates for 1 ms, and the trailing zero entries add
 * nothing. -1 means the waveform plays once.
 */
fun Context.vibrate(
    pattern: LongArray = longArrayOf(
        0 /* Start without a delay */,
        1 /* Vibrate for 1 milliseconds */,
        0 /* Pause for 0 milliseconds */,
        0 /* Vibrate for 0 milliseconds */,
        0 /* Pause for 0 milliseconds */,
        0 /* Vibrate for 0 milliseconds */,
        0 /* Pause for 0 milliseconds */,
        0 /* Vibrate for 0 milliseconds */
    )
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val vibrator =
            applicationContext.getSystemService(
                Context.VIBRATOR_SERVICE
            ) as Vibrator?
        vibrator?.vibrate(
            VibrationEffect.createWaveform(
                pattern,
                /* No repeat */
                -1
            )
        )
    } else {
        val vibrator =
            applicationContext.getSystemService(
                Context.VIBRATOR_SERVICE
            ) as Vibrator?
        @Suppress("DEPRECATION")
        vibrator?.vibrate(
            pattern,
            -1
        )
    }
}

fun String?.isValidWebUrl(): Boolean {
    try {
        // A null receiver becomes an empty string and yields false without reaching the URL
        // checks.
        val url = this?:""
        return if (url.isNotEmpty() && URLUtil.isValidUrl(url)) {
            Patterns.WEB_URL.matcher(url).matches()
        } else {
            false
        }
    } catch (e: MalformedURLException) {
        return false
    }
}

/**
 * Groups numbers in list order into runs where each number exceeds the previous by step. For
 * example, [1,2,3,5,6] with step 1 gives [[1,2,3],[5,6]]. The input is not sorted first, a
 * duplicate starts a new run ([1,1] gives [[1],[1]]), and empty input gives an empty list.
 */
fun ArrayList<Int>.split(step: Int): List<List<Int>> {
    val outerList = mutableListOf<MutableList<Int>>()
    for (number in this) {
        val lastRange = outerList.lastOrNull()
        if (lastRange != null && lastRange.lastOrNull() == number-step) lastRange.add(number) else outerList.add(mutableListOf(number))
        // Logs every run so far after each number, so the output grows with the list.
        for ((i, pair) in outerList.withIndex()) Log.d("questionChange", "range${i}: [${pair.first()}, ${pair.last()}]")
    }
    return outerList
}

@SuppressLint("SimpleDateFormat")
fun Date.convertDateToString(formatString: String = "dd.MM.yyyy"): String {
    val dateFormat = SimpleDateFormat(formatString, Locale.getDefault())
    return dateFormat.format(this)
}

@SuppressLint("SimpleDateFormat")
fun String.convertStringToDate(formatString: String = "dd.MM.yyyy"): Date? {
    // An unparsable string yields the current date instead of null.
    return try {
        SimpleDateFormat(formatString, Locale.getDefault()).parse(this)
    } catch (e: ParseException) {
        Date()
    }
}

@SuppressLint("SimpleDateFormat")
fun String.convertStringToCalendar(formatString: String = "dd.MM.yyyy HH:mm:ss"): Calendar {
    // The calendar starts at the current time, so it keeps that value when no date is set.
    val calendar = Calendar.getInstance()
    try {
        val date = this.convertStringToDate(formatString)
        if (date != null) {
            calendar.time = date
        }
    } catch (ignored: ParseException) {}

    return calendar
}

@SuppressLint("SimpleDateFormat")
fun Calendar.convertCalendarToString(formatString: String = "dd.MM.yyyy HH:mm:ss"): String {
    // The default pattern matches convertStringToCalendar's, so a calendar formatted here parses
    // back through it to the second.
    val sdf = SimpleDateFormat(formatString, Locale.getDefault())
    return sdf.format(this.time)
}
