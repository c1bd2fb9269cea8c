/*
 * Robolectric tests of the consent flow held in Services.consentFlow. Each test starts flows
 * through ConsentRequest.show, presentFlow or a UMP platform's failure callback, then checks the
 * status codes passed to dismiss listeners, the stored consent status and the GPP purpose
 * consents. The consent, privacy and GPP state are singletons shared by all tests, so reset()
 * clears them around each test. Every test except the first calls start() before presenting, so
 * that the manager is initialized and the SDK tracks the test Activity.
 */
package com.velvovik.internal.consent

import ads.ConsentRequest
import ads.InitConfig
import android.app.Activity
import android.os.Looper
import com.google.android.ump.FormError
import com.velvovik.internal.main.CandidateFactory
import com.velvovik.internal.services.Services
import com.velvovik.testing.TestHost
import com.zalsavio.cpm.traffic.racer.game.BuildConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sdk.CAS
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConsentFlowManagerTest {

    private val consent = Services.consentFlow
    private val platformType = consent.platformType
    /**
     * Status codes reported to the dismiss listeners of requests built by request(), in the order
     * they arrive.
     */
    private val statuses = ArrayList<Int>()

    /**
     * Runs both before and after each test, because the singletons would otherwise carry a
     * platform, a shown flag or a choice into the next test.
     */
    @Before
    @After
    fun reset() {
        consent.platform = null
        consent.shown = false
        consent.flow = null
        // Restores the platform type read when this test instance was built, since tests set it to
        // 0, 1 or 2.
        consent.platformType = platformType
        Services.privacy.regulation = null
        Services.privacy.consentStatus = 0
        // A null key clears what GppData holds from an earlier choice.
        Services.gppData.onSharedPreferenceChanged(RuntimeEnvironment.getApplication().getSharedPreferences("any", 0), null)
    }

    /** Starts a manager without the automatic flow and waits until the SDK uses this Activity. */
    private fun start(): Activity {
        val activity = TestHost.activity()
        val casId = BuildConfig.APPLICATION_ID
        // The ConsentRequest(false) passed to the builder keeps it from presenting its own flow,
        // so statuses only receives flows that the test starts.
        CAS.buildManager().withCasId(casId).withConsentFlow(ConsentRequest(false)).build(activity)
        // Waits for both conditions so that later flows do not race the manager's start or target
        // another Activity.
        TestHost.waitFor {
            Services.contextService.activity === activity && CandidateFactory.findMainAdapter(casId)?.isInitialized() == true
        }
        return activity
    }

    private fun request(activity: Activity?, into: MutableList<Int> = statuses) = ConsentRequest().apply {
        setActivity(activity)
        setDismissListener { into.add(it) }
    }

    /**
     * Runs every task posted to the main looper, so posted platforms and listeners have reported
     * before the assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun formShown() = TestHost.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }

    @Test
    fun presentsFlowAfterStartOnItsActivityAndReportsAccept() {
        // A new process: the flow given to the builder is presented once after the start.
        consent.flow = ConsentRequest()
        val activity = TestHost.activity()
        var config: InitConfig? = null
        CAS.buildManager().withCasId("consent.flow.app").withConsentFlow(request(activity))
            .withInitListener { config = it }.build(activity)
        formShown()
        TestHost.clickInDialog("Accept")
        assertEquals(listOf(3), statuses)
        assertEquals(1, Services.privacy.consentStatus)
        assertTrue(config!!.isConsentRequired)
        // A later start reports the flow's status.
        CAS.buildManager().withCasId("consent.simple.app").withConsentFlow(ConsentRequest(false))
            .withInitListener { config = it }.build(activity)
        TestHost.waitFor { config!!.manager.getManagerId() == "consent.simple.app" }
        assertEquals(3, config!!.consentFlowStatus)
    }

    @Test
    fun secondFlowWhileUmpFormIsShownGets13() {
        val activity = start()
        // Platform type 2 gives the UMP form, whose button is labelled Consent.
        consent.platformType = 2
        val second = ArrayList<Int>()
        request(activity).show()
        // This second request is shown while the first one's form is open. It gets 13 without a
        // form of its own, and the first request gets 3 once the user consents.
        request(activity, second).show()
        formShown()
        TestHost.clickInDialog("Consent")
        assertEquals(listOf(13), second)
        assertEquals(listOf(3), statuses)
        // The first purpose consent is '1' after Consent and '0' after Do not consent, as in the
        // last test.
        assertEquals('1', Services.gppData.purposeConsents!!.first())
    }

    @Test
    fun sdkDialogStatusesWithoutForm() {
        val activity = start()
        consent.platformType = 1
        // No regulation known: not required. Under GDPR, a user who answered is not asked again.
        consent.presentFlow(request(activity), false, true)
        // The platform and the listener are posted: nothing has run when the call returns.
        assertTrue(statuses.isEmpty())
        idle()
        Services.privacy.regulation = "gdpr"
        Services.privacy.consentStatus = 2
        consent.presentFlow(request(activity), false, true)
        idle()
        // No UI context: a destroyed Activity.
        request(Robolectric.buildActivity(Activity::class.java).setup().destroy().get()).show()
        idle()
        // Platform 0 shows nothing: unavailable where consent is required.
        consent.platformType = 0
        request(activity).show()
        idle()
        // In order: no regulation gives 4, a GDPR user who already answered gives 3, a destroyed
        // Activity gives 12, and platform type 0 gives 5. No dialog appeared.
        assertEquals(listOf(4, 3, 12, 5), statuses)
        assertNull(ShadowDialog.getLatestDialog())
    }

    /** A UMP flow on the Activity, presented as the app's call or automatically, whose request fails. */
    private fun failUmp(activity: Activity, code: Int, message: String, automatic: Boolean = false) {
        val ump = UmpConsentPlatform(activity)
        ump.activity = activity
        ump.listener = ConsentRequest.DismissListener { statuses.add(it) }
        // An app's call forces the flow. An automatic flow may fall back to another Activity and
        // uses present mode 3.
        ump.forced = !automatic
        ump.useActivityFallback = automatic
        ump.presentMode = if (automatic) 3 else 0
        consent.platform = ump
        ump.onConsentInfoUpdateFailure(FormError(code, message))
    }

    @Test
    fun umpErrorsMapToStatusesOrFallBackToSdkDialog() {
        val activity = start()
        failUmp(activity, FormError.ErrorCode.INTERNET_ERROR, "No connection")
        failUmp(activity, FormError.ErrorCode.INVALID_OPERATION, "Activity is destroyed.")
        failUmp(activity, FormError.ErrorCode.INVALID_OPERATION, "Publisher misconfiguration: no form")
        TestHost.clickInDialog("Accept")
        // A missing connection gives 11 and a destroyed Activity gives 12. The misconfiguration
        // error falls back to the SDK dialog, where Accept gives 3.
        assertEquals(listOf(11, 12, 3), statuses)
        // Later flows skip UMP.
        assertEquals(1, consent.platformType)
    }

    @Test
    fun automaticFlowRetriesWithoutConnection() {
        val activity = start()
        failUmp(activity, FormError.ErrorCode.TIME_OUT, "Timed out", automatic = true)
        // Advancing the looper by one second runs the retry posted after the timeout, which then
        // shows a form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        formShown()
        TestHost.clickInDialog("Do not consent")
        assertEquals(listOf(3), statuses)
        assertEquals('0', Services.gppData.purposeConsents!!.first())
    }
}
