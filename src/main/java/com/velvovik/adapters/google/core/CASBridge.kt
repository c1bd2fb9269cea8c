/*
 * Acts as the Google Mobile Ads mediation adapter for this SDK: it reports the SDK and adapter
 * versions, reports initialization as successful at once, and routes app-open loads to a tracker.
 * The tracker is not created here: MediationResponseHelper.registerLoader must first attach it to
 * the ad request's network extras, and loadAd reads it back from the configuration's mediation
 * extras.
 */
package com.velvovik.adapters.google.core

import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.NativeAdMapper

import config.SdkConfig

class CASBridge : Adapter() {

    /**
     * Reads the first three dot-separated parts of the SDK version string. Fewer than three parts
     * give 0.0.0, and a non-numeric part makes toInt throw NumberFormatException rather than fall
     * back.
     */
    override fun getSDKVersionInfo(): VersionInfo {
        val versionString = SdkConfig.getSdkVersion()
        val versions = versionString.split('.')
        if (versions.size >= 3) {
            val major = versions[0].toInt()
            val minor = versions[1].toInt()
            val micro = versions[2].toInt()
            return VersionInfo(major, minor, micro)
        }
        return VersionInfo(0, 0, 0)
    }

    override fun getVersionInfo(): VersionInfo {
        val versionString = "24.7.0.0"
        val versions = versionString.split('.')
        if (versions.size >= 4) {
            val major = versions[0].toInt()
            val minor = versions[1].toInt()
            val micro = versions[2].toInt() * 100 + versions[3].toInt()
            return VersionInfo(major, minor, micro)
        }
        return VersionInfo(0, 0, 0)
    }

    override fun initialize(
        context: Context,
        callback: InitializationCompleteCallback,
        configurations: List<MediationConfiguration>
    ) {
        // Reports success without reading the context or configurations, so initialization never
        // waits on this adapter.
        callback.onInitializationSucceeded()
    }

    override fun loadBannerAd(
        configuration: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    ) {
    }

    override fun loadInterstitialAd(
        configuration: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) {
    }

    override fun loadRewardedAd(
        configuration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
    }

    override fun loadNativeAdMapper(
        configuration: MediationNativeAdConfiguration,
        callback: MediationAdLoadCallback<NativeAdMapper, MediationNativeAdCallback>
    ) {
    }

    override fun loadAppOpenAd(
        config: MediationAppOpenAdConfiguration,
        callback: MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>
    ) {
        loadAd(config, callback)
    }

    /**
     * Generic over the callback's type parameters so that any format's configuration and callback
     * can share one lookup. Once a tracker is found, the callback goes to its load and is not used
     * here again.
     */
    private fun loadAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<*, *>
    ) {
        val tracker = MediationResponseHelper.findLoader(configuration)
        if (tracker == null) {
            // findLoader returns null when the extras carry no LoaderExtras, or when the parcel
            // has no tracker and its id is no longer in the map. The load then fails at once with
            // code 10 rather than leaving the callback unanswered.
            callback.onFailure(AdError(10, "Invalid load state", "com.velvovik"))
            return
        }
        tracker.load(configuration, callback)
    }
}
