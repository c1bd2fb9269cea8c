/*
 * Tests CAS.buildManager: start builds a manager for a CAS ID with an init listener that appends
 * each InitConfig to the caller's list, and tests wait on that list. Cases cover a successful
 * init, an unregistered ID, an empty ID with and without a listener, test mode, reuse of a manager
 * for a repeated ID and the placeholder given in a secondary process.
 */
package com.velvovik.internal.mediation

import ads.InitConfig
import com.velvovik.internal.main.CandidateFactory
import com.velvovik.internal.services.Services
import com.velvovik.testing.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowApplication
import sdk.CAS

@RunWith(RobolectricTestRunner::class)
class ManagerBuilderTest {

    private fun start(casId: String, results: MutableList<InitConfig>) = CAS.buildManager()
        .withCasId(casId)
        .withInitListener { results.add(it) }
        .build(TestHost.activity())

    @Test
    fun startFetchesConfigAndReportsInitialized() {
        val results = ArrayList<InitConfig>()
        val manager = start("start.app", results)
        TestHost.waitFor { results.isNotEmpty() }
        assertNull(results[0].error)
        assertSame(manager, results[0].manager)
        assertEquals("start.app", manager.getManagerId())
        assertTrue(Services.isReady())
    }

    @Test
    fun unknownIdReportsInitError() {
        val results = ArrayList<InitConfig>()
        start("unknown.app", results)
        TestHost.waitFor { results.isNotEmpty() }
        assertEquals("Not registered ID", results[0].error)
    }

    @Test
    fun emptyIdFailsThroughListenerOrThrows() {
        val results = ArrayList<InitConfig>()
        val manager = start("", results)
        assertTrue(manager is PlaceholderManager)
        // The error is already in the list without waiting; single() confirms exactly one result.
        assertEquals("Not registered ID", results.single().error)
        // Without an init listener the same empty ID throws a RuntimeException instead.
        val thrown = runCatching { CAS.buildManager().build(TestHost.activity()) }.exceptionOrNull()
        assertTrue(thrown is RuntimeException)
    }

    @Test
    fun emptyIdInTestModeBecomesDemo() {
        val manager = CAS.buildManager().withTestAdMode(true).build(TestHost.activity())
        assertEquals("demo", manager.getManagerId())
        TestHost.waitFor { Services.isTestMode() }
    }

    @Test
    fun repeatedBuildReusesManagerAndAddsListener() {
        val results = ArrayList<InitConfig>()
        val first = start("reused.app", results)
        TestHost.waitFor { results.size == 1 }
        val second = start("reused.app", results)
        assertSame(first, second)
        // The second build's listener joins the adapter found by the ID, giving it two init
        // listeners.
        val adapter = CandidateFactory.findMainAdapter("reused.app")!!
        TestHost.waitFor { adapter.initListeners?.size == 2 }
    }

    @Test
    fun secondProcessGetsPlaceholder() {
        // A process name with a colon suffix marks a secondary process.
        ShadowApplication.setProcessName("com.example:service")
        try {
            val manager = CAS.buildManager().withCasId("second.app").build(TestHost.activity())
            assertTrue(manager is PlaceholderManager)
        } finally {
            // Restored to true so later tests run as the main process.
            Services.isMainProcess = true
        }
    }
}
