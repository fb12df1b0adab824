/*
 * Plays back a video from a file path or URI with ExoPlayer and lets the user accept or reject it.
 * start passes the path under PREVIEW_URL and opens this screen for a result with no transition
 * animation. onCreate wires the two buttons to RESULT_OK or RESULT_CANCELED and starts playback,
 * or it shows a toast and finishes when the path is missing or empty. Playback pauses and resumes
 * with the activity, and the player is released in onDestroy.
 */
package com.pelmenix.video

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.pelmenix.core.utils.StatusBar
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.util.Util
import java.io.File

/** * 视频预览界面 */
class VideoPreviewActivity : AppCompatActivity() {
    companion object {
        private const val PREVIEW_URL = "preview_url"
        @JvmStatic
        fun start(context: Activity, previewUrl: String, requestCode: Int) {
            val intent = Intent(context, VideoPreviewActivity::class.java).putExtra(PREVIEW_URL, previewUrl)
            context.startActivityForResult(intent, requestCode)
            context.overridePendingTransition(0, 0)
        }
    }

    private var simpleExoPlayer: SimpleExoPlayer? = null

    private val playerView by lazy { findViewById<PlayerView>(R.id.player_view) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_activity_preview)
        // 系统栏 StatusBar
        StatusBar.fitSystemBar(this)
        StatusBar.lightStatusBar(this, false)
        intent.getStringExtra(PREVIEW_URL)?.let {
            if (it.isNotEmpty()) {
                findViewById<View>(R.id.iv_cancel).setOnClickListener {
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
                findViewById<View>(R.id.btn_ok).setOnClickListener {
                    // The result carries no path, because the caller already holds the path of the
                    // file it recorded.
                    setResult(Activity.RESULT_OK, Intent())
                    finish()
                }
                previewVideo(it)
                return
            }
        }
        Toast.makeText(applicationContext, "路径不能为空", Toast.LENGTH_SHORT).show()
        finish()
    }

    /** * 预览视频 */
    private fun previewVideo(previewUrl: String) {
        simpleExoPlayer = SimpleExoPlayer.Builder(this).build()
        // uri is assigned in both branches that go on to playback.
        var uri: Uri? = null
        val file = File(previewUrl)
        // An existing file is opened through FileDataSource to get its URI; one that cannot be
        // read shows a toast and closes. Any other string is parsed as a URI as it is.
        if (file.exists()) {
            val dataSource = FileDataSource()
            try {
                dataSource.open(DataSpec(Uri.fromFile(file)))
                uri = dataSource.uri
            } catch (e: FileDataSource.FileDataSourceException) {
                e.printStackTrace()
                Toast.makeText(applicationContext, "视频无法打开", Toast.LENGTH_SHORT).show()
                finish()
                return
            } finally {
                // Runs on every path, including the early return after a failed open; the data
                // source is used only to check the file and get its URI.
                dataSource.close()
            }
        } else {
            uri = Uri.parse(previewUrl)
        }
        val dataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, packageName))
        // A progressive source plays a single container file, such as the .mp4 written by
        // VideoCaptureActivity, through the default data source factory.
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri!!))
        simpleExoPlayer?.prepare(mediaSource)
        simpleExoPlayer?.playWhenReady = true
        playerView.player = simpleExoPlayer
    }

    override fun onPause() {
        super.onPause()
        // Playback pauses while the activity is in the background and resumes in onResume.
        simpleExoPlayer?.playWhenReady = false
    }

    override fun onResume() {
        super.onResume()
        simpleExoPlayer?.playWhenReady = true
    }

    override fun onDestroy() {
        super.onDestroy()
        simpleExoPlayer?.playWhenReady = false
        // stop(true) also resets the player state before release frees it.
        simpleExoPlayer?.stop(true)
        simpleExoPlayer?.release()
    }
}
