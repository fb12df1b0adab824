/*
 * Shows one image by file path and lets the user confirm or cancel it, reporting RESULT_OK or
 * RESULT_CANCELED to the activity that started it. A missing or empty path closes the screen at
 * once with a toast. Otherwise Glide loads the image into the preview view.
 */
package com.pelmenix.video

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.pelmenix.core.utils.StatusBar
import kotlin.jvm.JvmStatic

class PicturePreviewActivity : AppCompatActivity() {

    companion object {
        private const val PREVIEW_URL = "preview_url"

        /**
         * The result carries no data, so the caller keeps the path itself, as
         * PictureCaptureActivity does with outputFilePath.
         */
        @JvmStatic
        fun start(context: Activity, filePath: String?, requestCode: Int) {
            val intent = Intent(context, PicturePreviewActivity::class.java).putExtra(PREVIEW_URL, filePath)
            context.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_activity_pic_preview)
        StatusBar.fitSystemBar(this)
        StatusBar.lightStatusBar(this, false)
        val previewUrl = intent.getStringExtra(PREVIEW_URL)
        if (previewUrl.isNullOrEmpty()) {
            Toast.makeText(applicationContext, "路径不能为空", Toast.LENGTH_SHORT).show()
            // Finishing without calling setResult gives the caller RESULT_CANCELED.
            finish()
            return
        }
        // Cancel and back both end as RESULT_CANCELED; only btn_ok reports RESULT_OK.
        findViewById<View>(R.id.iv_cancel).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        findViewById<View>(R.id.btn_ok).setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
        previewImage(previewUrl)
    }

    private fun previewImage(previewUrl: String?) {
        val imageView = findViewById<ImageView>(R.id.preview_image)
        Glide.with(this)
            .load(previewUrl)
            .into(imageView)
    }
}
