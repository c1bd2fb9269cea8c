package example

import com.velvovik.testing.TestHost
import com.zalsavio.cpm.traffic.racer.game.BuildConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.CAS

/** The README's example: an app that starts the SDK and prints what it reports. */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() {
        val activity = TestHost.activity()
        var started = false
        CAS.buildManager()
            .withCasId(BuildConfig.APPLICATION_ID)
            .withInitListener { config ->
                println("Initialized: $config")
                started = true
            }
            .build(activity)
        TestHost.waitFor { started }

        var failed = false
        CAS.buildManager()
            .withCasId("unknown.app")
            .withInitListener { config ->
                println("Unknown ID: ${config.error}")
                failed = true
            }
            .build(activity)
        TestHost.waitFor { failed }
    }
}
