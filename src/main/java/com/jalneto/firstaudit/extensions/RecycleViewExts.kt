package com.jalneto.firstaudit.extensions

import android.os.Handler
import android.view.View
import android.view.animation.TranslateAnimation
import androidx.recyclerview.widget.RecyclerView

/**
 * Slides out left over 300 ms, then after 300 ms slides in from the right. The phases meet end to
 * end.
 */
fun RecyclerView.leftAnimation(screenWidth: Float) {

    // slide out to the left
    var animate = TranslateAnimation(
        0f, // fromXDelta
        -screenWidth, // toXDelta
        0f, 0f
    )
    animate.duration = 300
    animate.fillAfter = true
    this.startAnimation(animate)
    this.visibility = View.GONE

    // Handler() binds to the calling thread's Looper, so call this from the main thread.
    Handler().postDelayed({
        // slide back in from the right
        animate = TranslateAnimation(
            screenWidth, // fromXDelta
            0f, // toXDelta
            0f, 0f
        )
        animate.duration = 300
        animate.fillAfter = true
        this.startAnimation(animate)
        this.visibility = View.VISIBLE

    }, 300)
}

/**
 * Mirror of leftAnimation: slides out right, then back in from the left, both over 300 ms.
 */
fun RecyclerView.rightAnimation(screenWidth: Float) {

    // slide out to the right
    var animate = TranslateAnimation(
        0f, // fromXDelta
        screenWidth, // toXDelta
        0f, 0f
    )
    animate.duration = 300
    animate.fillAfter = true
    this.startAnimation(animate)
    this.visibility = View.GONE

    Handler().postDelayed({
        // slide back in from the left
        animate = TranslateAnimation(
            -screenWidth, // fromXDelta
            0f, // toXDelta
            0f, 0f
        )
        animate.duration = 300
        animate.fillAfter = true
        this.startAnimation(animate)
        this.visibility = View.VISIBLE

    }, 300)
}
