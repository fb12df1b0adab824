/*
 * Configures XUpdate once with a custom HTTP service (init) and later runs a version check from an
 * activity (checkUpdate). During a check XUpdate calls asyncGet, which ignores the URL it is
 * given, fetches version data through the Retrofit ApiService and hands it back as JSON. The
 * parseJson method in checkUpdate then turns that JSON into an UpdateEntity by comparing version
 * codes. Downloads run on a plain thread with HttpURLConnection, and WrapperCallback posts every
 * download event to the main thread. checkUpdate relies on the HTTP service installed by init.
 */
package com.pelmenix.yqparking.upgrade

import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import com.pelmenix.core.network.ApiServiceFactory
import com.pelmenix.core.utils.DeviceInfo
import com.pelmenix.yqparking.R
import com.pelmenix.yqparking.data.bean.Result
import com.pelmenix.yqparking.data.bean.UpgradeInfo
import com.pelmenix.yqparking.data.network.ApiService
import com.google.gson.Gson
import com.xuexiang.xupdate.XUpdate
import com.xuexiang.xupdate.entity.UpdateEntity
import com.xuexiang.xupdate.listener.IUpdateParseCallback
import com.xuexiang.xupdate.proxy.IUpdateHttpService
import com.xuexiang.xupdate.proxy.IUpdateParser
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object Upgrade {
    fun init(context: Application) {
        XUpdate.get()
            .debug(true)
            .isWifiOnly(false) //不限于wifi下检查版本更新
            .isGet(true) //默认设置使用get请求检查版本
            .isAutoMode(false) //默认设置非自动模式，可根据具体使用配置
            .setOnUpdateFailureListener { } //设置版本更新出错的监听
            .supportSilentInstall(false) //设置是否支持静默安装
            .setIUpdateHttpService(object : IUpdateHttpService {
                override fun asyncGet(
                    url: String,
                    params: MutableMap<String, Any>,
                    callBack: IUpdateHttpService.Callback
                ) {
                    // The url and params supplied by XUpdate, including the one set by updateUrl
                    // in checkUpdate, are not used; the request goes through checkVersionUpgrade
                    // instead.
                    ApiServiceFactory.getApiService(ApiService::class.java).checkVersionUpgrade()
                        .enqueue(object : Callback<Result<UpgradeInfo>> {
                            override fun onResponse(
                                call: Call<Result<UpgradeInfo>>,
                                response: Response<Result<UpgradeInfo>>
                            ) {
                                try {
                                    val gson = Gson()
                                    // Only the data field is passed on. A null body or null data
                                    // serialises to the JSON text "null", which Gson in parseJson
                                    // reads back as null, so parseJson returns no UpdateEntity.
                                    callBack.onSuccess(gson.toJson(response.body()?.data))
                                } catch (ex: Exception) {
                                    callBack.onError(ex)
                                }
                            }

                            override fun onFailure(call: Call<Result<UpgradeInfo>>, t: Throwable) {
                                callBack.onError(t)
                            }
                        })
                }

                override fun asyncPost(
                    url: String,
                    params: MutableMap<String, Any>,
                    callBack: IUpdateHttpService.Callback
                ) {

                }

                override fun download(
                    urlLink: String,
                    path: String,
                    fileName: String,
                    callback: IUpdateHttpService.DownloadCallback
                ) {
                    // The download thread reports its events through this wrapper, so they reach
                    // XUpdate on the main thread.
                    val wrapperCallback = WrapperCallback(callback)
                    val file = File(path, fileName)
                    try {
                        // The target file is recreated empty before downloading; if preparing it
                        // fails, the error is reported and onStart is never sent.
                        if (!file.parentFile!!.exists()) {
                            file.parentFile!!.mkdirs()
                        }
                        if (file.exists()) {
                            file.delete()
                        }
                        file.createNewFile()
                    } catch (ex: Exception) {
                        wrapperCallback.onError(ex)
                        return
                    }
                    wrapperCallback.onStart()
                    // thread {} starts a new thread at once, so download() returns before any
                    // bytes are read.
                    thread {
                        try {
                            val url = URL(urlLink)
                            val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                            conn.connectTimeout = 5 * 1000
                            conn.requestMethod = "GET"
                            conn.setRequestProperty("Charset", "UTF-8")
                            conn.setRequestProperty("Connection", "Keep-Alive")
                            conn.connect()
                            val contentLength = conn.contentLength.toLong()
                            val inputStream = conn.inputStream
                            val os: OutputStream = FileOutputStream(file)
                            var totalLength: Long = 0
                            // With a 300 KB buffer, a read returns at most 307200 bytes, so
                            // progress is reported at most once per chunk of that size.
                            val bytes = ByteArray(1024 * 300)
                            var n: Int
                            try {
                                while (inputStream.read(bytes).also { n = it } != -1) {
                                    os.write(bytes, 0, n)
                                    totalLength += n.toLong()
                                    // Progress is the fraction read so far: for example, 614400 of
                                    // 2457600 bytes gives 0.25.
                                    wrapperCallback.onProgress(totalLength / contentLength.toFloat(), contentLength)
                                }
                            } finally {
                                // The closes run also when a read or write throws. Each is guarded on
                                // its own, so one failing neither skips the others nor prevents
                                // onSuccess.
                                try {
                                    inputStream.close()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                try {
                                    os.close()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                try {
                                    conn.disconnect()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                            // Reached only when the read loop ends normally; the streams are
                            // already closed by the finally block.
                            wrapperCallback.onSuccess(file)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            // Failures in connecting, reading or writing end up here and are
                            // reported once, posted to the main thread.
                            wrapperCallback.onError(ex)
                        }
                    }
                }

                override fun cancelDownload(url: String) {
                }
            })
            .init(context)
    }

    fun checkUpdate(activity: Activity) {
        XUpdate.newBuild(activity)
            .updateUrl("https://api.parking.example/park/application/client/getLatestInsideNum")
            .updateParser(object : IUpdateParser {
                // json is the string that asyncGet passed to callBack.onSuccess.
                override fun parseJson(json: String?): UpdateEntity? {
                    val gson = Gson()
                    val updateInfo = gson.fromJson(json, UpgradeInfo::class.java)
                    // For example, an installed version code of 41 against an insideNumber of 42
                    // gives hasUpdate true, and equal codes give false. updatedForm 1 makes the
                    // update forced. The size is fileLength divided by 1024 with integer division,
                    // so 5242880 becomes 5120, and a null fileLength becomes 0.
                    return updateInfo?.let {
                        UpdateEntity()
                            .setHasUpdate(DeviceInfo.getVersionCode() < updateInfo.insideNumber)  //有新版本
                            .setIsIgnorable(false) //不可忽略该版本
                            .setForce(updateInfo.updatedForm == 1)  //是否强制安装
                            .setVersionCode(updateInfo.insideNumber)  //版本号
                            .setUpdateContent(updateInfo.versionDescribe)   //更新日志
                            .setVersionName(updateInfo.versionNumber)  //版本名称
                            .setDownloadUrl(updateInfo.downloadLink)   //新app地址
                            .setMd5(updateInfo.packageMd5)
                            .setSize((updateInfo.fileLength ?: 0L) / 1024)
                    }
                }

                // isAsyncParser returns false, so the result comes from the one-argument parseJson
                // above, not from this callback form.
                override fun parseJson(json: String?, callback: IUpdateParseCallback) {

                }

                override fun isAsyncParser() = false
            })
            .promptThemeColor(Color.parseColor("#3175ff"))
            .promptTopResId(R.mipmap.bg_update_top)
            .update()
    }

    /**
     * Forwards each download event to the wrapped callback by posting it to the main looper, so
     * events arrive in the order they were posted.
     */
    class WrapperCallback(private val callback: IUpdateHttpService.DownloadCallback) :
        IUpdateHttpService.DownloadCallback {
        /**
         * The handler is bound to the main Looper explicitly, so the wrapper works the same
         * whichever thread creates it.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        override fun onStart() {
            mainHandler.post { callback.onStart() }
        }

        override fun onProgress(progress: Float, total: Long) {
            mainHandler.post { callback.onProgress(progress, total) }
        }

        override fun onSuccess(file: File?) {
            mainHandler.post { callback.onSuccess(file) }
        }

        override fun onError(throwable: Throwable?) {
            mainHandler.post { callback.onError(throwable) }
        }
    }
}
