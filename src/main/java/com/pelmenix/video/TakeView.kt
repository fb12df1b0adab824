/*
 * Draws a white ring and a filled white disc, whose radius drops from 0.75 to 0.65 of the
 * half-size while pressed. Being clickable makes the view track its pressed state, and
 * drawableStateChanged redraws on each change, so the disc follows the finger.
 */
package com.pelmenix.video

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * Shutter button: a white ring around a white disc that shrinks while pressed. Taps reach the
 * click listener.
 */
class TakeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    init {
        isClickable = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = min(width, height) / 2f
        val cx = width / 2f
        val cy = height / 2f
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = radius / 10
        // The ring is inset by half its stroke, which is a tenth of the radius, so the whole
        // stroke stays inside the view; with radius 100, the stroke is 10 wide and centred at 95.
        canvas.drawCircle(cx, cy, radius - paint.strokeWidth / 2, paint)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(cx, cy, radius * if (isPressed) 0.65f else 0.75f, paint)
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        invalidate()
    }
}
