/*
 * Creating the adapter registers it as the main source's adapter, and then initialization fetches
 * the CAS ID's config over HTTP on the executor. A successful fetch builds one controller per
 * format, stores the services and notifies init listeners on the UI thread. Loads for any format
 * are routed to that format's controller, so until the config has been applied every load fails
 * with no fill. The manager must be set before initialization finishes, because both applyConfig
 * and notifyInit read it.
 */
package com.velvovik.internal.main

import ads.AdError
import ads.InitConfig
import ads.InitListener
import android.app.Activity
import android.util.Log
import com.velvovik.internal.content.ContentAd
import config.SdkConfig
import com.velvovik.internal.content.LoadQueue
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.mediation.MediationHelper
import com.velvovik.internal.mediation.ScreenAdManager
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.AdLoadHandle
import com.velvovik.mediation.core.AdapterInitRequest
import com.velvovik.mediation.core.MediationAdapter
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.SdkExecutor
import okhttp3.Request
import org.json.JSONObject

/**
 * The SDK's own adapter for one CAS ID: its initialization fetches the app's remote config and
 * builds each format's mediation controller, to which its loads are handed.
 */
internal class MainAdAdapter(val casId: String) : MediationAdapter() {

    /**
     * Reading this before it is assigned throws, and applyConfig and notifyInit both read it.
     */
    lateinit var manager: ScreenAdManager

    /**
     * Null means nobody is waiting, and notifyInit then does nothing.
     */
    var initListeners: ArrayList<InitListener>? = null

    /**
     * Indexed by AdFormat.index.
     */
    @JvmField
    val loadQueues = arrayOfNulls<LoadQueue>(AdFormat.COUNT)

    /**
     * Indexed by AdFormat.index. Each slot is null until applyConfig fills it, and a null slot
     * makes controllerOf fail the load.
     */
    @JvmField
    val controllers = arrayOfNulls<MediationController>(AdFormat.COUNT)

    /**
     * Volatile because it is written on the executor thread but read by isInitialized from other
     * threads.
     */
    @Volatile
    var initServices: InitServices? = null

    init {
        // Uses type 33, the same id as AdSource.MAIN.
        config.setAdapter(33, this)
    }

    override val sdkVersion: String get() = VERSION
    override val adapterVersion: String get() = VERSION
    override val activityClass: Class<*> get() = Activity::class.java

    override fun isInitialized(): Boolean = initServices != null

    /** Fetches the config in the background; an unknown CAS ID fails with code 10. */
    override fun initAds(request: AdapterInitRequest) {
        // The blocking HTTP call runs on the executor, off the caller's thread.
        SdkExecutor.execute {
            val result = runCatching {
                Services.httpClient.newCall(Request.Builder().url("$endpoint/$casId").build()).execute()
                    .use { response ->
                        val body = response.body?.string().orEmpty()
                        // A 404 becomes code 10, and any other non-2xx response becomes code 3
                        // with its status, for example "Config response 500". An IO error or a
                        // body that is not JSON is caught by runCatching and becomes NO_CONNECTION
                        // with the exception's text.
                        when {
                            response.code == 404 -> AdError(10, "Not registered ID")
                            !response.isSuccessful -> AdError(3, "Config response ${response.code}")
                            else -> JSONObject(body)
                        }
                    }
            }.getOrElse { AdError(AdError.NO_CONNECTION.code, it.toString()) }
            if (result is AdError) {
                request.onLoadFailed(result)
                notifyInit(result.message)
            } else {
                // Applying the config comes before onSuccess so the controllers exist when the
                // first loads arrive. The consent form is presented last, after the consent flow
                // has received the config.
                applyConfig(AdConfig(result as JSONObject))
                request.onSuccess()
                notifyInit(null)
                Services.consentFlow.presentAutomatically()
            }
        }
    }

    private fun applyConfig(config: AdConfig) {
        for (format in AdFormat.entries) {
            controllers[format.index] =
                MediationHelper.createAdLayer(format, casId, config, config.predefinedPrices[format.index])
        }
        manager.config = config
        val services = InitServices(config)
        // This is set after the controllers are filled, so isInitialized turns true only once
        // loads can be routed.
        initServices = services
        Services.initServices = services
        Services.consentFlow.applyConfig(services)
    }

    private fun notifyInit(error: String?) {
        val listeners = initListeners ?: return
        // Listeners run on the UI thread with the list as it was captured before the post.
        SdkExecutor.runOnUi {
            val initConfig = InitConfig(error, manager, Services.geo.countryCode, Services.consentFlow.isConsentRequired(), Services.consentFlow.status)
            listeners.forEach { it.onInitialized(initConfig) }
        }
    }

    override fun loadAd(request: MediationBannerAdRequest): AdLoadHandle? = controllerOf(request)
    override fun loadAd(request: MediationScreenAdRequest): AdLoadHandle? = controllerOf(request)
    override fun loadAd(request: MediationNativeAdRequest): AdLoadHandle? = controllerOf(request)

    /** The format's controller; a format with no mediation layer fails with no fill. */
    private fun controllerOf(request: MediationRequest): AdLoadHandle? =
        controllers[request.format.index] ?: null.also { request.onLoadFailed(AdError.NO_FILL) }

    /** Adds a shown ad's revenue to the session's. */
    fun trackRevenue(content: ContentAd, prevCpm: Double) {
        // Cost per mille times 1000 gives one impression's revenue in millionths, so a CPM of 2.5
        // adds 2500. toLong truncates any fractional part.
        Services.revenueMicros += (content.costPerMille * 1000).toLong()
        if (SdkConfig.settings.debugMode && prevCpm != content.costPerMille) {
            Log.println(Log.DEBUG, "CAS.AI", "Service: Revenue updated from $prevCpm to ${content.costPerMille}")
        }
    }

    /** An analytics event of the given code. */
    fun createEvent(code: Int): AnalyticsEvent = AnalyticsEvent(code)

    companion object {
        const val VERSION = "1.0.0"

        /** Where the remote configs are served; the CAS ID is appended. */
        @JvmField
        var endpoint = "https://config.mediation.example/config"
    }
}
