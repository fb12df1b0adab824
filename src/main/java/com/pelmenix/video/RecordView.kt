package com.pelmenix.video

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.min

/**
 * Record button: a tap calls onClick, a long press calls onLongClick (start) and lifting the finger
 * after it calls onFinish (stop). The inner disc turns red while recording.
 */
class RecordView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    interface OnRecordListener {
        fun onClick()
        fun onLongClick()
        fun onFinish()
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var listener: OnRecordListener? = null
    private var recording = false

    init {
        setOnClickListener { listener?.onClick() }
        setOnLongClickListener {
            recording = true
            invalidate()
            listener?.onLongClick()
            true
        }
    }

    fun setOnRecordListener(listener: OnRecordListener) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handled = super.onTouchEvent(event)
        // After a long press the view skips the click, so lifting only ends the recording.
        if (recording && (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL)) {
            recording = false
            invalidate()
            listener?.onFinish()
        }
        return handled
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = min(width, height) / 2f
        val cx = width / 2f
        val cy = height / 2f
        paint.color = Color.WHITE
        canvas.drawCircle(cx, cy, radius, paint)
        paint.color = if (recording) Color.RED else Color.LTGRAY
        canvas.drawCircle(cx, cy, radius * 0.7f, paint)
    }
}
