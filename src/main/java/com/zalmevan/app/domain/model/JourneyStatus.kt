/*
 * Lifecycle states of a journey; a new Journey defaults to ACTIVE.
 */
package com.zalmevan.app.domain.model

enum class JourneyStatus {
    IDLE,
    ACTIVE,
    PAUSED,
    COMPLETED,
    CANCELLED,
}
