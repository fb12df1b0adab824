/*
 * ViewModel base whose launch runs a suspend block in viewModelScope while publishing loading
 * state and user-facing error text through LiveData that MvvmActivity and MvvmFragment observe.
 */
package com.pelmenix.mvvm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.net.SocketTimeoutException
import kotlinx.coroutines.launch

abstract class BaseViewModel: ViewModel() {

    val isLoading = MutableLiveData<Boolean>()
    val message = MutableLiveData<String>()

     fun launch(
        showLoading: Boolean = true,
        error: ((Throwable, error:(t: Throwable)->Unit) -> Unit)? = null,
        block: suspend () -> Unit
    ) = viewModelScope.launch {
        try {
            isLoading.value = showLoading
            block()
            isLoading.value = false
        } catch (e: Throwable) {
            e.printStackTrace()
            // Default error mapping: timeouts and other failures get fixed messages, while
            // ApiException shows its own message; a custom error handler receives this block and
            // may call it or replace it.
            val errorBlock:(t: Throwable)->Unit = {
                if (it is SocketTimeoutException) {
                    message.value = "请求超时，请重试"
                } else if (it is ApiException) {
                    message.value = e.message
                } else {
                    message.value = "当前网络不畅，请稍后再试"
                }
            }
            if (error != null) {
                error(e, errorBlock)
            } else {
                errorBlock(e)
            }
            isLoading.value = false
        }
    }
}
