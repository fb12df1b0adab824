/*
 * Registers a base URL and an optional OkHttp interceptor for each Retrofit interface, keyed by
 * the interface's canonical name or, when that is empty, its binary name. It returns service
 * instances built by HttpFactory. configureService must run before getApiService for an interface.
 * Instances are held only weakly, so getApiService rebuilds one from the stored settings once the
 * earlier instance has been collected.
 */
package com.pelmenix.core.network

import android.text.TextUtils
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Interceptor

object   ApiServiceFactory {

  private val urlMap = ConcurrentHashMap<String, String>()
  private val interceptorMap = ConcurrentHashMap<String, Interceptor?>()
  private val serviceCache = ConcurrentHashMap<String, WeakReference<Any>>()

  fun configureService(
      service: Class<*>,
      url: String,
      interceptor: Interceptor? = null
  ) {
    val key = if (!TextUtils.isEmpty(service.canonicalName)) service.canonicalName else
      service.name
    if (TextUtils.isEmpty(url)) {
      throw IllegalArgumentException("url is null")
    }
    urlMap[key] = url
    if (interceptor != null) {
      interceptorMap[key] = interceptor
    } else {
      // Dropping the old entry means that a rebuild after collection uses no interceptor, rather
      // than one left over from an earlier configuration.
      interceptorMap.remove(key)
    }
    val value = WeakReference(HttpFactory.createService(HttpFactory.buildClient(interceptor), service, url))
    serviceCache[key] = value
  }


  @Suppress("UNCHECKED_CAST")
  fun <R> getApiService(service: Class<R>): R {
      val key = if (!TextUtils.isEmpty(service.getCanonicalName())) service.getCanonicalName() else
          service.getName()
      var value = serviceCache[key]?.get()

      if (value == null) {
          val url = urlMap[key]
          if (TextUtils.isEmpty(url)) {
              throw IllegalArgumentException(" url is null")
          }
          value = HttpFactory.createService(
              HttpFactory.buildClient(interceptorMap[key]),
              service, url!!
          )
          serviceCache[key] = WeakReference(value)
      }
      return value as R
  }
}
