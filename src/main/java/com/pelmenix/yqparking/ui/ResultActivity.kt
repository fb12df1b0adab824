/*
 * Displays one string, passed in through start(), as the screen's text under a toolbar whose left
 * button closes the activity. start() and onCreate share the EXTRA_RESULT key, so callers should
 * open the screen through start().
 */
package com.pelmenix.yqparking.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pelmenix.core.utils.StatusBar
import com.pelmenix.core.widget.SimpleToolbar
import com.pelmenix.yqparking.R

class ResultActivity : AppCompatActivity() {
    companion object {
        private const val EXTRA_RESULT = "EXTRA_RESULT"

        @JvmStatic
        fun start(context: Context, result: String) {
            val intent = Intent(context, ResultActivity::class.java)
                .putExtra(EXTRA_RESULT, result)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        // Dark status-bar content is requested together with a white bar colour below.
        StatusBar.lightStatusBar(this, true)
        window.statusBarColor = Color.WHITE
        val toolbar = findViewById<SimpleToolbar>(R.id.toolbar)
        toolbar.setLeftContainer {
            finish()
        }
        toolbar.setTitle("扫描结果")
        val resultTextView = findViewById<TextView>(R.id.tv_result)
        // If the extra is absent, getStringExtra returns null and the TextView shows no text.
        resultTextView.text = intent.getStringExtra(EXTRA_RESULT)
    }
}
