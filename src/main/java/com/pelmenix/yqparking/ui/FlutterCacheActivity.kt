/*
 * Extends the Flutter embedding's activity. Creation launches a coroutine tied to the activity's
 * lifecycle, and touch events pass straight to the superclass.
 */
package com.pelmenix.yqparking.ui

import android.os.Bundle
import android.view.MotionEvent

import androidx.lifecycle.lifecycleScope

import io.flutter.embedding.android.FlutterActivity

import kotlinx.coroutines.launch

class FlutterCacheActivity : FlutterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return super.dispatchTouchEvent(ev)
    }
}
