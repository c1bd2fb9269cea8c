/*
 * Collects manager options through chained setters, then builds the mediation manager. build
 * returns a placeholder in a secondary process. An empty id either becomes demo in test mode, is
 * reported with a placeholder to the init listener, or throws. Otherwise build reuses the manager
 * of an existing main adapter or creates one, stores it as CAS.manager and finishes setup on the
 * executor. That background step copies the extras and framework tag into Services, initializes
 * them, configures or drops the consent flow, sets test mode, then links the manager and listener
 * to the main adapter and starts initialization.
 */
package com.velvovik.internal.mediation

import android.content.Context
import android.util.Log
import ads.ConsentRequest
import ads.InitConfig
import ads.InitListener
import ads.MediationManager
import com.velvovik.internal.main.CandidateFactory
import com.velvovik.internal.services.Services
import com.velvovik.sdk.ProcessInfo
import com.velvovik.sdk.base.SdkExecutor
import sdk.CAS
import java.util.ArrayList
import java.util.HashMap

internal class ManagerBuilder : CAS.ManagerBuilder {
    private var listener: InitListener? = null
    /**
     * Stays empty until withCasId is called, and build treats empty as missing.
     */
    private var casId = ""
    private var demoEnabled = false
    private val userParams = HashMap<String, String>()
    private var appName: String? = null
    private var appVersion: String? = null
    private var consentFlow: ConsentRequest? = null
    /**
     * Nothing in the builder changes this, so every new ScreenAdManager gets 0.
     */
    private var sourceType = 0

    override fun withCasId(casId: String): CAS.ManagerBuilder {
        this.casId = casId
        return this
    }

    override fun withExtras(key: String, value: String): CAS.ManagerBuilder {
        userParams[key] = value
        return this
    }

    override fun withTestAdMode(enabled: Boolean): CAS.ManagerBuilder {
        demoEnabled = enabled
        return this
    }

    override fun withFramework(name: String, version: String): CAS.ManagerBuilder {
        appName = name
        appVersion = version
        return this
    }

    /**
     * Applied at once to the global targeting options, while the other setters take effect only in
     * build.
     */
    override fun withUserId(userID: String): CAS.ManagerBuilder {
        CAS.targetingOptions.setUserId(userID)
        return this
    }

    override fun withConsentFlow(flow: ConsentRequest): CAS.ManagerBuilder {
        consentFlow = flow
        return this
    }

    override fun withInitListener(listener: InitListener): CAS.ManagerBuilder {
        this.listener = listener
        return this
    }

    override fun build(context: Context): MediationManager {
        // A secondary process gets a placeholder and marks Services as not main, so no ad setup
        // runs there.
        if (!ProcessInfo.isMainProcess(context)) {
            Log.d(
                "CAS.AI",
                "Second process initialized!\nThe second process could be created by services such as Yandex App Metric.\nThe code in the Application.onCreate() method runs for each processes.\nMake sure the third party libraries is initialized in the main process only."
            )
            Services.isMainProcess = false
            return PlaceholderManager(casId)
        }
        if (casId.isEmpty()) {
            if (!demoEnabled) {
                val warning = "The CAS ID cannot be empty. You can use `CAS.buildManager().withCasId(BuildConfig.APPLICATION_ID)` to set CAS ID for your application."
                Log.e("CAS.AI", "Service: $warning")
                // With a listener set, the failure is reported through an InitConfig wrapping a
                // placeholder instead of throwing.
                if (listener != null) {
                    val placeholder = PlaceholderManager("Invalid")
                    listener?.onInitialized(InitConfig("Not registered ID", placeholder, null, false, 10))
                    return placeholder
                }
                throw RuntimeException(warning)
            } else {
                casId = "demo"
            }
        }

        // When a main adapter for this id already has a manager, that manager is returned instead
        // of a new one.
        val manager = CandidateFactory.findMainAdapter(casId)?.manager ?: ScreenAdManager(sourceType, casId)
        CAS.manager = manager
        // Setup runs after build returns, so the returned manager may not be initialized yet.
        SdkExecutor.execute { initializeManager(manager, context) }
        return manager
    }

    /**
     * Extras and the framework tag are set before Services.initialize. The listener is attached
     * before prepareInitialization starts.
     */
    private fun initializeManager(manager: ScreenAdManager, context: Context) {
        if (userParams.isNotEmpty()) {
            for (param in userParams) {
                Services.mediationExtras[param.key] = param.value
            }
        }

        val name = appName
        if (name != null) {
            val version = appVersion
            // Joined as name_version and cut to 25 characters; for example, name fw and version
            // 1.2 give fw_1.2.
            Services.appFramework = (if (version != null) "${name}_$version" else name).take(25)
        }

        Services.initialize(context)
        val consents = Services.consentFlow
        // Builder consent options are copied only when both a service flow and a builder flow
        // exist. A disabled builder flow removes the service flow entirely.
        consents.flow?.let { collector ->
            consentFlow?.let { flow ->
                if (flow.isEnabled()) {
                    flow.getDismissListener()?.let { collector.setDismissListener(it) }
                    flow.getActivity()?.let { collector.setActivity(it) }
                    flow.getPrivacyPolicyUrl()?.let { collector.setPrivacyPolicyUrl(it) }
                    collector.setDebugOptions(flow.getDebugOptions())
                    collector.setExtraOptions(flow.getExtraOptions())
                } else {
                    if (CAS.settings.debugMode) {
                        Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Auto present disabled")
                    }
                    consents.flow = null
                }
            }
        }
        // Test mode is also on for the demo id substituted in build.
        Services.setTestMode(demoEnabled || manager.managerId == "demo")

        val mainAdapter = CandidateFactory.getOrCreateMainAdapter(manager.managerId)
        mainAdapter.manager = manager
        listener?.let {
            // Listeners accumulate on the shared main adapter, so each build with a listener adds
            // one more.
            if (mainAdapter.initListeners == null) {
                mainAdapter.initListeners = ArrayList()
            }
            mainAdapter.initListeners?.add(it)
        }

        // When setCasId returns null, no initialization is started here.
        val candidate = mainAdapter.config.setCasId(manager.managerId, null)
        candidate?.prepareInitialization()
    }
}
