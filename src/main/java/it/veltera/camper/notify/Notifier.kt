package it.veltera.camper.notify

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Notifier(
    private val memory: NotificationMemoryStore,
    private val post: (CamperEvent) -> Unit,
) {
    /**
     * Serialises load, diff and save so concurrent observations cannot diff the same memory and
     * post duplicates.
     */
    private val lock = Mutex()

    /**
     * Diffs [now] against the persisted memory and posts the resulting events. Memory is
     * always saved; events are posted only while [onScreen] is false.
     */
    suspend fun observe(now: Observation, onScreen: Boolean) = lock.withLock {
        val (events, next) = decide(memory.load(), now)
        memory.save(next)
        // Events dropped while on screen are already saved into memory and never replayed.
        if (!onScreen) events.forEach(post)
    }
}
