package com.zalmevan.app.domain.model

/** Urgency levels from far to near. */
enum class ReminderLevel { FIRST, SECOND, THIRD, FINAL }
