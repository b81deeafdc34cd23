package com.zalmevan.app.data.local

import com.zalmevan.app.domain.model.GeoPoint

/** 一条最近目的地：名字 + 经纬度 + 时间。 */
data class RecentDestination(val name: String, val point: GeoPoint, val at: Long)
