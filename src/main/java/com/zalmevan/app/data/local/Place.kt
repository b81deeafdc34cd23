package com.zalmevan.app.data.local

import com.zalmevan.app.domain.model.GeoPoint

/** 一个地点：名称、坐标、可选地址与区域半径。 */
data class Place(
    val id: String,
    val name: String,
    val point: GeoPoint,
    val address: String? = null,
    /** 区域半径（米），默认 0。 */
    val radiusMeters: Int = 0,
)
