package com.zalmevan.app.domain.model

/** Result of evaluating the reminder state. */
data class ReminderDecision(
    val state: ReminderState,
    val fire: ReminderLevel? = null,   // alert to dispatch now, or null
    val passed: Boolean = false,
    val arrived: Boolean = false,
)
