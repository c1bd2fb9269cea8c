package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import com.velvovik.internal.consent.ConsentFlowManager
import com.velvovik.internal.content.screen.ScreenAdHelper
import com.velvovik.internal.consent.GppData
import com.velvovik.internal.main.AdConfig
import com.velvovik.internal.main.InitServices
import com.velvovik.mediation.LogTagged
import com.velvovik.mediation.AdSettings
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.PrivacyInfo
import com.velvovik.mediation.core.MediationAd
import config.SdkConfig
import com.velvovik.sdk.base.SdkExecutor
import com.squareup.picasso.Picasso
import okhttp3.OkHttpClient
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The SDK's shared services and state. */
internal object Services : LogTagged {

    override val logTag: String get() = "Service"

    @Volatile
    var isMainProcess = true

    val mediationExtras = HashMap<String, String>()

    @Volatile
    var appFramework: String? = null

    @Volatile
    private var testMode = false

    @Volatile
    private var initialized = false

    val contextService = AppContextService()

    val privacy: PrivacyState = PrivacyState()

    /** The ad settings shared by all requests. */
    val settings = object : AdSettings {}

    /** Prices in logs: at most four decimals. */
    val priceFormat = DecimalFormat("0.0###", DecimalFormatSymbols(Locale.US))

    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
    }

    /** The image loader of native ads, made on first use. */
    @Volatile
    var picasso: Picasso? = null

    val consentFlow: ConsentFlowManager by lazy { ConsentFlowManager() }

    /** The IAB consent keys of the app's default SharedPreferences. */
    val gppData = GppData()

    /** The device and app facts that bid requests send. */
    val appDeviceInfo: AppDeviceInfo by lazy { AppDeviceInfo(contextService.application!!) }

    val network = NetworkState()

    val geo = GeoInfo()

    /** A random user id kept in the SDK's preferences, for a user with no other id. */
    val fallbackUserId: String?
        get() {
            if (contextService.application == null) return null
            val prefs = getPreferences()
            return prefs.getString("fallback_user_id", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("fallback_user_id", it).apply() }
        }

    @Volatile
    private var appliedServices: InitServices? = null

    /** The services of the last config applied; those of an empty config until one is. */
    var initServices: InitServices
        get() = appliedServices ?: InitServices(AdConfig(null)).also { appliedServices = it }
        set(value) {
            appliedServices = value
        }

    /** A shown screen ad whose Activity went away without a close is failed after a timeout. */
    @Volatile
    var impressionTimeoutEnabled = true

    /** A launcher Activity restarted in singleTask mode counts as leaving a shown screen ad. */
    @Volatile
    var singleTaskCheckEnabled = true

    /** Bit 1: the app provides the consent dialog's UI context, so the flow uses the application. */
    @Volatile
    var featureFlags = 0

    /** The session's revenue in micros of a dollar. */
    @Volatile
    var revenueMicros = 0L

    /** 1 for a test session, 0 for a live one. */
    val sessionType: Int get() = if (testMode) 1 else 0

    private val tracker = AdTracker()

    fun adTracker(): AdTracker = tracker

    /** Writes the loaded ads and their revenue to the debug log. */
    class AdTracker {
        fun track(ad: MediationAd) = log("Loaded", ad)

        fun onRevenue(ad: MediationAd) = log("Revenue", ad)

        private fun log(event: String, ad: MediationAd) {
            if (SdkConfig.settings.debugMode) {
                Log.println(Log.VERBOSE, "CAS.AI", "Service: $event ${ad.sourceName} \$${priceFormat.format(ad.costPerMille)}")
            }
        }
    }

    /** Whether the SDK writes its verbose logs: in debug mode. */
    fun isLoggingEnabled(): Boolean = SdkConfig.settings.debugMode

    /** Services impose no pause of their own on loads; the units add their intervals. */
    fun getLoadDelay(): Int = 0

    /** Where the next return-to-app ad is skipped. */
    val returnAd = ReturnAd()

    /** Starts the services with the app's context. */
    fun initialize(context: Context) {
        contextService.setContext(context)
        initialized = true
    }

    fun isInitialized(): Boolean = initialized

    fun isReady(): Boolean = initialized

    fun setTestMode(enabled: Boolean) {
        testMode = enabled
    }

    fun isTestMode(): Boolean = testMode

    /** Ads may be loaded: the services are up in the main process. */
    fun isAdsAllowed(): Boolean = initialized && isMainProcess

    /**
     * A request waits while a consent form is on screen: the task is posted again a second later
     * and true is returned.
     */
    fun isFlowPostponed(task: Runnable): Boolean {
        if (!consentFlow.shown) return false
        SdkExecutor.schedule(1000) { SdkExecutor.execute(task) }
        return true
    }

    fun getPreferences(): SharedPreferences =
        contextService.application!!.getSharedPreferences("com.velvovik.sdk", Context.MODE_PRIVATE)

    /** Logs an error that the SDK caught, with the thread kind or place that raised it. */
    fun logError(tag: String, e: Throwable) {
        Log.println(Log.ERROR, "CAS.AI", "$tag: " + Log.getStackTraceString(e))
    }

    class ReturnAd {
        @Volatile
        var skipNextAd = false
    }

    /** The app and its resumed Activity, followed through the lifecycle callbacks. */
    class AppContextService : ContextService, Application.ActivityLifecycleCallbacks {
        override var application: Application? = null
            private set

        @Volatile
        override var activity: Activity? = null
            private set

        override fun getContext(): Context? = activity ?: application

        override fun setContext(context: Context) {
            if (context is Activity) activity = context
            val app = context.applicationContext as Application
            if (application !== app) {
                application = app
                app.registerActivityLifecycleCallbacks(this)
                // GppData follows the app's default preferences, where its CMP stores the IAB keys.
                val prefs = app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE)
                prefs.registerOnSharedPreferenceChangeListener(gppData)
                prefs.all.keys.forEach { gppData.onSharedPreferenceChanged(prefs, it) }
            }
        }

        private val waiting = ArrayList<Runnable>()

        /** Runs the task once an Activity is resumed. */
        fun waitForActivity(task: Runnable): Boolean {
            synchronized(waiting) { waiting.add(task) }
            return true
        }

        override fun onActivityResumed(activity: Activity) {
            this.activity = activity
            val tasks = synchronized(waiting) { waiting.toList().also { waiting.clear() } }
            tasks.forEach { it.run() }
            // A consent dialog waiting for UI context opens on this activity.
            consentFlow.platform?.onActivityResumed(activity)
            ScreenAdHelper.onActivityChanged(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (this.activity === activity) this.activity = null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    /** The privacy state the consent flow and the app's settings give. */
    class PrivacyState : PrivacyInfo {
        @Volatile
        override var consentStatus = 0
        @Volatile
        override var regulation: String? = null
        /** 0 asks a user under GDPR or CCPA who has not answered; an answer is 3; no regulation is 4. */
        override val defaultStatus: Int get() = if (!isGdprRequired() && !isCcpaRequired()) 4 else if (consentStatus != 0) 3 else 0
        @Volatile
        override var coppa: Boolean? = null
        /** The CMP's US privacy string, as GppData reads it from the app's preferences. */
        override val usPrivacy: String? get() = gppData.uspString
        @Volatile
        override var trackingStatus = 0

        override fun isGdprRequired(): Boolean = regulation == "gdpr"
        override fun isCcpaRequired(): Boolean = regulation == "ccpa"
        override fun getConsentString(): String? = gppData.tcString
        override fun hasUsPrivacy(): Boolean = usPrivacy != null
    }
}
