/*
 * Builds OkHttp clients and Retrofit services for ApiServiceFactory. buildClient makes a new
 * client on every call, with timeouts, retry on connection failure, modern, compatible and
 * cleartext connection specs, and an optional caller interceptor added ahead of a logging
 * interceptor. createService binds a client, a base URL and Gson conversion to the given
 * interface. getCacheDir picks a named folder under external cache storage when that storage is
 * mounted, and under internal cache otherwise.
 */
package com.pelmenix.core.network

import android.os.Environment
import com.pelmenix.core.utils.Logger
import com.pelmenix.core.utils.getContext
import java.io.File
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object HttpFactory {
  /**
   * Used for the connect, read and write timeouts alike, so each one is 10 seconds.
   */
  private val timeout =  10L
  private fun getCacheDir(dirName: String): File {
    val dir =
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) File(
            getContext().externalCacheDir, dirName
        ) else File(
            getContext().cacheDir, dirName
        )
    // A failed mkdirs is only logged and the path is still returned, so a caller can get a
    // directory that does not exist.
    if (!dir.exists() && !dir.mkdirs()) {
      Logger.e(
          "httpFactory",
          "缓存文件" + dir.absolutePath + "创建失败"
      )
    }
    return dir
  }


  fun buildClient(interceptor: Interceptor? = null) :OkHttpClient{
    val sslContext = SSLContext.getInstance("TLS")
    sslContext.init(null, arrayOf<TrustManager>(X509TrustManagerImpl()), SecureRandom())
    val builder = OkHttpClient.Builder()
        .connectionSpecs(
            listOf(
                ConnectionSpec.MODERN_TLS,
                ConnectionSpec.COMPATIBLE_TLS,
                ConnectionSpec.CLEARTEXT
            )
        )
        .connectTimeout(timeout, TimeUnit.SECONDS)
        .readTimeout(timeout, TimeUnit.SECONDS)
        .writeTimeout(timeout, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
    if (interceptor != null) {
      // Application interceptors run in the order they are added, so the caller's interceptor sees
      // the request first, and any headers it adds show up in the log.
      builder.addInterceptor(interceptor)
    }
    val loggingInterceptor = HttpLoggingInterceptor()
    // Bodies may carry tokens and personal data, so they are logged only while logging is on.
    loggingInterceptor.level = if (Logger.debuggable()) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE

    builder.addInterceptor(loggingInterceptor)
    return builder.build()
  }

   fun <R>createService(client: OkHttpClient,service: Class<R>, url: String):R {
    // Retrofit's baseUrl throws when the URL path does not end in '/', so URLs registered in
    // ApiServiceFactory have to follow that rule.
    return Retrofit.Builder()
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(url)
        .client(client)
        .build()
        .create(service)
  }

  //忽略https证书
  class X509TrustManagerImpl : X509TrustManager {
    override fun checkClientTrusted(
        chain: Array<X509Certificate?>?,
        authType: String?
    ) {
    }

    override fun checkServerTrusted(
        chain: Array<X509Certificate?>?,
        authType: String?
    ) {
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
      return arrayOf()
    }
  }

}
