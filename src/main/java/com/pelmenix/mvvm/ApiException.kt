/*
 * An exception whose message BaseViewModel.launch forwards unchanged to its message LiveData.
 */
package com.pelmenix.mvvm

class ApiException(errorMsg: String?) : Exception(errorMsg)
