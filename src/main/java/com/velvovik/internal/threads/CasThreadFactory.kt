/*
 * Creates non-daemon threads at minimum priority, named "CASHandler-" plus a counter that starts
 * at 1. All of them go in one group chosen when the factory is built, from the security manager or
 * else the creating thread.
 */
package com.velvovik.internal.threads

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

internal class CasThreadFactory : ThreadFactory {

    val threadCounter = AtomicInteger(0)
    val threadGroup: ThreadGroup =
        System.getSecurityManager()?.threadGroup ?: Thread.currentThread().threadGroup

    override fun newThread(r: Runnable): Thread {
        val thread = CasThread(r, "CASHandler-" + threadCounter.incrementAndGet(), threadGroup)
        if (thread.isDaemon) thread.isDaemon = false
        if (thread.priority != Thread.MIN_PRIORITY) thread.priority = Thread.MIN_PRIORITY
        return thread
    }
}
