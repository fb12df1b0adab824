package com.pelmenix.location

/**
 * 定位管理器
 */
class LocationMgr(delegate: ILocationDelegate) : ILocationDelegate by delegate
