/*
 * Wraps an API response and guards access to its payload.
 */
package com.pelmenix.yqparking.data.bean

import com.pelmenix.mvvm.ApiException

data class Result<T>(private val code: String?, private val success: Boolean,
                     private val message: String?) {

    var data: T? = null
        get() {
            // Reading data returns it if code is "200" or success is true; otherwise it throws
            // ApiException carrying message.
            if(code == "200" || success) {
                return field
            }else {
                throw ApiException(message)
            }
        }

}
