/*
 * Keeps the latest JourneyUiState in one shared slot and pushes each newly published state to
 * every registered listener.
 */
package com.zalmevan.app.tracking

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A tiny in-process event bus that holds the latest journey state and hands
 * every published state to the registered listeners.
 */
object JourneyBus {

  @Volatile
  var state: JourneyUiState = JourneyUiState()
    private set

  private val listeners = CopyOnWriteArrayList<(JourneyUiState) -> Unit>()

  fun publish(newState: JourneyUiState) {
    state = newState
    // A listener that throws is skipped, so the other listeners still receive the state.
    listeners.forEach { runCatching { it(newState) } }
  }

  fun addListener(listener: (JourneyUiState) -> Unit) {
    listeners.add(listener)
    // A new listener gets the current state at once, and any exception thrown here is not caught.
    listener(state)
  }

  fun removeListener(listener: (JourneyUiState) -> Unit) {
    listeners.remove(listener)
  }
}
