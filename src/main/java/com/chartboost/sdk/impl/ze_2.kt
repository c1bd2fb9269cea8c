/*
 * Polls provider on a coroutine and runs each event's callback once its trigger is reached. a()
 * starts a loop that, every pollIntervalMillis, reads provider.b() and provider.a() and derives
 * elapsed seconds. It then tests each unfired event against either those seconds (af_2.a_2) or the
 * raw value (af_2.b_2). b() cancels the loop and clears firedEvents.
 */
package com.chartboost.sdk.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.Collections

class ze_2(
    private val provider: le_2,
    private val events: List<ye_2>,
    private val pollIntervalMillis: Long,
    scope: CoroutineScope?
) {
    private val coroutineScope: CoroutineScope = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var pollingJob: Job? = null
    private val firedEvents: MutableSet<ye_2> = Collections.synchronizedSet(mutableSetOf())

    fun a() {
        // While a loop is still running, a() returns at once, so repeated calls do not stack
        // loops.
        if (pollingJob?.isActive == true) return
        pollingJob = coroutineScope.launch {
            while (isActive) {
                val now = provider.b()
                val frameRate = provider.a()
                // The rate is floored at 1, so now 90 with rate 30 gives 3.0, and rate 0 gives
                // 90.0 instead of dividing by zero.
                val elapsedSeconds = now.toDouble() / frameRate.coerceAtLeast(1L)
                // filter builds a new list, so adding to firedEvents inside forEach is allowed.
                // Each event fires at most once per run.
                events.filter { it !in firedEvents }.forEach { event ->
                    val trigger = event.b()
                    val shouldFire = when (trigger) {
                        is af_2.a_2 -> elapsedSeconds >= trigger.a()
                        is af_2.b_2 -> now >= trigger.a()
                    }
                    if (shouldFire) {
                        firedEvents.add(event)
                        event.a().invoke()
                    }
                }
                // The delay is also where cancellation from b() takes effect.
                delay(pollIntervalMillis)
            }
        }
    }

    /**
     * Clearing firedEvents lets every event fire again on the next a().
     */
    fun b() {
        pollingJob?.cancel()
        pollingJob = null
        firedEvents.clear()
    }
}
