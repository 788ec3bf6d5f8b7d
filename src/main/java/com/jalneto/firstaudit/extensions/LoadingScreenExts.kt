/*
 * Extension functions on AppCompatActivity that lay a loading overlay over the whole window,
 * update its texts while it is up, and take it away again. showLoadingScreen inflates
 * loading_layout into the window's decor root view and fills in its spinner and three text views.
 * The update functions find that overlay by the defaultLoadingScreen id and do nothing when it is
 * absent. Every show and update call passes transparentBlack to changStatusBarColor, and
 * hideLoadingScreen restores configurationModules.colors.c1.
 */
package com.jalneto.firstaudit.extensions

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules

fun AppCompatActivity.showLoadingScreen(
    message: String,
    statusMessage: String? = "",
    progressText: String? = "",
    color: Int,
    isLoading: Boolean = true
) {
    // Inflating with a root attaches the layout to that root and returns the root itself, so view
    // is the decor root and the lookups below search the whole window. Calling this again while an
    // overlay is up adds another copy.
    val view: View? =
        View.inflate(this, R.layout.loading_layout, this.window.decorView.rootView as ViewGroup)
    view?.apply {
        // the progress bar id comes from the checklist module's resources
        (findViewById<View>(de.mcr.checklist.R.id.progress) as ProgressBar).apply {
            // With isLoading false the spinner is GONE, so it takes no space and only the texts
            // show.
            visibility = if (isLoading) View.VISIBLE else View.GONE
            // color is a colour value, not a resource id, because it is wrapped directly.
            indeterminateTintList = ColorStateList.valueOf(color)
        }
        (findViewById<View>(R.id.textViewStatus) as TextView).apply {
            // A null statusMessage or progressText leaves the TextView empty.
            text = statusMessage
        }
        (findViewById<View>(R.id.progressCount) as TextView).apply {
            text = progressText
        }
        (findViewById<View>(R.id.loadingMessageTextView) as TextView).apply {
            text = message
        }
        changStatusBarColor(
            this@showLoadingScreen.color(R.color.transparentBlack)
        )
    }
}

/**
 * Removes the overlay from the decor root, where showLoadingScreen attached it; each call removes
 * one overlay.
 */
fun AppCompatActivity.hideLoadingScreen() {
    val view: ViewGroup =
        this.window.decorView.rootView as ViewGroup
    view.removeView(this.findViewById(R.id.defaultLoadingScreen))
    changStatusBarColor(
        color = configurationModules.colors.c1
    )
}

/**
 * Like the other update functions, this skips everything, status bar included, when no overlay is
 * shown; the default "" clears the status text.
 */
fun AppCompatActivity.loadingScreenChangStatus(statusMessage: String = "") {
    (this.window.decorView.rootView as ViewGroup).findViewById<View>(R.id.defaultLoadingScreen)
        ?.apply {
            findViewById<TextView>(R.id.textViewStatus).text = statusMessage
            changStatusBarColor(
                this@loadingScreenChangStatus.color(
                    R.color.transparentBlack
                )
            )
        }
}

fun AppCompatActivity.loadingScreenChangMessage(message: String = "") {
    (this.window.decorView.rootView as ViewGroup).findViewById<View>(R.id.defaultLoadingScreen)
        ?.apply {
            findViewById<TextView>(R.id.loadingMessageTextView).text = message
            changStatusBarColor(
                this@loadingScreenChangMessage.color(
                    R.color.transparentBlack
                )
            )
        }
}

fun AppCompatActivity.loadingScreenChangProgress(progressText: String = "") {
    (this.window.decorView.rootView as ViewGroup).findViewById<View>(R.id.defaultLoadingScreen)
        ?.apply {
            findViewById<TextView>(R.id.progressCount).text = progressText
            changStatusBarColor(
                this@loadingScreenChangProgress.color(
                    R.color.transparentBlack
                )
            )
        }
}

/**
 * Unlike the single-field setters, a null argument leaves that field as it was. For example,
 * message = null, statusMessage = "Step 2", progressText = null changes only the status line.
 */
fun AppCompatActivity.loadingScreenChangInfo(
    message: String? = null,
    statusMessage: String?,
    progressText: String?
) {
    (this.window.decorView.rootView as ViewGroup).findViewById<View>(R.id.defaultLoadingScreen)
        ?.apply {
            statusMessage?.let { findViewById<TextView>(R.id.textViewStatus).text = it }
            message?.let { findViewById<TextView>(R.id.loadingMessageTextView).text = it }
            progressText?.let { findViewById<TextView>(R.id.progressCount).text = it }
            changStatusBarColor(
                this@loadingScreenChangInfo.color(
                    R.color.transparentBlack
                )
            )
        }
}
