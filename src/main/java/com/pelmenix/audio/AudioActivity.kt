/*
 * Records microphone audio into an AAC file in an MPEG-4 container in the cache folder and returns
 * its path to the caller. The recorder field is the recording state. The first tap on the record
 * button creates a recorder and relabels the screen. The next tap stops it, sets the result and
 * finishes. If the user cancels or presses back while recording, onDestroy releases the recorder
 * and deletes the partial file.
 */
package com.pelmenix.audio

import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pelmenix.yqparking.R
import java.io.File

/**
 * Records from the microphone into an AAC file in the cache folder. Stopping returns the file
 * under "file_path" with RESULT_OK; cancel or back returns RESULT_CANCELED. The caller has already
 * been granted RECORD_AUDIO.
 */
class AudioActivity : AppCompatActivity() {
    companion object {
        private const val FILE_PATH = "file_path"

        @JvmStatic
        fun start(context: Activity, requestCode: Int) {
            // The activity is started for a result, so the caller reads the path under FILE_PATH
            // in onActivityResult for this requestCode.
            context.startActivityForResult(Intent(context, AudioActivity::class.java), requestCode)
        }
    }

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio)
        val stateView = findViewById<TextView>(R.id.audio_state)
        val recordButton = findViewById<Button>(R.id.audio_record)
        recordButton.setOnClickListener {
            // One button both starts and stops recording; a null recorder is what tells the two
            // apart.
            if (recorder == null) {
                startRecording()
                stateView.setText(R.string.audio_recording)
                recordButton.setText(R.string.audio_stop)
            } else {
                stopRecording()
            }
        }
        findViewById<Button>(R.id.audio_cancel).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    private fun startRecording() {
        // The current time in milliseconds names the file, so each take gets its own name in the
        // cache folder.
        val file = File(cacheDir, "${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val mediaRecorder = MediaRecorder()
        // MediaRecorder needs its source, then format, encoder and output file, then prepare,
        // before start; other orders throw IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mediaRecorder.setOutputFile(file.absolutePath)
        mediaRecorder.prepare()
        mediaRecorder.start()
        outputFile = file
        recorder = mediaRecorder
    }

    private fun stopRecording() {
        val file = outputFile!!
        // stop() throws when nothing has been recorded yet; that take is dropped.
        val stopped = try {
            recorder!!.stop()
            true
        } catch (e: RuntimeException) {
            false
        }
        recorder!!.release()
        // The recorder is cleared before finish, so onDestroy does not delete a file that was just
        // returned with RESULT_OK.
        recorder = null
        if (stopped) {
            setResult(Activity.RESULT_OK, Intent().putExtra(FILE_PATH, file.absolutePath))
        } else {
            file.delete()
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    override fun onDestroy() {
        // Leaving while recording (cancel, back) drops the unfinished file.
        recorder?.let {
            it.release()
            recorder = null
            outputFile?.delete()
        }
        super.onDestroy()
    }
}
