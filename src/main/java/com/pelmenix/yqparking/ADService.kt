/*
 * Background worker that POSTs a fixed template request to the ad list endpoint and caches the
 * first returned ad as a JSON string in shared preferences. The incoming intent is not read. Any
 * failure, such as a network error, a non-200 status or malformed JSON, is printed and swallowed,
 * and any ad cached earlier stays in place.
 */
package com.pelmenix.yqparking

import android.app.IntentService
import android.content.Context
import android.content.Intent

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

class ADService : IntentService("AD-service") {

    companion object {
        /**
         * Preferences file and key under which the cached ad string is stored.
         */
        const val AD_XML = "yqpark"
        const val KEY_AD = "key_ad"
    }

    override fun onHandleIntent(intent: Intent?) {
        try {
            val urlPath = "https://parking.example/park/ad/list"
            // The URL is fixed and starts with https, so the HttpsURLConnection branch is the one
            // taken.
            val connection: HttpURLConnection =
                if (urlPath.startsWith("https"))
                    URL(urlPath).openConnection() as HttpsURLConnection
                else
                    URL(urlPath).openConnection() as HttpURLConnection

            connection.doOutput = true
            connection.doInput = true
            connection.useCaches = false
            connection.setRequestProperty("Content-type", "application/json; charset=UTF-8")
            connection.setRequestProperty("accept", "application/json")
            connection.requestMethod = "POST"
            connection.connectTimeout = 30000
            connection.connect()
            val outStream = connection.outputStream
            outStream.write("{\"templateNo\":\"coopen\"}".encodeToByteArray())
            outStream.flush()
            outStream.close()

            val resCode = connection.responseCode
            if (resCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val data = reader.readLines().joinToString("\n")
                reader.close()
                // 保存广告列表中的第一条
                val json = JSONObject(data)
                // Expects a body shaped like {success, data:{data:[...]}}. An empty array writes
                // nothing, and a missing key throws into the catch below.
                if (json.getBoolean("success")) {
                    val jsonData = json.getJSONObject("data").getJSONArray("data")
                    if (jsonData.length() > 0) {
                        val ad = jsonData[0].toString()

                        getSharedPreferences(AD_XML, Context.MODE_PRIVATE)
                            .edit().putString(KEY_AD, ad).apply()
                    }
                }
            }

            connection.disconnect()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
