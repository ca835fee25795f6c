package com.velnenia.core.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * Connection progress: each setProgress animates from the current value to the target (kept
 * within max) over the given time; reset goes back to 0.
 */
class AnimatedProgressBar(context: Context, attrs: AttributeSet?) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {

    private var animator: ObjectAnimator? = null

    fun setProgress(target: Int, durationMs: Long) {
        animator?.cancel()
        animator = ObjectAnimator.ofInt(this, "progress", progress, target.coerceAtMost(max)).apply {
            duration = durationMs
            start()
        }
    }

    fun reset() {
        animator?.cancel()
        progress = 0
    }
}
