package com.zalmevan.app.domain.model

/** A place set as the journey target. */
data class Destination(
    val name: String,
    val point: GeoPoint,
)
