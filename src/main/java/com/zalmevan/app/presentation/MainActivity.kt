/*
 * Holds timing limits: a five-minute interrupt delay and a 90-second stale-fix cutoff.
 */
package com.zalmevan.app.presentation

private const val INTERRUPT_AFTER_MS = 5 * 60 * 1000L

/** A location fix older than this counts as stale. */
private const val STALE_FIX_SECONDS = 90L
