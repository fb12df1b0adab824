/*
 * Compresses a photo to JPEG, uploads it as a multipart "file" part, and then uses the returned
 * file URL to set the user's face image or to log in by face. It can also ask whether a phone
 * number has a face bound. Each public method starts one coroutine in viewModelScope and sets the
 * inherited isLoading at its start and end. Success is posted to that method's own LiveData. Any
 * failure is turned into text on the inherited message, and the method's own LiveData is left
 * unchanged.
 */
package com.pelmenix.yqparking.face

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.pelmenix.core.network.ApiServiceFactory
import com.pelmenix.core.utils.DeviceInfo
import com.pelmenix.core.utils.ImageCompress
import com.pelmenix.core.utils.getContext
import com.pelmenix.mvvm.ApiException
import com.pelmenix.mvvm.BaseViewModel
import com.pelmenix.yqparking.data.network.ApiService
import com.google.gson.Gson
import java.io.File
import java.net.SocketTimeoutException
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class FaceDetectViewModel : BaseViewModel() {

    /**
     * 添加人脸
     */
    val addFaceSucMutLiveData = MutableLiveData<Boolean>()

    /**
     * Upload and profile update run one after the other, because the update needs the fileUrl
     * returned by the upload. Only success posts a value (true), so observers see nothing from
     * addFaceSucMutLiveData when a step fails.
     */
    fun addFace(filename: String, file: File) = viewModelScope.launch {
        try {
            isLoading.value = true
            // 图片压缩
            val baos = ImageCompress.compress(file.absolutePath)
            val bytes = baos.toByteArray()
            val requestBody: RequestBody = bytes.toRequestBody(
                "image/jpeg".toMediaTypeOrNull()
            )
            val part: MultipartBody.Part = MultipartBody.Part.createFormData("file", filename, requestBody)
            val response = ApiServiceFactory.getApiService(ApiService::class.java)
                .uploadFile(part)
            val bean = response.data
            // If the upload returns no data, faceImage is sent as an empty string rather than
            // skipped.
            val response2 = ApiServiceFactory.getApiService(ApiService::class.java)
                .updateUserInfo(JSONObject().put("faceImage", bean?.fileUrl ?: "").toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            response2.data
            try {
                // The local photo is removed once the upload is done, and it is also removed in
                // the catch block, so it does not outlive either path.
                file.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            addFaceSucMutLiveData.value = true
            isLoading.value = false
        } catch (e: Throwable) {
            e.printStackTrace()
            try {
                file.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // A timeout and an ApiException get their own messages. Every other Throwable,
            // including parse or cast errors, falls through to the generic network message.
            when (e) {
                is SocketTimeoutException -> {
                    message.value = "请求超时，请重试"
                }
                is ApiException -> {
                    message.value = e.message
                }
                else -> {
                    message.value = "当前网络不畅，请稍后再试"
                }
            }
            isLoading.value = false
        }
    }

    /**
     * 人脸识别登录成功之后数据
     */
    val faceLoginSucMutableLiveData = MutableLiveData<Boolean>()

    /**
     * Runs three dependent requests in order: upload the photo, call quickLogin with the uploaded
     * fileUrl as loginToken, then call getUserInfo with the accessToken that quickLogin returns.
     * The result is stored in SharedPreferences before success is posted.
     */
    fun faceLogin(filename: String, file: File, phoneNumber: String) = viewModelScope.launch {
        try {
            isLoading.value = true
            // 图片压缩
            val baos = ImageCompress.compress(file.absolutePath)
            try {
                // This only schedules removal at JVM exit. The explicit delete calls further down
                // do the actual removal on both paths.
                file.deleteOnExit()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val bytes = baos.toByteArray()
            val requestBody: RequestBody = bytes.toRequestBody(
                "image/jpeg".toMediaTypeOrNull()
            )
            val part: MultipartBody.Part = MultipartBody.Part.createFormData("file", filename, requestBody)
            val response = ApiServiceFactory.getApiService(ApiService::class.java)
                .uploadFile(part)
            val bean = response.data
            // fileUrl
            val response2 = ApiServiceFactory.getApiService(ApiService::class.java)
                .quickLogin(
                    JSONObject()
                        .put("clientType", 1)
                        .put("loginChannel", "tencent")
                        .put("loginToken", "${bean?.fileUrl}")
                        .put("phoneNo", phoneNumber)
                        .put("softVersion", "${DeviceInfo.getVersionName()}")
                        .toString()
                        .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                )
            val loginData = response2.data
            // If quickLogin returns no data, the !! throws here. If accessToken is not a String,
            // the cast throws. Either case ends in the catch with the generic network message.
            val accessToken = loginData!!["accessToken"] as String
            // 获取用户信息
            val response3 = ApiServiceFactory.getApiService(ApiService::class.java)
                .getUserInfo(accessToken, "{}".toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            val user = response3.data
            // The token is copied onto the user object so that the JSON saved below carries it.
            user?.accessToken = accessToken
            // The user is written as JSON under "flutter.userInfo" in the
            // "FlutterSharedPreferences" file. commit writes synchronously, so the data is stored
            // before faceLoginSucMutableLiveData is set.
            getContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit()
                .putString("flutter.userInfo", JSONObject(Gson().toJson(user)).toString())
                .commit()
            try {
                file.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            faceLoginSucMutableLiveData.value = true
            isLoading.value = false
        } catch (e: Throwable) {
            e.printStackTrace()
            try {
                file.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            when (e) {
                is SocketTimeoutException -> {
                    message.value = "请求超时，请重试"
                }
                is ApiException -> {
                    message.value = e.message
                }
                else -> {
                    message.value = "当前网络不畅，请稍后再试"
                }
            }
            isLoading.value = false
        }
    }

    /**
     * 人脸识别登录是否绑定了个人信息
     */
    val isBindFaceMutLiveData = MutableLiveData<Boolean>()

    fun isBindFace(phoneNumber: String) = viewModelScope.launch {
        try {
            isLoading.value = true
            val response = ApiServiceFactory.getApiService(ApiService::class.java)
                .isBindFace(
                    JSONObject().put("phoneNo", phoneNumber).toString()
                        .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                )
            // The status is read as a Double and truncated to an Int, so a status of 1.0 yields
            // true. Missing data or a missing status counts as 0, which gives false.
            isBindFaceMutLiveData.value = ((response.data?.get("status") as Double?)?.toInt() ?: 0) == 1
            isLoading.value = false
        } catch (e: Throwable) {
            e.printStackTrace()
            // On failure isBindFaceMutLiveData is not updated, so it keeps whatever value it held
            // before.
            when (e) {
                is SocketTimeoutException -> {
                    message.value = "请求超时，请重试"
                }
                is ApiException -> {
                    message.value = e.message
                }
                else -> {
                    message.value = "当前网络不畅，请稍后再试"
                }
            }
            isLoading.value = false
        }
    }
}
