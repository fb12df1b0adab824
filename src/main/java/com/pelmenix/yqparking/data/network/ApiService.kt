/*
 * Retrofit endpoints for the parking backend. Login, the face-binding check, profile read and
 * update, and upload are suspend calls that return Result. The version check and the download
 * return a Call that the caller must execute or enqueue. The download is streamed, so the body is
 * not buffered in memory, and its url replaces the base path.
 */
package com.pelmenix.yqparking.data.network

import com.pelmenix.yqparking.data.bean.RemoteFileBean
import com.pelmenix.yqparking.data.bean.Result
import com.pelmenix.yqparking.data.bean.UpgradeInfo
import com.pelmenix.yqparking.data.bean.User
import java.util.HashMap
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Each path here is relative to the base URL of the Retrofit instance that creates this interface.
 */
interface ApiService {

    /**
     * The caller builds the JSON body, and the reply data comes back as an untyped map.
     */
    @POST("park/login/quick/login")
    suspend fun quickLogin(@Body body: RequestBody): Result<HashMap<String, Any>>

    @POST("park/user/isBindFaceImage")
    suspend fun isBindFace(@Body body: RequestBody): Result<HashMap<String, Any>>


    /**
     * The token is sent in an accessToken header, not in the body.
     */
    @POST("park/user/getUserInfo")
    suspend fun getUserInfo(
        @Header("accessToken") accessToken: String,
        @Body body: RequestBody
    ): Result<User>


    @POST("park/user/update")
    suspend fun updateUserInfo(
        @Body body: RequestBody
    ): Result<Any>

    /**
     * Uploads a single multipart part and gets back a RemoteFileBean for the stored file.
     */
    @Multipart
    @POST("park/file/normalUpload")
    suspend fun uploadFile(@Part part: MultipartBody.Part): Result<RemoteFileBean>


    //版本更新检查
    @GET(value = "park/application/client/getLatestInsideNum")
    fun checkVersionUpgrade(): Call<Result<UpgradeInfo>>

    /**
     * 下载文件
     */
    @Streaming
    @GET
    fun downloadFile(@Url url: String): Call<ResponseBody>

}
