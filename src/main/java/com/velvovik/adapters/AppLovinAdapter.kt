/*
 * Connects the mediation layer to the AppLovin SDK. initAds validates the app id, collects
 * placement ids from Core-tagged extras, applies privacy, logging and package settings, and starts
 * AppLovin initialization with this adapter as the listener. Whether any Core ids were found
 * decides between "max" and "cas" mediation, and the same set gates every Core load through
 * corePlacementId(). Each loadAd overload picks an ad object from the request's e() tag and falls
 * back to super.loadAd where it does not handle the case.
 */
package com.velvovik.adapters

import android.util.Log
import com.applovin.adview.AppLovinFullscreenActivity
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.velvovik.adapters.applovin.d_2
import com.velvovik.adapters.applovin.e_2
import com.velvovik.adapters.applovin.f_2
import com.velvovik.adapters.applovin.core.c_2
import com.velvovik.adapters.applovin.core.h_2
import com.velvovik.adapters.applovin.core.i_2
import com.velvovik.mediation.core.k_2
import com.velvovik.mediation.core.l_2
import com.velvovik.mediation.core.m_2
import com.velvovik.mediation.core.o_2
import com.velvovik.mediation.core.p_2
import com.velvovik.mediation.core.q_2
import com.velvovik.mediation.core.s_2
import com.velvovik.mediation.core.u_2
import ads.AdError
import config.SdkConfig
import org.json.JSONException

class AppLovinAdapter : l_2(), AppLovinSdk.SdkInitializationListener {

    /**
     * Placement ids of Core placements. A non-empty set switches init to "max" mediation, and
     * corePlacementId() accepts only these ids.
     */
    private val corePlacementIds = HashSet<String>()
    private var nativeLoader: h_2? = null

    override val adapterVersion: String
        get() = "13.5.0.1"

    override val SDKVersion: String
        get() = AppLovinSdk.VERSION

    override val minSDKVersion: String
        get() = "13.4.0"

    override val activityClass: Class<*>
        get() = AppLovinFullscreenActivity::class.java

    override fun initAds(request: p_2) {
        // The app id must be exactly 86 characters; any other length, empty included, fails with
        // code 10 before anything else is read.
        if (request.h().length != 86) {
            request.Q(AdError(10, "App Id is empty or invalid"))
            return
        }
        // namePostfix is "_idmrec", so a key counts if it ends in "_id" or "_idmrec": "banner_id"
        // matches, "banner_name" does not.
        val namePostfix = "_id" + "mrec"
        request.m0().forEach { ext ->
            if (ext.e().contains("Core")) { // Filter only Core Adapter Placements
                ext.d().forEach { key ->
                    if (key.endsWith("_id") || key.endsWith(namePostfix)) {
                        // Only keys whose k0 value is non-null add an id. The HashSet drops
                        // duplicates, and nothing here clears it between initAds calls.
                        ext.k0(key)?.let { placementId ->
                            corePlacementIds.add(placementId)
                        }
                    }
                }
            }
        }
        val isMediation = corePlacementIds.isNotEmpty()
        // A true COPPA flag stops init before the SDK is touched; the code is 10 with Core ids and
        // 2 without.
        if (request.getPrivacy().a() == true) {
            val code = if (isMediation) 10 else 2
            request.Q(AdError(code, "Blocked under COPPA restrictions"))
            return
        }

        val context = contextService.context
        // Privacy is applied before initialize runs, so consent and do-not-sell are already set at
        // startup.
        onUserPrivacyChanged(request.getPrivacy())
        val sdk = AppLovinSdk.getInstance(context)
        c_2.h(sdk)
        c_2.n(request.L("use_preload", 0) == 1)

        val settings = sdk.settings
        val overridePackage = request.k0("override_package")
        // The override applies only when it is non-empty and differs from the app's own package;
        // request.l() chooses the SDK extra parameter over b_2.j.
        if (overridePackage != null && overridePackage.isNotEmpty() && context.applicationContext.packageName != overridePackage) {
            if (SdkConfig.settings.debugMode) Log.println(Log.DEBUG, "CAS.AI", "$logTag: Override AL App package name to $overridePackage")
            if (request.l()) {
                settings.setExtraParameter("package_name_override", overridePackage)
            } else {
                com.velvovik.adapters.applovin.b_2.j(overridePackage)
            }
        }

        // E() enables verbose logging; otherwise extra parameters disable logs and force release
        // mode.
        if (request.E()) {
            settings.setVerboseLogging(true)
        } else {
            settings.setExtraParameter("disable_all_logs", "true")
            settings.setExtraParameter("run_in_release_mode", "true")
        }
        SdkConfig.targeting.userId?.let {
            settings.setUserIdentifier(it)
        }
        settings.getTermsAndPrivacyPolicyFlowSettings().setEnabled(false)
        settings.setMuted(SdkConfig.settings.isMuted)
        settings.setCreativeDebuggerEnabled(false)

        val initBuilder = AppLovinSdkInitializationConfiguration.builder(request.h())
        // With Core ids, init uses "max" and passes those ids as ad units; otherwise it uses "cas"
        // plus a plugin version equal to adapterVersion.
        if (isMediation) {
            f_2.c()
            initBuilder.setMediationProvider("max")
                .setAdUnitIds(corePlacementIds.toList())
        } else {
            initBuilder.setMediationProvider("cas")
                .setPluginVersion("13.5.0.1")
        }
        sdk.initialize(initBuilder.build(), this)
    }

    /**
     * This is false when c_2.c() returns null.
     */
    override val isInitialized: Boolean
        get() = c_2.c()?.isInitialized == true

    override fun onUserPrivacyChanged(privacy: com.velvovik.mediation.l_2) {
        // Each value is forwarded only when non-null, so an unknown value leaves AppLovin's
        // current setting untouched.
        privacy.b(5)?.let {
            AppLovinPrivacySettings.setHasUserConsent(it)
        }
        privacy.d()?.let {
            AppLovinPrivacySettings.setDoNotSell(it)
        }
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        c_2.c()?.settings?.setMuted(muted)
    }

    override fun onSdkInitialized(configuration: AppLovinSdkConfiguration) {
        val sdk = AppLovinSdk.getInstance(getInitRequest().context)
        f_2.c()
        if (getMetaData("OpenTestSuit") == "max") {
            sdk.showMediationDebugger()
        }
        getInitRequest().onSuccess()
    }

    private fun corePlacementId(request: k_2): String? {
        // Length is checked first; a 16-char id absent from corePlacementIds fails with a
        // different message. Both cases report code 10 and return null.
        return if (request.unitId.length != 16) {
            request.Q(AdError(10, "Placement ID '${request.unitId}' must be 16 chars long"))
            null
        } else if (corePlacementIds.contains(request.unitId)) {
            request.unitId
        } else {
            request.Q(AdError(10, "Placement ID '${request.unitId}' is not configured"))
            null
        }
    }

    @Throws(JSONException::class)
    override fun loadAd(request: o_2): com.velvovik.mediation.core.f_2? {
        // Core requests with K() 3 go to super, and other K() values need a configured id. For
        // non-Core requests, d_2 is used when K() is 0 or 1, or when i() holds with f() at least
        // 320 and c() at least 50; f() 300 falls to super.
        return if (request.e().contains("Core")) {
            if (request.K() != 3) {
                corePlacementId(request)?.let {
                    com.velvovik.adapters.applovin.core.k_2(it)
                }
            } else {
                super.loadAd(request)
            }
        } else {
            if (request.K() == 0 || request.K() == 1) {
                d_2()
            } else {
                val adSize = request.r0()
                if (adSize.i() && adSize.f() >= 320 && adSize.c() >= 50) {
                    d_2()
                } else {
                    super.loadAd(request)
                }
            }
        }
    }

    override fun loadAd(request: q_2): com.velvovik.mediation.core.f_2? {
        return if (request.e().contains("Core")) {
            corePlacementId(request)?.let {
                // Interstitial and app-open Core requests share core d_2 and differ only in
                // MaxAdFormat.
                com.velvovik.adapters.applovin.core.d_2(it, MaxAdFormat.INTERSTITIAL)
            }
        } else {
            com.velvovik.adapters.applovin.c_2()
        }
    }

    override fun loadAd(request: m_2): com.velvovik.mediation.core.f_2? {
        return if (request.e().contains("Core")) {
            corePlacementId(request)?.let {
                com.velvovik.adapters.applovin.core.d_2(it, MaxAdFormat.APP_OPEN)
            }
        } else {
            com.velvovik.adapters.applovin.c_2()
        }
    }

    override fun loadAd(request: u_2): com.velvovik.mediation.core.f_2? {
        return if (request.e().contains("Core")) {
            corePlacementId(request)?.let {
                i_2(it)
            }
        } else {
            e_2()
        }
    }

    @Throws(JSONException::class)
    override fun loadAd(request: s_2): com.velvovik.mediation.core.f_2? {
        return if (request.e().contains("Core")) {
            corePlacementId(request)?.let {
                // Only the first native ad is cached in nativeLoader. It is reused while its f()
                // matches the id. Other ids get a fresh, uncached h_2.
                val native = nativeLoader
                if (native == null) {
                    h_2(request).also { nativeLoader = it }
                } else if (native.f() != it) {
                    h_2(request)
                } else {
                    native
                }
            }
        } else {
            super.loadAd(request)
        }
    }
}
