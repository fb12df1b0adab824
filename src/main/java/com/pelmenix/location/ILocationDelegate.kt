package com.pelmenix.location

/**
 * 定位器委托
 */
interface ILocationDelegate {
    /**
     * 添加定位回调监听
     */
    fun setLocationChangeListener(locationListener: LocationListener)

    /**
     * 设置定位默认输出的坐标系
     */
    fun setLocationType(@LocationType type: String)

    /**
     * 开始定位
     */
    fun start()

    /**
     * 停止定位并且释放内存
     */
    fun destroy()
}
