/*
 * Lazily builds one shared OkHttpClient on first use, under a lock.
 */
package com.pelmenix.yqparking

import com.pelmenix.core.network.HttpFactory
import okhttp3.OkHttpClient

object NetProvider {
    val client: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        HttpFactory.buildClient()
    }
}
