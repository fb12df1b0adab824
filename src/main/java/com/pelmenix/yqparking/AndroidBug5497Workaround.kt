package com.pelmenix.yqparking

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * In immersive (layout fullscreen) mode adjustResize no longer shrinks the content when the soft
 * keyboard opens (Android issue 5497). This watches every layout pass of the content view and, while
 * the keyboard covers part of the window, gives the content the visible height so the web page
 * stays above the keyboard.
 */
class AndroidBug5497Workaround private constructor(activity: Activity) {

    companion object {
        fun assistActivity(activity: Activity): AndroidBug5497Workaround {
            return AndroidBug5497Workaround(activity)
        }
    }

    private val childOfContent: View =
        activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0)
    private var usableHeightPrevious = 0

    /**
     * Immersive mode draws the content from the top of the screen, under the status bar, so the
     * status bar's height counts as usable; otherwise the content starts below it.
     */
    private var useStatusHeight = true

    init {
        childOfContent.viewTreeObserver.addOnGlobalLayoutListener {
            possiblyResizeChildOfContent()
        }
    }

    fun setUseStatusHeight(useStatusHeight: Boolean) {
        this.useStatusHeight = useStatusHeight
        usableHeightPrevious = 0
        childOfContent.requestLayout()
    }

    private fun possiblyResizeChildOfContent() {
        val usableHeightNow = computeUsableHeight()
        if (usableHeightNow != usableHeightPrevious) {
            val usableHeightSansKeyboard = childOfContent.rootView.height
            val heightDifference = usableHeightSansKeyboard - usableHeightNow
            val layoutParams = childOfContent.layoutParams
            // More than a quarter of the screen hidden: the keyboard is open.
            layoutParams.height = if (heightDifference > usableHeightSansKeyboard / 4) {
                usableHeightNow
            } else {
                ViewGroup.LayoutParams.MATCH_PARENT
            }
            childOfContent.layoutParams = layoutParams
            usableHeightPrevious = usableHeightNow
        }
    }

    private fun computeUsableHeight(): Int {
        val r = Rect()
        childOfContent.getWindowVisibleDisplayFrame(r)
        return if (useStatusHeight) r.bottom else r.bottom - r.top
    }
}
