/*
 * Supplies the content view for QuestionSnackBar: it inflates its own layout into itself and keeps
 * the inner content layout. As the ContentViewCallback, it is called by the bar to animate that
 * layout in and out. The in animation scales the content on both axes from zero to full size over
 * a fixed 500 ms, and the overshoot makes it briefly grow past full size before settling.
 */
package com.jalneto.firstaudit.questionsSnackbar

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.OvershootInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.snackbar.ContentViewCallback
import com.jalneto.firstaudit.R

class QuestionSnackBarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attrs, defStyleAttr), ContentViewCallback {
    private var contentLayout: ConstraintLayout

    init {
        inflate(context, R.layout.custom_snackbar_view, this)
        clipToPadding = false
        // findViewById can find the content here only because inflate has already attached the
        // layout to this view.
        contentLayout = findViewById(R.id.content)
    }

    override fun animateContentIn(delay: Int, duration: Int) {
        val scaleX = ObjectAnimator.ofFloat(contentLayout, SCALE_X, 0f, 1f)
        val scaleY = ObjectAnimator.ofFloat(contentLayout, SCALE_Y, 0f, 1f)
        val set = AnimatorSet()
        set.interpolator = OvershootInterpolator()
        set.duration = 500
        set.playTogether(scaleX, scaleY)
        set.start()
    }

    override fun animateContentOut(delay: Int, duration: Int) {
        val set = AnimatorSet()
        set.interpolator = OvershootInterpolator()
        set.duration = 500
        set.start()

    }


}
