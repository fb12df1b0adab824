/*
 * Encodes an image file as a JPEG data URI, sends it to a remote plate-recognition service through
 * the shared OkHttp client, and turns the reply into a small JSON string with a status, a plate
 * number and an event type. imageToBase64 produces the string that ocrRequest places in its
 * request body. ocrRequest reports network errors, unsuccessful replies and parse errors as
 * formatResult output rather than as exceptions.
 */
package com.pelmenix.yqparking.ui

import android.util.Base64
import com.pelmenix.yqparking.NetProvider
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

object PlateOcrUtil {
    fun ocrFailResult(): String = formatResult(0, "", "")

    fun ocrCancelResult(): String = formatResult(2, "", "")

    // status: 0 = failed, 1 = recognized, 2 = cancelled
    fun formatResult(status: Int, plate: String, eventType: String): String {
        // Values are inserted as they are between the quotes, so formatResult(1, "A12345", "x")
        // gives {"status": 1,"plate": "A12345","event_type": "x"}.
        return "{\"status\": $status,\"plate\": \"$plate\",\"event_type\": \"$eventType\"}"
    }

    fun imageToBase64(imagePath: String): String {
        val inputFile = File(imagePath)
        val inputStream = FileInputStream(inputFile)
        val buffer = ByteArray(inputStream.available())
        // use closes the stream after the single read, even if the read throws.
        inputStream.use { it.read(buffer) }
        // NO_WRAP keeps the Base64 text on one line, so it can sit inside the JSON string literal
        // that ocrRequest builds.
        val base64String = Base64.encodeToString(buffer, Base64.NO_WRAP)
        return "data:image/jpeg;base64,$base64String"
    }

    /**
     * Suspends until one of the OkHttp callbacks below resumes the continuation; the call itself
     * runs on OkHttp's threads.
     */
    suspend fun ocrRequest(imageBase64: String): String = suspendCancellableCoroutine { continuation ->
        val call = NetProvider.client.newCall(
            Request.Builder().url("https://api.parking.example/distinguish/v1/imageanalyze/task").post(
                "{\"analysis_type\": \"PlateDetRecModel\",\"data\": \"$imageBase64\"}".toRequestBody(
                    "application/json; charset=utf-8".toMediaTypeOrNull()
                )
            ).build()
        )
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resume(ocrFailResult())
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val resultString = response.body!!.string()
                    val resultObject = JSONObject(resultString)
                    // optBoolean returns false when "success" is missing, so such a reply counts
                    // as a failure.
                    if (!resultObject.optBoolean("success")) {
                        continuation.resume(ocrFailResult())
                    } else {
                        // Only the first element of "result" is read; a missing array or attr_data
                        // throws through !! and ends in the catch below as a fail result.
                        val result = resultObject.optJSONArray("result")!!.getJSONObject(0)
                        val attrData = result.optJSONObject("attr_data")!!
                        continuation.resume(
                            formatResult(
                                1,
                                attrData.optString("plate_no"),
                                result.optString("event_type")
                            )
                        )
                    }
                } catch (e: Exception) {
                    continuation.resume(ocrFailResult())
                }
            }
        })

        // Cancelling the coroutine cancels the HTTP call; this path does not produce
        // ocrCancelResult.
        continuation.invokeOnCancellation {
            call.cancel()
        }
    }
}
