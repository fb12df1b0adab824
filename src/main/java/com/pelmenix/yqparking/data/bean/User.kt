package com.pelmenix.yqparking.data.bean

/**
 * 用户信息实体类
 *
 *emergencyContact	紧急联系人
 * emergencyContactPhoneNo	紧急联系人电话号码
 */
data class User(
    var accessToken: String?,
    var phoneNo: String?,
    var password: String?,
    var salt: String?,
    var authenticated: Int?,
    var status: Int?,
    var createTime: Long?,
    var nickName: String?,
    var email: String?,
    var sex: Int?,
    var address: String?,
    var emergencyContact: String?,
    var emergencyContactPhoneNo: String?,
    var headImg: String?
)
