/*
 * Runs AppOpenContainer against TestHost: container starts the host for a CAS ID and wires a
 * ScreenEvents recorder as the only event listener, then tests request a load, wait for the first
 * event and compare the recorded strings. One test walks load, show, click and close through the
 * dialog; the other checks that a config naming an unintegrated direct source logs that and fails
 * the load.
 */
package com.velvovik.internal.content.screen

import com.velvovik.sdk.base.ContentQueue
import com.velvovik.testing.ScreenEvents
import com.velvovik.testing.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppOpenContainerTest {

    private val screen = ScreenEvents()
    private val events = screen.events

    /** The app's own app-open unit for a started CAS ID, reporting to a listener of its own. */
    private fun container(casId: String): AppOpenContainer {
        TestHost.start(casId)
        // The unit reports through a ContentQueue of listeners, so the recorder goes into a fresh
        // one.
        val listeners = ContentQueue()
        listeners.add(screen)
        return AppOpenContainer(TestHost.activity(), casId).also { it.setEventListeners(listeners) }
    }

    @Test
    fun loadsShowsAndReports() {
        val ad = container("appopen.app")
        val activity = TestHost.activity()
        ad.requestLoad(activity, 0)
        TestHost.waitFor { events.isNotEmpty() }
        ad.show(activity)
        TestHost.clickInDialog("href")
        TestHost.clickInDialog("Close")
        TestHost.waitFor { "closed" in events }
        assertEquals(listOf("loaded APP_OPEN", "shown APP_OPEN", "clicked", "closed"), events)
    }

    @Test
    fun directSourceNotIntegratedIsLoggedAndSkipped() {
        val ad = container("direct.appopen.app")
        ad.requestLoad(TestHost.activity(), 0)
        TestHost.waitFor { events.isNotEmpty() }
        // Read from Robolectric's captured log under the tag the SDK logs with.
        assertTrue(ShadowLog.getLogsForTag("CAS.AI").any { "integration of Direct" in it.msg })
        assertEquals(listOf("failed APP_OPEN"), events)
    }
}
